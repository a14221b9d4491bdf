package cn.fenririx.compend

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.fenririx.compend.model.AppLanguage
import kotlin.jvm.functions.Function2

/**
 * Delete icon for one attribute row. Its content description is localized through language.
 */
internal class BookAttributeDeleteIcon(
    private val language: AppLanguage,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changedArg: Int) {
        // Skips only when the caller marked its inputs unchanged and the composer allows skipping.
        if ((changedArg and 0x0000_000B) == 0x0000_0002 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    2_134_189_923,
                    changedArg,
                    -1,
                    "cn.fenririx.compend.BookEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1742)",
                )
            }
            // Drawn at 14dp. Color.Unspecified keeps the vector's own colours instead of applying
            // a tint.
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = CompendText.commonDelete(language),
                modifier = Modifier.size(14.dp),
                tint = Color.Unspecified,
                composer = composer,
                changed = 0x0000_0180,
                scopeChanged = 8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
