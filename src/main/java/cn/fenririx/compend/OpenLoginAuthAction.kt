/*
 * Click callback that opens the view model's auth sheet in login mode.
 */
package cn.fenririx.compend

internal class OpenLoginAuthAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAuth(AuthSheetMode.LOGIN)
    }
}
