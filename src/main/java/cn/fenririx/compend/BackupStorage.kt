/*
 * Supplies the JSON setup, a current timestamp string, the image file list, and image byte reads
 * and writes that BackupService uses.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppData
import java.io.IOException
import kotlinx.serialization.json.Json

internal interface BackupStorage {
    fun json(): Json
    fun nowIso(): String
    fun allImageFileNames(appData: AppData): List<String>

    @Throws(IOException::class)
    fun loadImageBytes(name: String): ByteArray?
    fun writeImageBytes(name: String, bytes: ByteArray)
}
