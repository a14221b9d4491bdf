/*
 * Checks under Robolectric that About entries for legal documents open inside the app, while
 * technical support and account deletion launch a view intent. The test agrees to the first-run
 * terms and opens settings. It then opens and closes each legal document by its title and body
 * text, and finally reads the next started activity for the two web entries.
 */
package cn.fenririx.compend

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.fenririx.compend.model.AppLanguage.EN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutSettingsTest {
    /**
     * Touching TestServer.server in the initializer runs it before the rule property below is
     * created.
     */
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun legalDocumentsOpenInAppAndWebPagesOpenOutside() {
        rule.agreeAndOpenShelf()
        rule.clickText(CompendText.settingsTitle(EN))
        val modules = SettingsModuleCatalog.aboutModules(EN).associateBy { it.id }
        rule.node(modules.getValue(SettingsModuleId.ICP_RECORD).title).performScrollTo()
        listOf(SettingsModuleId.TOKEN_USAGE_GUIDE, SettingsModuleId.TERMS_OF_SERVICE, SettingsModuleId.PRIVACY_POLICY, SettingsModuleId.THIRD_PARTY_SHARING).forEach { id ->
            rule.node(modules.getValue(id).title).performScrollTo().performClick()
            rule.node(LegalDocumentContent.body(id, EN))
            rule.clickText(CompendText.commonClose(EN))
        }
        val opened = { id: SettingsModuleId ->
            rule.node(modules.getValue(id).title).performScrollTo().performClick()
            shadowOf(rule.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()
        }
        assertEquals(ProductRegistry.compend.supportUrl, opened(SettingsModuleId.TECHNICAL_SUPPORT))
        // The support entry must match the registry URL exactly, while for deletion only the end
        // of the path is checked.
        assertTrue(opened(SettingsModuleId.DELETE_ACCOUNT).endsWith("/delete-account/"))
    }
}
