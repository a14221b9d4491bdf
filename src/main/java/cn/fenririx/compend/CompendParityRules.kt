/*
 * Holds the pure decision rules behind the compendium screens: each function takes model values
 * and returns a new value or a choice enum, and the object keeps no mutable state. Attribute names
 * are compared everywhere through attributeLookupKey, so validation, generated-result matching,
 * merging and missing-attribute checks agree on which names count as the same. Book attribute
 * edits pass through validateBookExtraAttributes, and prepareBookAttributeChange then works out
 * deletions, regenerations and a token estimate built on estimatedGenerationTokenBudget. Generated
 * cards are cleaned by normalizedGeneratedExtraAttributes and matched to definitions before
 * applyCurrentLanguageGeneratedCard writes the current language's fields. The three reorder
 * functions share one private move helper and then rewrite sortOrder.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppData
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.CompendiumBook
import cn.fenririx.compend.model.CompendiumEntry
import cn.fenririx.compend.model.EntryExtraAttributeValue
import cn.fenririx.compend.model.LocalizedEntryFields
import cn.fenririx.compend.model.LocalizedGeneratedCard
import cn.fenririx.compend.model.LocalizedGeneratedExtraAttribute
import java.text.Normalizer
import java.util.Locale
import kotlin.math.ceil

/**
 * Drag distance that commits a previous/next entry switch in entryDetailEdgeNavigationAction. It
 * is larger than the hint distance, so the hint always shows before the switch can fire.
 */
private const val EntryDetailEdgeArmingTranslation = 96f

/**
 * Drag distance at which entryDetailEdgeNavigationHint starts reporting a direction. For example,
 * a drag of 50 at the top shows the PREVIOUS hint but does not yet trigger it.
 */
private const val EntryDetailEdgeHintTranslation = 34f

internal object CompendParityRules {
    /**
     * Default minimum gap between silent wallet syncs used by shouldSyncWalletSilently, which is
     * 10 seconds.
     */
    const val WALLET_SILENT_SYNC_INTERVAL_MILLIS: Long = 10_000

    fun localizedUnnamedBookName(language: AppLanguage): String =
        when (language) {
            AppLanguage.ZH_HANS -> "未知之书"
            AppLanguage.EN -> "Unnamed Tome"
        }

    /**
     * Matching is exact and case-sensitive against the listed Chinese and English default names,
     * with no trimming, so "unnamed tome" or a padded name does not match.
     */
    fun isKnownUnnamedBookName(value: String): Boolean =
        value in setOf("未知之书", "未名之书", "Unnamed Tome", "Unknown Tome", "Unnamed Book")

    /**
     * The name is swapped for the localized default only when the book is flagged as the unnamed
     * system book and still carries one of the known default names. A system book the user has
     * renamed keeps its own name, and a flagged book named "Unknown Tome" opens under Chinese UI
     * with the Chinese default name.
     */
    fun bookEditorInitialName(book: CompendiumBook, language: AppLanguage): String =
        if (book.isUnnamedSystemBook && isKnownUnnamedBookName(book.name)) {
            localizedUnnamedBookName(language)
        } else {
            book.name
        }

    /**
     * Besides setting the default in settings, this overwrites the template of every existing
     * entry, so no entry keeps a per-entry template afterwards.
     */
    fun applyDefaultTemplate(data: AppData, template: CardTemplate): AppData =
        data.copy(
            settings = data.settings.copy(defaultTemplate = template),
            entries = data.entries.map { it.copy(template = template) },
        )

    /**
     * The checks run over the list in sorted order and stop at the first problem. On a blank or
     * duplicate name the result carries an empty attribute list and the error. On success, names
     * are trimmed and sortOrder is renumbered 0..n-1 in the sorted order, which closes any gaps
     * left by earlier deletes.
     */
    fun validateBookExtraAttributes(
        attributes: List<BookExtraAttributeDefinition>,
    ): BookExtraAttributeValidationResult {
        val seen = linkedSetOf<String>()
        val normalized = mutableListOf<BookExtraAttributeDefinition>()
        for (attribute in orderedBookExtraAttributes(attributes)) {
            val name = attribute.name.trim()
            if (name.isEmpty()) {
                return BookExtraAttributeValidationResult(
                    attributes = emptyList(),
                    error = BookExtraAttributeValidationError.BLANK_NAME,
                )
            }
            // Duplicates are found by lookup key, so "Café" and "cafe " count as the same name
            // even though they differ as raw strings.
            if (!seen.add(attributeLookupKey(name))) {
                return BookExtraAttributeValidationResult(
                    attributes = emptyList(),
                    error = BookExtraAttributeValidationError.DUPLICATE_NAME,
                )
            }
            normalized += attribute.copy(name = name, sortOrder = normalized.size)
        }
        return BookExtraAttributeValidationResult(normalized)
    }

    /**
     * Ties on sortOrder fall back to the lookup key, which gives a stable order when several
     * attributes share the same sortOrder value.
     */
    fun orderedBookExtraAttributes(
        attributes: List<BookExtraAttributeDefinition>,
    ): List<BookExtraAttributeDefinition> =
        attributes.sortedWith(
            compareBy<BookExtraAttributeDefinition> { it.sortOrder }
                .thenBy { attributeLookupKey(it.name) },
        )

    /**
     * Compares attributes by id. Ids missing from the result are deleted, and ids whose trimmed
     * name changed or that are new need regeneration. For example, with current {a:"Power",
     * c:"Age"} and proposed {a:"Strength", b:"Speed"}, deleted is {c} and regenerated is {a, b}.
     * Deleting alone regenerates nothing.
     */
    fun prepareBookAttributeChange(
        currentAttributes: List<BookExtraAttributeDefinition>,
        proposedAttributes: List<BookExtraAttributeDefinition>,
        affectedEntries: List<CompendiumEntry>,
        language: AppLanguage = AppLanguage.ZH_HANS,
    ): BookAttributeChangePlan {
        val normalized = validateBookExtraAttributes(proposedAttributes).attributes
        val currentById = currentAttributes.associateBy { it.id }
        val resultIds = normalized.map { it.id }.toSet()
        val currentIds = currentAttributes.map { it.id }.toSet()
        val deletedIds = currentIds - resultIds
        // The rename test compares trimmed raw names rather than lookup keys, so a case-only edit
        // such as "power" to "Power" still counts as a rename and triggers regeneration.
        val renamedIds =
            normalized
                .mapNotNull { attribute ->
                    currentById[attribute.id]
                        ?.takeIf { it.name.trim() != attribute.name.trim() }
                        ?.let { attribute.id }
                }
                .toSet()
        val contextChangedIds = renamedIds + (resultIds - currentIds)
        // Clearing is all-or-nothing: if any attribute needs regeneration, every affected entry is
        // listed; otherwise the list is empty.
        val entryIdsToClear = if (contextChangedIds.isEmpty()) {
            emptyList()
        } else {
            affectedEntries.map { it.id }
        }
        val contextAttributes = normalized.filter { it.id in contextChangedIds }
        // Only the attributes that need regeneration are priced, summed per entry because each
        // entry may use a different template. When nothing needs regeneration, each term returns 0
        // early.
        val maximumTokenCharge =
            affectedEntries.sumOf { entry ->
                estimatedMaximumExtraAttributeTokenCharge(
                    language = language,
                    template = entry.template,
                    extraAttributes = contextAttributes,
                )
            }
        return BookAttributeChangePlan(
            normalizedAttributes = normalized,
            deletedAttributeIds = deletedIds,
            regeneratedAttributeIds = contextChangedIds,
            affectedEntryIds = entryIdsToClear,
            estimatedChargedTokens = maximumTokenCharge,
        )
    }

    fun estimatedMaximumExtraAttributeTokenCharge(
        language: AppLanguage,
        template: CardTemplate,
        extraAttributes: List<BookExtraAttributeDefinition>,
    ): Int {
        // The prompt is built with no name or summary. Its token budget is then doubled, so a
        // 400-character prompt gives (100 + 1536) × 2 = 3272.
        if (extraAttributes.isEmpty()) return 0
        val maximumPrompt =
            CompendiumGenerationContract.buildExtraAttributesPrompt(
                language = language,
                template = template,
                name = null,
                summary = null,
                extraAttributes = extraAttributes,
            )
        return estimatedGenerationTokenBudget(maximumPrompt) * 2
    }

    /**
     * Produces the "position/total" label and the neighbouring entry ids. For example, the first
     * of 5 entries gives "1/5", no previous id, and the id at index 1 as next. If the current id
     * is not in the list, all three fields are null.
     */
    fun entryDetailNavigation(
        orderedEntries: List<CompendiumEntry>,
        currentEntryId: String,
    ): EntryDetailNavigation {
        val index = orderedEntries.indexOfFirst { it.id == currentEntryId }
        if (index == -1) {
            return EntryDetailNavigation(
                indexText = null,
                previousEntryId = null,
                nextEntryId = null,
            )
        }
        return EntryDetailNavigation(
            indexText = "${index + 1}/${orderedEntries.size}",
            previousEntryId = orderedEntries.getOrNull(index - 1)?.id,
            nextEntryId = orderedEntries.getOrNull(index + 1)?.id,
        )
    }

    /**
     * A positive drag counts only at the top and only when a previous entry exists; a negative
     * drag counts only at the bottom and only when a next entry exists. A drag exactly equal to
     * the threshold qualifies.
     */
    fun entryDetailEdgeNavigationAction(
        dragOffsetY: Float,
        isAtTop: Boolean,
        isAtBottom: Boolean,
        hasPreviousEntry: Boolean,
        hasNextEntry: Boolean,
        threshold: Float = EntryDetailEdgeArmingTranslation,
    ): EntryDetailEdgeNavigationAction? =
        when {
            dragOffsetY >= threshold && isAtTop && hasPreviousEntry ->
                EntryDetailEdgeNavigationAction.PREVIOUS
            dragOffsetY <= -threshold && isAtBottom && hasNextEntry ->
                EntryDetailEdgeNavigationAction.NEXT
            else -> null
        }

    /**
     * Uses the same direction rules as entryDetailEdgeNavigationAction but with the smaller hint
     * threshold, so the two stay consistent apart from distance.
     */
    fun entryDetailEdgeNavigationHint(
        dragOffsetY: Float,
        isAtTop: Boolean,
        isAtBottom: Boolean,
        hasPreviousEntry: Boolean,
        hasNextEntry: Boolean,
        threshold: Float = EntryDetailEdgeHintTranslation,
    ): EntryDetailEdgeNavigationAction? =
        when {
            dragOffsetY >= threshold && isAtTop && hasPreviousEntry ->
                EntryDetailEdgeNavigationAction.PREVIOUS
            dragOffsetY <= -threshold && isAtBottom && hasNextEntry ->
                EntryDetailEdgeNavigationAction.NEXT
            else -> null
        }

    /**
     * The items come in a fixed order, BACK, INDEX, EDIT, and INDEX is left out when
     * entryDetailNavigation found no index text.
     */
    fun entryDetailTopBarItems(hasIndexText: Boolean): List<EntryDetailTopBarItem> =
        buildList {
            add(EntryDetailTopBarItem.BACK)
            if (hasIndexText) add(EntryDetailTopBarItem.INDEX)
            add(EntryDetailTopBarItem.EDIT)
        }

    fun entryDetailChromeScrollBehavior(): EntryDetailChromeScrollBehavior =
        EntryDetailChromeScrollBehavior.FIXED_TOP_BAR

    /**
     * Content counts as present only when both the name and the summary in that language are
     * non-blank; one of them alone is not enough.
     */
    fun hasCurrentLanguageContent(entry: CompendiumEntry, language: AppLanguage): Boolean =
        when (language) {
            AppLanguage.ZH_HANS ->
                !entry.nameZh.isNullOrBlank() && !entry.summaryZh.isNullOrBlank()
            AppLanguage.EN -> !entry.nameEn.isNullOrBlank() && !entry.summaryEn.isNullOrBlank()
        }

    /**
     * Generated attribute values are matched to definitions by lookup key. A non-blank value
     * replaces only the current language's slot, and the other language's existing text is kept.
     */
    fun applyCurrentLanguageGeneratedCard(
        entry: CompendiumEntry,
        definitions: List<BookExtraAttributeDefinition>,
        generated: LocalizedGeneratedCard,
        language: AppLanguage,
    ): CompendiumEntry {
        val name = generated.name.trim()
        val summary = generated.summary.trim()
        val generatedAttributes = generatedExtraAttributeByDefinitionId(
            definitions = definitions,
            generatedAttributes = generated.extraAttributes,
        )
        val valuesByAttributeId =
            entry.extraAttributeValues.associateBy { it.attributeID }.toMutableMap()
        for (definition in definitions) {
            val generatedValue = generatedAttributes[definition.id]?.value?.trim()
            // A blank or missing generated value leaves any stored value for that attribute
            // untouched, rather than erasing it.
            if (generatedValue.isNullOrBlank()) continue
            val previous = valuesByAttributeId[definition.id]
            valuesByAttributeId[definition.id] = EntryExtraAttributeValue(
                attributeID = definition.id,
                valueZh = if (language == AppLanguage.ZH_HANS) generatedValue else previous?.valueZh?.trim()?.takeIf { it.isNotBlank() },
                valueEn = if (language == AppLanguage.EN) generatedValue else previous?.valueEn?.trim()?.takeIf { it.isNotBlank() },
            )
        }
        // The list is rebuilt in definitions order. Values whose attribute id is not in
        // definitions are dropped, as are values left blank in both languages, and surviving text
        // is trimmed with blank text stored as null.
        val updatedValues =
            definitions.mapNotNull { definition ->
                valuesByAttributeId[definition.id]?.let { value ->
                    val localizedZh = value.valueZh?.trim()?.takeIf { it.isNotBlank() }
                    val localizedEn = value.valueEn?.trim()?.takeIf { it.isNotBlank() }
                    if (localizedZh == null && localizedEn == null) null
                    else value.copy(valueZh = localizedZh, valueEn = localizedEn)
                }
            }
        // name and summary always take the trimmed generated text, while nameZh/nameEn and
        // summaryZh/summaryEn keep their old values when the generated text is blank.
        return when (language) {
            AppLanguage.ZH_HANS ->
                entry.copy(
                    name = name,
                    summary = summary,
                    nameZh = name.ifBlank { entry.nameZh },
                    summaryZh = summary.ifBlank { entry.summaryZh },
                    extraAttributeValues = updatedValues,
                )
            AppLanguage.EN ->
                entry.copy(
                    name = name,
                    summary = summary,
                    nameEn = name.ifBlank { entry.nameEn },
                    summaryEn = summary.ifBlank { entry.summaryEn },
                    extraAttributeValues = updatedValues,
                )
        }
    }

    /**
     * An empty or whitespace-only query matches every entry. Otherwise the trimmed query is a
     * case-insensitive substring search over the name and summary in both languages, with accents
     * not folded the way attributeLookupKey folds them.
     */
    fun entryMatchesSearch(entry: CompendiumEntry, query: String, currentLanguage: AppLanguage): Boolean {
        val trimmedQuery = query.trim()
        if (trimmedQuery.isEmpty()) return true
        val otherLanguage = if (currentLanguage == AppLanguage.ZH_HANS) {
            AppLanguage.EN
        } else {
            AppLanguage.ZH_HANS
        }
        return listOf(
            entry.localizedName(currentLanguage),
            entry.localizedSummary(currentLanguage),
            entry.localizedName(otherLanguage),
            entry.localizedSummary(otherLanguage),
        ).any { it.contains(trimmedQuery, ignoreCase = true) }
    }

    fun editableEntryFields(entry: CompendiumEntry, currentLanguage: AppLanguage): LocalizedEntryFields =
        LocalizedEntryFields(
            name = entry.localizedName(currentLanguage),
            summary = entry.localizedSummary(currentLanguage),
            nameZh = entry.localizedName(AppLanguage.ZH_HANS),
            summaryZh = entry.localizedSummary(AppLanguage.ZH_HANS),
            nameEn = entry.localizedName(AppLanguage.EN),
            summaryEn = entry.localizedSummary(AppLanguage.EN),
        )

    /**
     * Uses the same trim rule as entryMatchesSearch, so direct reordering is offered only when
     * that search would show every entry.
     */
    fun canDirectReorderEntries(query: String): Boolean =
        query.trim().isEmpty()

    fun bookContextActions(): List<BookContextAction> =
        listOf(BookContextAction.EDIT, BookContextAction.DELETE, BookContextAction.CANCEL)

    fun bookLongPressWithoutMoveEffect(): BookLongPressWithoutMoveEffect =
        BookLongPressWithoutMoveEffect.NONE

    /**
     * The long-press effect is fixed at NONE, so in practice this is true only for a list with
     * zero or one item.
     */
    fun shouldConsumeBookLongPressFallback(itemCount: Int): Boolean =
        itemCount < 2 && bookLongPressWithoutMoveEffect() == BookLongPressWithoutMoveEffect.NONE

    fun entryContextActions(): List<EntryContextAction> =
        emptyList()

    fun entryRegenerateActionPresentation(isExistingEntry: Boolean): EntryRegenerateActionPresentation =
        if (isExistingEntry) {
            EntryRegenerateActionPresentation.EDITOR_SQUARE_BUTTON
        } else {
            EntryRegenerateActionPresentation.IOS_SYMBOL_BUTTON
        }

    /**
     * An in-flight sync blocks everything, including a forced one. Otherwise a force, or no
     * earlier sync, allows a sync. For example, a last sync at 1000 blocks until now reaches
     * 11000, and if the clock moves backwards the difference is negative and the sync is blocked.
     */
    fun shouldSyncWalletSilently(
        force: Boolean,
        syncInFlight: Boolean,
        lastSyncAtMillis: Long?,
        nowMillis: Long,
        intervalMillis: Long = WALLET_SILENT_SYNC_INTERVAL_MILLIS,
    ): Boolean {
        if (syncInFlight) return false
        if (force) return true
        return lastSyncAtMillis == null || nowMillis - lastSyncAtMillis >= intervalMillis
    }

    fun popupFeedbackCue(role: ThemedPopupActionRole): GameFeedbackCue =
        when (role) {
            ThemedPopupActionRole.NORMAL -> GameFeedbackCue.CONFIRM
            ThemedPopupActionRole.CANCEL -> GameFeedbackCue.TAP
            ThemedPopupActionRole.DESTRUCTIVE -> GameFeedbackCue.DESTRUCTIVE
        }

    /**
     * The camera option appears first only when available, and cancel is always last.
     */
    fun captureSourceActions(cameraAvailable: Boolean): List<CaptureSourceAction> =
        buildList {
            if (cameraAvailable) add(CaptureSourceAction.CAMERA)
            add(CaptureSourceAction.PHOTO_LIBRARY)
            add(CaptureSourceAction.CANCEL)
        }

    /**
     * Unlike captureSourceActions, the photo library comes first here and there is no cancel item.
     */
    fun coverImageActions(
        cameraAvailable: Boolean,
        canRemoveCover: Boolean,
    ): List<CoverImageAction> =
        buildList {
            add(CoverImageAction.PHOTO_LIBRARY)
            if (cameraAvailable) add(CoverImageAction.CAMERA)
            if (canRemoveCover) add(CoverImageAction.REMOVE)
        }

    /**
     * The pulse grows from 0.78 to 1.20 scale while fading from 0.90 alpha to fully transparent
     * over 1800 ms.
     */
    fun capturePulseSpec(): CapturePulseSpec =
        CapturePulseSpec(
            initialScale = 0.78f,
            targetScale = 1.20f,
            initialAlpha = 0.90f,
            targetAlpha = 0f,
            durationMillis = 1800,
        )

    // About four prompt characters per token, plus a fixed 1536-token reserve for the output.
    fun estimatedGenerationTokenBudget(prompt: String): Int {
        // Worked example: a 10-character prompt gives ceil(2.5) = 3 prompt tokens plus the
        // 1536-token reserve, for 1539.
        val promptTokens = ceil(prompt.length / 4.0).toInt()
        val reservedOutputTokens = 1536
        return (promptTokens + reservedOutputTokens).coerceAtLeast(1)
    }

    /**
     * The check uses the full estimate as the charge, and a balance exactly equal to it is enough.
     * A balance of 1539 against a 10-character prompt can start.
     */
    fun generationBalanceCheck(balance: Long, prompt: String): GenerationBalanceCheck {
        val maximumCharge = estimatedGenerationTokenBudget(prompt)
        return GenerationBalanceCheck(
            canStart = balance >= maximumCharge,
            requiredTokens = maximumCharge,
        )
    }

    /**
     * A generated item counts toward coverage only if it survives normalization, meaning its name
     * and value are non-blank and it is not a repeated name. Requested definitions whose lookup
     * key matches no surviving item are returned, in request order.
     */
    fun missingGeneratedExtraAttributeDefinitions(
        requestedDefinitions: List<BookExtraAttributeDefinition>,
        generatedAttributes: List<LocalizedGeneratedExtraAttribute>,
    ): List<BookExtraAttributeDefinition> {
        val generatedNames =
            normalizedGeneratedExtraAttributes(generatedAttributes)
                .map { attributeLookupKey(it.attributeName) }
                .toSet()
        return requestedDefinitions.filterNot { attributeLookupKey(it.name) in generatedNames }
    }

    /**
     * Primary results win and secondary results only fill gaps, each matched by lookup key. The
     * output follows requestedDefinitions order, skips definitions neither list supplies, and
     * drops generated names that were not requested.
     */
    fun mergeGeneratedExtraAttributes(
        requestedDefinitions: List<BookExtraAttributeDefinition>,
        primary: List<LocalizedGeneratedExtraAttribute>,
        secondary: List<LocalizedGeneratedExtraAttribute> = emptyList(),
    ): List<LocalizedGeneratedExtraAttribute> {
        val byName = linkedMapOf<String, LocalizedGeneratedExtraAttribute>()
        for (attribute in normalizedGeneratedExtraAttributes(primary)) {
            byName[attributeLookupKey(attribute.attributeName)] = attribute
        }
        for (attribute in normalizedGeneratedExtraAttributes(secondary)) {
            byName.putIfAbsent(attributeLookupKey(attribute.attributeName), attribute)
        }
        return requestedDefinitions.mapNotNull { definition ->
            byName[attributeLookupKey(definition.name)]
        }
    }

    /**
     * Maps each definition id to the generated item whose name shares its lookup key. Definitions
     * with no usable generated item are absent from the map.
     */
    fun generatedExtraAttributeByDefinitionId(
        definitions: List<BookExtraAttributeDefinition>,
        generatedAttributes: List<LocalizedGeneratedExtraAttribute>,
    ): Map<String, LocalizedGeneratedExtraAttribute> {
        val byName =
            normalizedGeneratedExtraAttributes(generatedAttributes).associateBy { attribute ->
                attributeLookupKey(attribute.attributeName)
            }
        return definitions
            .mapNotNull { definition ->
                byName[attributeLookupKey(definition.name)]?.let { definition.id to it }
            }
            .toMap()
    }

    fun authSecondaryActions(mode: AuthSheetMode): List<AuthSecondaryAction> =
        when (mode) {
            AuthSheetMode.VERIFY ->
                listOf(AuthSecondaryAction.RESEND_CODE, AuthSecondaryAction.BACK_TO_CREDENTIALS)
            AuthSheetMode.LOGIN,
            AuthSheetMode.REGISTER,
            -> emptyList()
        }

    /**
     * Login and register need a trimmed email and an untrimmed non-empty password. Verify needs a
     * pending challenge, and the trimmed code must be exactly 6 characters after a registration
     * but may be any non-empty code otherwise.
     */
    fun canSubmitAuth(
        mode: AuthSheetMode,
        pendingVerificationMode: AuthSheetMode,
        email: String,
        password: String,
        verificationCode: String,
        hasPendingChallenge: Boolean,
    ): Boolean =
        when (mode) {
            AuthSheetMode.LOGIN,
            AuthSheetMode.REGISTER,
            -> email.trim().isNotEmpty() && password.isNotEmpty()
            AuthSheetMode.VERIFY -> {
                if (!hasPendingChallenge) {
                    false
                } else {
                    val code = verificationCode.trim()
                    if (pendingVerificationMode == AuthSheetMode.REGISTER) {
                        code.length == 6
                    } else {
                        code.isNotEmpty()
                    }
                }
            }
        }

    fun bookCoverPlaceholderKind(isUnnamedSystemBook: Boolean): BookCoverPlaceholderKind =
        if (isUnnamedSystemBook) {
            BookCoverPlaceholderKind.UNNAMED_SYSTEM
        } else {
            BookCoverPlaceholderKind.CUSTOM_BOOK
        }

    fun entryImagePresentation(hasImage: Boolean): EntryImagePresentation =
        if (hasImage) EntryImagePresentation.CARD else EntryImagePresentation.ERROR_PANEL

    fun entryDeletionFlow(): EntryDeletionFlow =
        EntryDeletionFlow.CONFIRMATION_REQUIRED

    fun entryEditorDismissalFlow(isExistingEntry: Boolean): EntryEditorDismissalFlow =
        if (isExistingEntry) {
            EntryEditorDismissalFlow.PERSIST_EXISTING_ENTRY_THEN_DISMISS
        } else {
            EntryEditorDismissalFlow.DISMISS_ONLY
        }

    fun entryAddToBookActionTitle(
        bookTitle: String,
        isCurrentBook: Boolean,
        isExistingEntry: Boolean,
    ): String {
        // 新词条尚未落库，不给任何书籍行伪造“当前已保存书籍”的持久化语义。
        if (!isExistingEntry || !isCurrentBook) return bookTitle
        // The check mark appears only for a saved entry on its own book row, so "Herbs" becomes "✓
        // Herbs".
        return "✓ $bookTitle"
    }

    fun globalMessagePresentation(): GlobalMessagePresentation =
        GlobalMessagePresentation.THEMED_POPUP

    fun routineSuccessFeedback(): RoutineSuccessFeedback =
        RoutineSuccessFeedback.SILENT

    fun settingsBackupActionSubtitle(moduleId: SettingsModuleId): String? =
        null

    /**
     * A missing status or 401 goes straight to guest mode. Any other code, such as 500, first
     * tries the wallet path.
     */
    fun sessionRestoreFailureAction(statusCode: Int?): SessionRestoreFailureAction =
        when (statusCode) {
            null, 401 -> SessionRestoreFailureAction.ENTER_GUEST
            else -> SessionRestoreFailureAction.TRY_WALLET_THEN_GUEST
        }

    /**
     * sortOrder is rewritten to list position even when the move helper returns the list
     * unchanged, so an unknown id still leaves sortOrder numbered 0..n-1.
     */
    fun reorderBooksToTargetIndex(
        orderedBooks: List<CompendiumBook>,
        draggedBookId: String,
        targetIndex: Int,
    ): List<CompendiumBook> =
        reorderToTargetIndex(
            items = orderedBooks,
            draggedId = draggedBookId,
            targetIndex = targetIndex,
            idOf = CompendiumBook::id,
        ).mapIndexed { index, item -> item.copy(sortOrder = index) }

    fun reorderEntriesToTargetIndex(
        orderedEntries: List<CompendiumEntry>,
        draggedEntryId: String,
        targetIndex: Int,
    ): List<CompendiumEntry> =
        reorderToTargetIndex(
            items = orderedEntries,
            draggedId = draggedEntryId,
            targetIndex = targetIndex,
            idOf = CompendiumEntry::id,
        ).mapIndexed { index, item -> item.copy(sortOrder = index) }

    fun reorderBookAttributesToTargetIndex(
        orderedAttributes: List<BookExtraAttributeDefinition>,
        draggedAttributeId: String,
        targetIndex: Int,
    ): List<BookExtraAttributeDefinition> =
        reorderToTargetIndex(
            items = orderedAttributes,
            draggedId = draggedAttributeId,
            targetIndex = targetIndex,
            idOf = BookExtraAttributeDefinition::id,
        ).mapIndexed { index, item -> item.copy(sortOrder = index) }

    fun missingCurrentLanguageAttributeIds(
        entry: CompendiumEntry,
        definitions: List<BookExtraAttributeDefinition>,
        language: AppLanguage,
    ): List<String> =
        missingCurrentLanguageAttributeIds(
            values = entry.extraAttributeValues,
            definitions = definitions,
            language = language,
        )

    /**
     * An attribute counts as missing when it has no stored value or its text in the requested
     * language is null or blank. Ids are returned in definitions order.
     */
    fun missingCurrentLanguageAttributeIds(
        values: List<EntryExtraAttributeValue>,
        definitions: List<BookExtraAttributeDefinition>,
        language: AppLanguage,
    ): List<String> {
        val valueByAttributeId = values.associateBy { it.attributeID }
        return definitions.mapNotNull { definition ->
            val value = valueByAttributeId[definition.id]
            val text =
                when (language) {
                    AppLanguage.ZH_HANS -> value?.valueZh
                    AppLanguage.EN -> value?.valueEn
                }
            if (text.isNullOrBlank()) definition.id else null
        }
    }

    /**
     * Keeps definitions order and drops ids whose localizedValue for the language is null or
     * blank, so empty attribute rows are not shown.
     */
    fun visibleEntryDetailAttributeIds(
        entry: CompendiumEntry,
        definitions: List<BookExtraAttributeDefinition>,
        language: AppLanguage,
    ): List<String> {
        val valueByAttributeId = entry.extraAttributeValues.associateBy { it.attributeID }
        return definitions.mapNotNull { definition ->
            val value = valueByAttributeId[definition.id]?.localizedValue(language)
            definition.id.takeIf { !value.isNullOrBlank() }
        }
    }

    /**
     * A missing value record or missing language text becomes an empty string, and existing text
     * is trimmed for the editor field.
     */
    fun editorExtraAttributeValue(value: EntryExtraAttributeValue?, language: AppLanguage): String =
        when (language) {
            AppLanguage.ZH_HANS -> value?.valueZh
            AppLanguage.EN -> value?.valueEn
        }?.trim().orEmpty()

    /**
     * Only the current language's blank fields get placeholder text. For example, with language EN
     * and a blank nameZh, nameZh stays blank while a blank nameEn becomes "Unidentified Specimen".
     */
    fun applyNewEntryGenerationFailureFallback(
        nameZh: String,
        summaryZh: String,
        nameEn: String,
        summaryEn: String,
        language: AppLanguage,
    ): NewEntryGenerationFallbackFields =
        NewEntryGenerationFallbackFields(
            nameZh =
                if (language == AppLanguage.ZH_HANS && nameZh.isBlank()) {
                    "未鉴定样本"
                } else {
                    nameZh
                },
            summaryZh =
                if (language == AppLanguage.ZH_HANS && summaryZh.isBlank()) {
                    "识别结果不确定。请补充更清晰图片，或手动编辑为准确名称与说明。"
                } else {
                    summaryZh
                },
            nameEn =
                if (language == AppLanguage.EN && nameEn.isBlank()) {
                    "Unidentified Specimen"
                } else {
                    nameEn
                },
            summaryEn =
                if (language == AppLanguage.EN && summaryEn.isBlank()) {
                    "Identification is uncertain. Please provide a clearer image or edit the entry manually."
                } else {
                    summaryEn
                },
        )

    /**
     * A non-blank preferred name wins and is returned trimmed. Otherwise the generated name is
     * returned as given, without trimming.
     */
    fun regeneratedEditorName(preferredName: String?, generatedName: String): String =
        preferredName?.trim().orEmpty().ifBlank { generatedName }

    private fun <T> reorderToTargetIndex(
        items: List<T>,
        draggedId: String,
        targetIndex: Int,
        idOf: (T) -> String,
    ): List<T> {
        // Lists of fewer than two items and out-of-range targets come back unchanged, as do
        // unknown ids and moves to the same place.
        if (items.size < 2 || targetIndex !in items.indices) {
            return items
        }
        val oldIndex = items.indexOfFirst { idOf(it) == draggedId }
        if (oldIndex == -1 || oldIndex == targetIndex) {
            return items
        }
        // The item is removed first and then inserted at the target index, so [A,B,C,D] with A
        // moved to 2 becomes [B,C,A,D]. After the removal, a target of the last original index
        // equals the new size and still inserts at the end.
        return items.toMutableList().apply {
            val moved = removeAt(oldIndex)
            add(targetIndex.coerceIn(0, size), moved)
        }
    }

    private fun normalizedGeneratedExtraAttributes(
        attributes: List<LocalizedGeneratedExtraAttribute>,
    ): List<LocalizedGeneratedExtraAttribute> {
        val seen = linkedSetOf<String>()
        return attributes.mapNotNull { attribute ->
            val name = attribute.attributeName.trim()
            val value = attribute.value.trim()
            val key = attributeLookupKey(name)
            // Because of the || short-circuit, seen.add runs only for items with a non-blank name
            // and value. A blank-valued first occurrence therefore does not block a later valid
            // item with the same name, and only the first valid one is kept.
            if (name.isEmpty() || value.isEmpty() || !seen.add(key)) {
                null
            } else {
                attribute.copy(attributeName = name, value = value)
            }
        }
    }

    /**
     * Decomposes to NFD, strips combining marks and lowercases with Locale.ROOT, so "Café", "cafe"
     * and " CAFE " all share the key "cafe".
     */
    private fun attributeLookupKey(name: String): String =
        Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
}
