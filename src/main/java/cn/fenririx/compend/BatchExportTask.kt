/*
 * Exports the compendium into a document folder the user picked, then reports success or failure
 * through the view model. batchExportTask runs exportBatchFolder on the IO dispatcher. That
 * function writes compendium.json at the tree root, then creates an images folder and writes each
 * image into it. The two helpers throw IOException whenever the provider returns null, so that
 * failure reaches pushError.
 */
package cn.fenririx.compend

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import cn.fenririx.compend.model.AppLanguage
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun batchExportTask(
  context: Context,
  uri: Uri,
  viewModel: MainViewModel,
  language: AppLanguage,
) {
  // Any exception from the export but cancellation goes to pushError instead of propagating.
  runCatching {
    // Content resolver writes block, so they run on the IO dispatcher and not on the caller's
    // thread.
    withContext(Dispatchers.IO) {
      exportBatchFolder(context, uri, viewModel)
    }
  }.onSuccess {
    viewModel.pushStatus(CompendText.batchExportSuccess(language))
  }.onFailure { if (it is CancellationException) throw it else viewModel.pushError(it) }
}

/**
 * Writes compendium.json and an images folder with every image into the picked folder tree.
 */
fun exportBatchFolder(context: Context, treeUri: Uri, viewModel: MainViewModel) {
  val resolver = context.contentResolver
  // A tree URI cannot be used directly as a parent. This builds the document URI of the tree's
  // root so createDocument can add files under it.
  val root = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
  // The manifest is written before the images. If a later step fails, the documents already
  // written stay in the folder.
  resolver.writeDocument(root, "application/json", "compendium.json", viewModel.exportBatchManifestBytes())
  val images = resolver.createDocumentOrThrow(root, Document.MIME_TYPE_DIR, "images")
  // Every image is created with the image/jpeg MIME type, whatever its bytes are.
  viewModel.exportBatchImages().forEach { (name, bytes) -> resolver.writeDocument(images, "image/jpeg", name, bytes) }
}

private fun ContentResolver.createDocumentOrThrow(parent: Uri, mimeType: String, name: String): Uri =
  DocumentsContract.createDocument(this, parent, mimeType, name) ?: throw IOException("Cannot create $name.")

private fun ContentResolver.writeDocument(parent: Uri, mimeType: String, name: String, bytes: ByteArray) {
  val uri = createDocumentOrThrow(parent, mimeType, name)
  // A null output stream becomes an IOException, so a file that was created but could not be
  // opened still counts as a failure.
  openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Cannot write $name.")
}
