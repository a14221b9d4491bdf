/*
 * Finishes the hosting activity together with the activities below it in its task.
 */
package cn.fenririx.compend

import android.content.Context
import androidx.activity.ComponentActivity

internal class FinishAppAction(
    private val context: Context
) : () -> Unit {
    /**
     * Does nothing when the context is not a ComponentActivity.
     */
    override fun invoke() {
        (context as? ComponentActivity)?.finishAffinity()
    }
}
