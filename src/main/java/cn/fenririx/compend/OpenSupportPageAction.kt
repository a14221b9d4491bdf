/*
 * Opens the support URL from ProductRegistry in an external viewer by sending an ACTION_VIEW
 * intent through the context.
 */
package cn.fenririx.compend

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenSupportPageAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ProductRegistry.compend.supportUrl)))
    }
}
