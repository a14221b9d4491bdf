package cn.fenririx.compend

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.time.LocalDate

/**
 * Thin suspend wrapper that hands the bytes and uri to writeBackupDocument.
 */
suspend fun exportBackupDocument(
  context: Context,
  uri: Uri,
  bytes: ByteArray,
) {
  writeBackupDocument(context, uri, bytes)
}

/** The name suggested for a backup document: the app's name and today's date. */
fun defaultBackupFileName(): String = "compend-backup-${LocalDate.now()}.json"

fun writeBackupDocument(context: Context, uri: Uri, bytes: ByteArray) {
  context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
    ?: throw IOException("Cannot open $uri for writing.")
}
