/*
 * Reads and writes the app's saved data and images under the app's private files directory. The
 * whole AppData is one JSON file: a missing file loads as null, and saving writes to a temporary
 * file and then renames it. Images are JPEG files in a subfolder, named by a prefix plus a random
 * UUID, and books and entries refer to them by that name. The BackupStorage overrides expose the
 * same JSON settings, a timestamp, the list of referenced images and raw image bytes for backup
 * and restore.
 */
package cn.fenririx.compend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.fenririx.compend.model.AppData
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The app's own storage: the AppData JSON and the JPEG images, all under filesDir.
 */
internal class StorageRepository(context: Context) : BackupStorage {
    private val filesDir = context.filesDir
    private val dataFile = File(filesDir, "app_data.json")
    private val imagesDir = File(filesDir, "images")

    // Defaults are written out (some depend on the system), and old data with missing, extra or
    // unknown values still loads.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    override fun json(): Json = json

    /**
     * Instant.toString gives an ISO-8601 UTC string.
     */
    override fun nowIso(): String = Instant.now().toString()

    fun loadData(): AppData? {
        if (!dataFile.exists()) return null
        // A file that exists but does not parse makes decodeFromString throw; it does not return
        // null.
        return json.decodeFromString(AppData.serializer(), dataFile.readText())
    }

    fun saveData(appData: AppData) {
        // Written beside the file first, so a failed write never leaves half a file.
        val temp = File(filesDir, "${dataFile.name}.tmp")
        temp.writeText(json.encodeToString(AppData.serializer(), appData))
        temp.renameTo(dataFile)
    }

    fun saveBitmap(bitmap: Bitmap, prefix: String): String {
        // The random UUID keeps names unique, so a new picture never replaces an older one that
        // has the same prefix.
        val name = "${prefix}_${UUID.randomUUID()}.jpg"
        imagesDir.mkdirs()
        File(imagesDir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return name
    }

    fun loadBitmap(name: String): Bitmap? =
        File(imagesDir, name).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }

    fun deleteImage(name: String?) {
        // Null or blank names are skipped, so records without an image can be passed straight
        // through.
        if (name.isNullOrBlank()) return
        File(imagesDir, name).delete()
    }

    /**
     * Book covers are optional and entry images are not. Blank names are dropped, and a file
     * shared by several records is listed once.
     */
    override fun allImageFileNames(appData: AppData): List<String> =
        (appData.books.mapNotNull { it.coverImageName } + appData.entries.map { it.imageName })
            .filter { it.isNotBlank() }
            .distinct()

    override fun loadImageBytes(name: String): ByteArray? =
        File(imagesDir, name).takeIf { it.isFile }?.readBytes()

    override fun writeImageBytes(name: String, bytes: ByteArray) {
        imagesDir.mkdirs()
        File(imagesDir, name).writeBytes(bytes)
    }
}
