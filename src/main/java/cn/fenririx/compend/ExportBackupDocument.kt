package cn.fenririx.compend

import android.content.Context
import android.net.Uri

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
