/*
 * Draws the backup section of the settings screen as action rows, one per module id from
 * SettingsModuleCatalog.backupModules. Each row only launches an activity-result launcher passed
 * in by the caller, so picking a document and using the result happen outside this function. Ids
 * without a branch draw nothing.
 */
package cn.fenririx.compend

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.fenririx.compend.model.AppLanguage

@Composable
fun ColumnScope.backupSettingsPanel(
  language: AppLanguage,
  exportBackupLauncher: ManagedActivityResultLauncher<String, Uri?>,
  importBackupLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
  batchExportLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
) {
  SettingsModuleCatalog.backupModules(language).forEach { module ->
    when (module.id) {
      SettingsModuleId.BACKUP_EXPORT ->
        ThemedActionRow(module.title, onClick = {
          exportBackupLauncher.launch(defaultBackupFileName())
        })
      SettingsModuleId.BACKUP_IMPORT ->
        ThemedActionRow(module.title, onClick = {
          importBackupLauncher.launch(arrayOf("application/json", "text/json", "application/octet-stream", "*/*"))
        })
      // The null input asks the folder picker to open at its default location.
      SettingsModuleId.BACKUP_BATCH_EXPORT ->
        ThemedActionRow(module.title, CompendParityRules.settingsBackupActionSubtitle(module.id), onClick = {
          batchExportLauncher.launch(null)
        })
      else -> Unit
    }
  }
}
