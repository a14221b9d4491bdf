/*
 * Serializable backup record: export timestamp, app data, and a string-keyed file map that
 * defaults to empty.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

@Serializable
data class BackupPayload(
    val exportedAt: String,
    val appData: AppData,
    val files: Map<String, String> = emptyMap(),
)
