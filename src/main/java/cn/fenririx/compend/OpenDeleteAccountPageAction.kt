/*
 * Opens the account deletion web page in an external viewer by sending an ACTION_VIEW intent
 * through the given context.
 */
package cn.fenririx.compend

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenDeleteAccountPageAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/delete-account/")))
    }
}
