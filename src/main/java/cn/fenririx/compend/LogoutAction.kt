/*
 * No-argument click callback that logs out through the view model.
 */
package cn.fenririx.compend

internal class LogoutAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
