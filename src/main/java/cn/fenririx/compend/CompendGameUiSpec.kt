/*
 * Supplies the fixed UI text and picker choices for the two app languages. Each label function
 * switches on AppLanguage with one branch per language, so a new language needs a branch in every
 * when. The option builders pair a column count, written as text, with its label for a picker, and
 * the Chinese count wording comes from the private zhBookCount helper.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage
import java.util.Locale

internal object CompendGameUiSpec {
    const val scanlineGapDp: Int = 4

    /**
     * English uses the singular only for exactly one column, so 3 gives "3 books per row". Chinese
     * hands the count wording to zhBookCount.
     */
    fun bookshelfLayoutLabel(columns: Int, language: AppLanguage): String {
        return when (language) {
            AppLanguage.ZH_HANS -> "每层${zhBookCount(columns)}"
            AppLanguage.EN -> "$columns ${if (columns == 1) "book" else "books"} per row"
        }
    }

    /**
     * Each pair's key is the column count as text, "1" to "4", and its value is the label shown
     * for that count.
     */
    fun bookshelfLayoutOptions(language: AppLanguage): List<Pair<String, String>> {
        return (1..4).map { columns -> columns.toString() to bookshelfLayoutLabel(columns, language) }
    }

    fun bookDetailLayoutLabel(columns: Int, language: AppLanguage): String {
        return when (language) {
            AppLanguage.ZH_HANS -> "每层${columns}张图鉴"
            AppLanguage.EN -> "$columns ${if (columns == 1) "entry" else "entries"} per row"
        }
    }

    fun bookDetailLayoutOptions(language: AppLanguage): List<Pair<String, String>> {
        // Book detail allows 1 to 8 entry columns, twice the bookshelf range.
        return (1..8).map { columns -> columns.toString() to bookDetailLayoutLabel(columns, language) }
    }

    fun languageLabel(language: AppLanguage): String {
        return when (language) {
            AppLanguage.ZH_HANS -> "中文"
            AppLanguage.EN -> "English"
        }
    }

    /**
     * Unlike the one-argument form, which names each language in that language, this overload
     * names option in the current UI language. For example, EN shown under a ZH_HANS UI gets the
     * Chinese word for English.
     */
    fun languageLabel(option: AppLanguage, uiLanguage: AppLanguage): String = when (uiLanguage) {
        AppLanguage.ZH_HANS -> when (option) {
            AppLanguage.ZH_HANS -> "中文"
            AppLanguage.EN -> "英文"
        }

        AppLanguage.EN -> when (option) {
            AppLanguage.ZH_HANS -> "Chinese"
            AppLanguage.EN -> "English"
        }
    }

    /**
     * Locale.ROOT keeps the uppercasing the same on every device locale, so a rule such as Turkish
     * dotted-i casing cannot change section titles.
     */
    fun sectionTitleText(text: String): String = text.uppercase(Locale.ROOT)

    fun generationLoadingText(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> "贤者正在编录图鉴条目..."
        AppLanguage.EN -> "The sages are inscribing your compendium entry..."
    }

    fun generationReadyText(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> "使用共享钱包中的 tokens；只生成当前设置语言。"
        AppLanguage.EN -> "Uses shared wallet tokens; generates only the current language."
    }

    fun pendingNameText(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> "等待生成名称"
        AppLanguage.EN -> "Waiting for generated name"
    }

    /**
     * An existing entry asks for a name to be typed in. A new entry shows the pending text
     * instead, because its name is still to be generated.
     */
    fun entryCardNamePlaceholder(language: AppLanguage, isExistingEntry: Boolean): String {
        return if (isExistingEntry) {
            when (language) {
                AppLanguage.ZH_HANS -> "输入图鉴名"
                AppLanguage.EN -> "Enter card name"
            }
        } else {
            pendingNameText(language)
        }
    }

    /**
     * Returns null as soon as the book has attributes, so callers can hide the helper line
     * entirely rather than show an empty one.
     */
    fun bookAttributeEditorHelperText(language: AppLanguage, hasAttributes: Boolean): String? {
        if (hasAttributes) return null
        return when (language) {
            AppLanguage.ZH_HANS -> "尚未添加额外属性。添加后，这本书里的图鉴可自动生成并展示对应属性。"
            AppLanguage.EN -> "No extra attributes yet. Once added, entries in this book can generate and show matching attribute content."
        }
    }

    fun bookNameFieldPlaceholder(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> ""
        AppLanguage.EN -> ""
    }

    fun bookEditorCoverPreviewPlaceholderKind(isEditingUnnamedSystemBook: Boolean): BookCoverPlaceholderKind {
        return when {
            isEditingUnnamedSystemBook -> BookCoverPlaceholderKind.CUSTOM_BOOK
            else -> BookCoverPlaceholderKind.CUSTOM_BOOK
        }
    }

    fun entryDetailAttributePanelTitle(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> "属性数据"
        AppLanguage.EN -> "ATTRIBUTE DATA"
    }

    fun pendingSummaryText(language: AppLanguage): String = when (language) {
        AppLanguage.ZH_HANS -> "等待生成图鉴说明"
        AppLanguage.EN -> "Waiting for generated description"
    }

    /**
     * Counts 1 to 4, which is the bookshelf option range, get spelled-out words. Any other count,
     * such as 5, falls back to the digit followed by the counter character.
     */
    private fun zhBookCount(columns: Int): String {
        return when (columns) {
            1 -> "一本"
            2 -> "两本"
            3 -> "三本"
            4 -> "四本"
            else -> "${columns}本"
        }
    }
}
