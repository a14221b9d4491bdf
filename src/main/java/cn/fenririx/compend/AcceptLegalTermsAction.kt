/*
 * Wraps the view model's legal-terms acceptance as a no-argument callback object.
 */
package cn.fenririx.compend

internal class AcceptLegalTermsAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptLegalTerms()
    }
}
