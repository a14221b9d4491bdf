/*
 * Closed set of destinations: two singletons and four data classes that compare by their ids,
 * which default to null in both editors.
 */
package cn.fenririx.compend

sealed interface AppScreen {
    data object Bookshelf : AppScreen

    data class BookEditor(val bookId: String? = null) : AppScreen

    data class BookDetail(val bookId: String) : AppScreen

    data class EntryEditor(
        val entryId: String? = null,
        val targetBookId: String? = null,
    ) : AppScreen

    data class EntryDetail(val entryId: String) : AppScreen

    data object Settings : AppScreen
}
