package cn.fenririx.compend

import android.content.Context
import android.net.Uri
import cn.fenririx.compend.model.AppLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun batchExportTask(
  context: Context,
  uri: Uri,
  viewModel: MainViewModel,
  language: AppLanguage,
) {
  // Any exception from the export goes to pushError instead of propagating.
  runCatching {
    // The export runs on the IO dispatcher. The status is pushed after returning to the caller's
    // context.
    withContext(Dispatchers.IO) {
      exportBatchFolder(context, uri, viewModel)
    }
  }.onSuccess {
    viewModel.pushStatus(CompendText.batchExportSuccess(language))
  }.onFailure(viewModel::pushError)
}
