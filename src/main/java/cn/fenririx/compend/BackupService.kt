/*
 * Turns app data and its image files into JSON bytes and back, reading and writing images through
 * the injected BackupStorage. A full backup embeds each loaded image as Base64 inside one payload.
 * A batch export instead returns the manifest JSON and the raw image bytes separately. Import
 * writes the embedded images back before it returns the decoded app data.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppData
import cn.fenririx.compend.model.BackupPayload
import cn.fenririx.compend.model.BatchExportManifest
import java.io.IOException
import java.util.Base64

internal class BackupService(
    private val storage: BackupStorage
) {
    @Throws(IOException::class)
    fun exportBackupBytes(appData: AppData): ByteArray {
        // Names whose bytes load as null are dropped, so the payload lists only images actually
        // found; a repeated name collapses to one map entry.
        val files = storage.allImageFileNames(appData)
            .mapNotNull { fileName ->
                storage.loadImageBytes(fileName)?.let { bytes ->
                    fileName to Base64.getEncoder().encodeToString(bytes)
                }
            }
            .toMap()
        val payload = BackupPayload(
            exportedAt = storage.nowIso(),
            appData = appData,
            files = files
        )
        return storage.json().encodeToString(BackupPayload.serializer(), payload).encodeToByteArray()
    }

    fun importBackupBytes(bytes: ByteArray): AppData {
        val payload = storage.json().decodeFromString(BackupPayload.serializer(), bytes.decodeToString())
        payload.files.forEach { (fileName, base64) ->
            if (!isSafeBackupFileName(fileName)) return@forEach
            // A bad Base64 string or a failed write is swallowed, and the import moves on to the
            // next file and still returns the app data.
            runCatching {
                val data = Base64.getDecoder().decode(base64)
                storage.writeImageBytes(fileName, data)
            }
        }
        return payload.appData
    }

    fun exportBatchManifestBytes(appData: AppData): ByteArray {
        val manifest = BatchExportManifest(
            exportedAt = storage.nowIso(),
            appData = appData
        )
        return storage.json().encodeToString(BatchExportManifest.serializer(), manifest).encodeToByteArray()
    }

    @Throws(IOException::class)
    fun exportBatchImages(appData: AppData): Map<String, ByteArray> {
        // Collects the same images as the full backup, but keeps raw bytes instead of Base64.
        return storage.allImageFileNames(appData).mapNotNull { fileName ->
            storage.loadImageBytes(fileName)?.let { bytes -> fileName to bytes }
        }.toMap()
    }

    private fun isSafeBackupFileName(fileName: String): Boolean {
        if (fileName.isBlank()) return false
        if (fileName.contains('/') || fileName.contains('\\')) return false
        if (fileName == "." || fileName == "..") return false
        return true
    }
}
