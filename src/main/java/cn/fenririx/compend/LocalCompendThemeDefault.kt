/*
 * Supplies the fallback theme: compendThemeFor's result for one fixed template, built through a
 * factory.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.CardTemplate

internal object LocalCompendThemeDefault : () -> CompendVisualTheme {
    override fun invoke(): CompendVisualTheme = compendThemeFor(CardTemplate.ZELDA)
}
