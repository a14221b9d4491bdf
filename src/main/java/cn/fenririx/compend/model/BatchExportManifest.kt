/*
 * Serializable batch-export record holding just the export timestamp and app data, with no file
 * map.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

@Serializable
data class BatchExportManifest(
    val exportedAt: String,
    val appData: AppData,
)
