/*
 * Holds the whole serializable app state: the book and entry lists, the settings, and the id of
 * the book flagged as the unnamed system book; bootstrap builds the initial state.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val books: List<CompendiumBook>,
    val entries: List<CompendiumEntry>,
    val settings: AppSettings = AppSettings(),
    val unnamedBookID: String,
) {
    companion object {
        fun bootstrap(unnamedBookName: String, nowIso: String): AppData {
            val unnamedBook = CompendiumBook(
                name = unnamedBookName,
                createdAt = nowIso,
                isUnnamedSystemBook = true,
            )
            // unnamedBookID is copied from the book just built, so the new state points at a book
            // in its own list.
            return AppData(
                books = listOf(unnamedBook),
                entries = emptyList(),
                settings = AppSettings(),
                unnamedBookID = unnamedBook.id,
            )
        }
    }
}
