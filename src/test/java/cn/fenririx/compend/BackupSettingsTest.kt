/*
 * Runs export, restore and batch export end to end through the settings screen, answering each
 * system picker with a prepared Uri. Export and restore use streams registered on Robolectric's
 * content resolver. Batch export writes to a fake DocumentsProvider that maps document ids onto
 * files under a temporary folder. The first test saves a book with two entries, exports, deletes
 * an entry and the images, restores, and checks both data and image bytes. The second feeds an
 * invalid backup and checks that an error shows while the data stays unchanged.
 */
package cn.fenririx.compend

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.CardTemplate
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupSettingsTest {
    /**
     * Starts the stub server before the activity rule launches MainActivity.
     */
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The host's folder picker: documents are files under [root], ids are paths relative to it. Writes reach the
     * files through registered streams, as Robolectric's ParcelFileDescriptor needs java.io opened to it.
     */
    class FolderDocumentsProvider : DocumentsProvider() {
        // root must be set before the provider is created; tree is the Uri the fake folder picker
        // returns, with root as its top document id.
        companion object { lateinit var root: File; val tree: Uri = DocumentsContract.buildTreeDocumentUri("test.documents", "root") }
        private fun file(id: String) = File(root, id)
        override fun onCreate() = true
        // An empty cursor with only the root id column; the document queries answer with the same
        // empty cursor.
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun queryDocument(id: String, projection: Array<out String>?): Cursor = queryRoots(null)
        override fun queryChildDocuments(id: String, projection: Array<out String>?, sort: String?): Cursor = queryRoots(null)
        // Ids are paths, so a child's id begins with its parent's id and a slash.
        override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
        // Creates a folder at once, but for a file only registers a supplier on the document Uri,
        // so the app's later writes to that Uri land in the real file; the returned id is the
        // parent path plus the name.
        override fun createDocument(parent: String, mimeType: String, name: String): String {
            val f = File(file(parent), name)
            val id = "$parent/$name"
            if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) f.mkdirs()
            else shadowOf(context!!.contentResolver).registerOutputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, id)) { f.outputStream() }
            return id
        }
        // Writes reach the files through the registered streams instead.
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor = throw UnsupportedOperationException()
    }

    /**
     * In this test modules[0] exports, modules[1] restores and modules[2] batch-exports.
     */
    private val modules = SettingsModuleCatalog.backupModules(EN)

    /**
     * Clicks the row, takes the picker intent the activity launched, and answers it with RESULT_OK
     * and answer as the data Uri.
     */
    private fun pick(title: String, answer: Uri) {
        rule.node(title).performScrollTo().performClick()
        rule.waitForIdle()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(answer))
        rule.waitForIdle()
    }

    private fun showsAndDismiss(message: String) {
        rule.node(message)
        rule.clickText(CompendText.commonDone(EN))
    }

    private fun openSettings() {
        rule.agreeAndOpenShelf()
        rule.clickText(CompendText.settingsTitle(EN))
    }

    @Test
    fun exportRestoreAndBatchExportThroughSettings() {
        openSettings()
        val vm = rule.viewModel
        // A new 4 by 4 bitmap on each call, giving the cover and both entries their own image
        // file.
        val image = { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) }
        lateinit var firstEntry: String
        // runOnIdle runs the view model calls on the UI thread once the UI has settled.
        rule.runOnIdle {
            val book = vm.saveBook(null, "Birds", image(), false, emptyList())!!
            firstEntry = vm.createEntry(book, image(), "", "", "Crow", "Black bird", CardTemplate.entries[0], emptyList())!!
            vm.createEntry(vm.uiState.value.appData.unnamedBookID, image(), "", "", "Oak", "A tree", CardTemplate.entries[0], emptyList())
        }
        val saved = vm.uiState.value.appData
        val imagesDir = File(rule.activity.filesDir, "images")
        val imageBytes = imagesDir.listFiles()!!.associate { it.name to it.readBytes() }
        // One cover plus two entry images.
        assertEquals(3, imageBytes.size)

        val backup = ByteArrayOutputStream()
        val doc = Uri.parse("content://picked/backup.json")
        // The export is written into this in-memory stream.
        shadowOf(rule.activity.contentResolver).registerOutputStream(doc, backup)
        pick(modules[0].title, doc)
        showsAndDismiss(CompendText.backupExportSuccess(EN))
        assertEquals(imageBytes.keys, JSONObject(backup.toString()).getJSONObject("files").keys().asSequence().toSet())

        // Deleting an entry and then every image means the restore must visibly bring back both
        // data and files.
        rule.runOnIdle { vm.deleteEntry(firstEntry) }
        imagesDir.deleteRecursively()
        // The exported bytes are served back as the picked document.
        shadowOf(rule.activity.contentResolver).registerInputStream(doc, backup.toByteArray().inputStream())
        pick(modules[1].title, doc)
        // Restoring asks for confirmation before replacing the data.
        rule.clickText(CompendText.restoreBackupAction(EN))
        showsAndDismiss(CompendText.backupRestoreSuccess(EN))
        assertEquals(saved, vm.uiState.value.appData)
        // Every image must come back byte for byte.
        imageBytes.forEach { (name, bytes) -> assertTrue(name, File(imagesDir, name).readBytes().contentEquals(bytes)) }

        FolderDocumentsProvider.root = tmp.newFolder("picked")
        // Registers the fake provider under the tree's authority with MANAGE_DOCUMENTS
        // permissions, so DocumentsContract calls on the tree Uri reach it.
        val info = ProviderInfo().apply {
            authority = "test.documents"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        // The folder behind the root document id must exist before the export creates children
        // inside it.
        File(FolderDocumentsProvider.root, "root").mkdirs()
        pick(modules[2].title, FolderDocumentsProvider.tree)
        showsAndDismiss(CompendText.batchExportSuccess(EN))
        val out = File(FolderDocumentsProvider.root, "root")
        val manifest = JSONObject(File(out, "compendium.json").readText())
        // The restored data holds the two entries again, and all three images, cover included, are
        // written under images next to compendium.json.
        assertEquals(2, manifest.getJSONObject("appData").getJSONArray("entries").length())
        imageBytes.forEach { (name, bytes) -> assertTrue(name, File(out, "images/$name").readBytes().contentEquals(bytes)) }
    }

    @Test
    fun badBackupFileShowsErrorAndKeepsData() {
        openSettings()
        val before = rule.viewModel.uiState.value.appData
        val bad = Uri.parse("content://picked/bad.json")
        // Valid JSON without appData and with an exportedAt that is not a timestamp.
        shadowOf(rule.activity.contentResolver).registerInputStream(bad, "{\"exportedAt\":\"x\",\"files\":{}}".byteInputStream())
        pick(modules[1].title, bad)
        rule.clickText(CompendText.restoreBackupAction(EN))
        rule.await { rule.viewModel.uiState.value.errorMessage != null }
        // Looks for exactly the text the view model set, shown on screen.
        rule.node(rule.viewModel.uiState.value.errorMessage!!)
        assertEquals(before, rule.viewModel.uiState.value.appData)
    }
}
