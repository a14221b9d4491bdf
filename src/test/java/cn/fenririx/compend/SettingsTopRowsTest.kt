/*
 * Opens Settings on a phone-sized screen and picks a value in each of the four top rows: template,
 * language, shelf layout and detail layout. It then checks that the screen has switched to Chinese
 * and shows each pick, that storage holds all four, and that the unnamed book has taken its
 * Chinese name.
 */
package cn.fenririx.compend

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.AppLanguage.ZH_HANS
import cn.fenririx.compend.model.CardTemplate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // a phone screen: the layout picker lists nine rows
class SettingsTopRowsTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachPickerChoiceIsShownAndSaved() {
        rule.agreeAndOpenShelf()
        rule.clickText(CompendText.settingsTitle(EN))
        // The destructuring relies on topRows returning the rows in the order template, language,
        // shelf, detail. Reordering the catalog would silently pair the wrong titles with the
        // choices.
        val (template, lang, shelf, detail) = SettingsModuleCatalog.topRows(EN).map { it.title }
        val choices = listOf(
            template to CardTemplate.STARDEW.displayName(EN),
            shelf to CompendGameUiSpec.bookshelfLayoutLabel(4, EN),
            detail to CompendGameUiSpec.bookDetailLayoutLabel(7, EN),
            lang to CompendGameUiSpec.languageLabel(ZH_HANS, EN),
        )
        // Language is picked last on purpose. The row titles and choices are English labels, so
        // once the screen turns Chinese, any later English click would find nothing.
        choices.forEach { (row, choice) -> rule.clickText(row); rule.clickText(choice) }

        // Chinese from here on: the screen, the row values and the unnamed book's name.
        rule.node(CompendText.settingsTitle(ZH_HANS))
        rule.node(CardTemplate.STARDEW.displayName(ZH_HANS))
        rule.node(CompendGameUiSpec.bookshelfLayoutLabel(4, ZH_HANS))
        rule.node(CompendGameUiSpec.bookDetailLayoutLabel(7, ZH_HANS))
        // A fresh StorageRepository reads what was actually written to storage rather than the
        // view model's in-memory state.
        val saved = StorageRepository(rule.activity).loadData()!!
        assertEquals(listOf(CardTemplate.STARDEW, ZH_HANS, 4, 7), saved.settings.run { listOf(defaultTemplate, language, bookshelfLayout, bookDetailEntryLayout) })
        assertEquals(CompendParityRules.localizedUnnamedBookName(ZH_HANS), saved.books.single { it.id == saved.unnamedBookID }.name)
        rule.clickText(CompendText.commonClose(ZH_HANS))
        // After Settings closes, the shelf must show the unnamed book under its Chinese name,
        // matching the renamed stored book.
        rule.node(CompendParityRules.localizedUnnamedBookName(ZH_HANS))
    }
}
