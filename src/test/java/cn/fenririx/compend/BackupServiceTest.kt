/*
 * Tests BackupService on top of a real StorageRepository that writes into the Robolectric app's
 * files folder. Export writes appData together with the image files as base64 into one JSON, and
 * import reads it back and writes the images out again. The batch form splits the same data into a
 * manifest without files and a map of image bytes. data builds an AppData with a cover on the
 * single bootstrap book and one entry per given image name, duplicates included.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppData
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.CompendiumEntry
import java.io.File
import java.time.Instant
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = StorageRepository(context)
    private val service = BackupService(storage)
    private val images = File(context.filesDir, "images")

    private fun data(vararg imageNames: String): AppData {
        val base = AppData.bootstrap("Unnamed", storage.nowIso())
        // Only the first bootstrap book is kept, given a cover name that the tests write to
        // storage.
        val book = base.books[0].copy(coverImageName = "cover.jpg")
        return base.copy(books = listOf(book), entries = imageNames.map {
            CompendiumEntry(bookID = book.id, name = it, summary = "", imageName = it, template = CardTemplate.entries[0], createdAt = storage.nowIso())
        })
    }

    @Test
    fun exportLeavesOutMissingImagesAndBatchCarriesNoFiles() {
        storage.writeImageBytes("cover.jpg", byteArrayOf(1))
        storage.writeImageBytes("a.jpg", byteArrayOf(2, 3))
        // a.jpg appears twice to check that a shared image is exported once; gone.jpg has no file
        // and must be left out of files.
        val appData = data("a.jpg", "a.jpg", "gone.jpg")
        val backup = JSONObject(service.exportBackupBytes(appData).decodeToString())
        // Throws unless exportedAt parses as an ISO-8601 instant.
        Instant.parse(backup.getString("exportedAt"))
        assertEquals(setOf("cover.jpg", "a.jpg"), backup.getJSONObject("files").keys().asSequence().toSet())
        // The round trip must give back equal data.
        assertEquals(appData, service.importBackupBytes(backup.toString().toByteArray()))

        val manifest = JSONObject(service.exportBatchManifestBytes(appData).decodeToString())
        assertFalse(manifest.has("files"))
        // The manifest still lists all three entries, including the one whose image is missing.
        assertEquals(3, manifest.getJSONObject("appData").getJSONArray("entries").length())
        assertEquals(setOf("cover.jpg", "a.jpg"), service.exportBatchImages(appData).keys)
    }

    @Test
    fun importSkipsUnsafeNamesAndBadImagesButKeepsTheRest() {
        val appData = data("good.jpg")
        val good = Base64.getEncoder().encodeToString(byteArrayOf(7, 8))
        // Only good.jpg has a plain name and valid base64; the others are a parent path, a
        // subfolder, a bare parent reference and undecodable text, and each must be skipped
        // without failing the import.
        val payload = JSONObject(service.exportBackupBytes(appData).decodeToString()).put(
            "files",
            JSONObject().put("../evil.jpg", good).put("sub/x.jpg", good).put("..", good).put("bad.jpg", "%%not base64%%").put("good.jpg", good),
        )
        assertEquals(appData, service.importBackupBytes(payload.toString().toByteArray()))
        assertArrayEquals(byteArrayOf(7, 8), File(images, "good.jpg").readBytes())
        // Afterwards the images folder holds good.jpg and nothing else.
        assertEquals(listOf("good.jpg"), images.list()!!.toList())
        // Nothing was written outside the images folder.
        assertFalse(File(context.filesDir, "evil.jpg").exists())

        payload.remove("files")
        // A backup with no files key still imports its data.
        assertEquals(appData, service.importBackupBytes(payload.toString().toByteArray()))
    }
}
