/*
 * Click callback that opens the view model's auth sheet in register mode.
 */
package cn.fenririx.compend

internal class OpenRegisterAuthAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAuth(AuthSheetMode.REGISTER)
    }
}
