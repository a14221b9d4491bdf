/*
 * Holds the app's single UI state flow and drives every change to it: email login and registration
 * with code verification, guest sessions, silent wallet refreshes, local editing of books and
 * entries, card generation, backups and settings. Reads take snapshots of uiState.value. After
 * construction, every change to appData goes through replaceAppData, which renumbers sort orders,
 * re-adds the unnamed book, saves through storage and then publishes. Network calls run in
 * viewModelScope coroutines between setBusy(true) and setBusy(false), and errorText turns their
 * failures into localized messages. Construction loads or bootstraps the data, then starts
 * restoreSession, which checks that the legal terms were accepted before it picks a stored token,
 * a wallet or a guest session.
 */
package cn.fenririx.compend

import android.content.Context
import android.graphics.Bitmap
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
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
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * guestDeviceId treats an ANDROID_ID equal to this value the same as a blank one and falls back to
 * the generated installation id.
 */
private const val INVALID_ANDROID_ID_VALUE = "9774d56d682e549c"

/**
 * Built by the companion factory and by MainViewModelFactory. Both pass storage and backupService
 * the same StorageRepository instance, so backups read the same files the view model writes.
 */
class MainViewModel internal constructor(
    private val appContext: Context,
    private val productApi: ServerApi,
    private val sessionStore: SessionStore,
    private val storage: StorageRepository,
    private val backupService: BackupService,
) : ViewModel() {
    /**
     * The initial appData is the stored data, or a fresh bootstrap named in the system default
     * language when loadData returns null. This first value bypasses replaceAppData, so it is
     * neither renumbered nor saved until the first mutation.
     */
    private val _uiState = MutableStateFlow(
        AppUiState(
            legalTermsAccepted = sessionStore.hasAcceptedLegalTerms(),
            appData = storage.loadData()
                ?: AppData.bootstrap(localizedUnnamedBookName(AppLanguage.defaultForSystem()), storage.nowIso()),
        ),
    )
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * Set only after a successful getWallet in syncWalletSilently and null until then;
     * shouldSyncWalletSilently uses it to throttle repeated refreshes.
     */
    private var lastWalletSyncAtMillis: Long? = null
    /**
     * True from the moment a silent sync is launched until its finally block runs, so overlapping
     * calls can be refused by shouldSyncWalletSilently.
     */
    private var walletSyncInFlight = false

    /**
     * Runs after _uiState is initialized because property initializers and init blocks execute in
     * declaration order; moving this block above _uiState would read an uninitialized flow.
     */
    init {
        restoreSession()
    }

    /**
     * Read from the persisted settings, so text(), validation and generation all follow the latest
     * setLanguage call.
     */
    val currentLanguage: AppLanguage
        get() = uiState.value.appData.settings.language

    /**
     * Returns a new list sorted by sortOrder, with ties ordered by createdAt; moveBook uses
     * positions in this list as the move indices.
     */
    fun books(): List<CompendiumBook> = uiState.value.appData.books.sortedWith(compareBy<CompendiumBook> { it.sortOrder }.thenBy { it.createdAt })
    /**
     * Only entries of the given book, in the same sortOrder-then-createdAt order; an unknown
     * bookId yields an empty list.
     */
    fun entries(bookId: String): List<CompendiumEntry> = uiState.value.appData.entries.filter { it.bookID == bookId }.sortedWith(compareBy<CompendiumEntry> { it.sortOrder }.thenBy { it.createdAt })
    /**
     * Both lookups scan linearly and return null when no item has the id.
     */
    fun book(bookId: String): CompendiumBook? = uiState.value.appData.books.firstOrNull { it.id == bookId }
    fun entry(entryId: String): CompendiumEntry? = uiState.value.appData.entries.firstOrNull { it.id == entryId }
    /**
     * Only the system unnamed book whose id matches unnamedBookID and whose name is still a known
     * default name is shown in the current language; a user-renamed unnamed book keeps its own
     * name.
     */
    fun localizedBookName(book: CompendiumBook): String = if (book.isUnnamedSystemBook && book.id == uiState.value.appData.unnamedBookID) {
        if (isKnownUnnamedBookName(book.name)) localizedUnnamedBookName(currentLanguage) else book.name
    } else {
        book.name
    }
    /**
     * Counts every entry of the book regardless of sort order or language content.
     */
    fun entryCount(bookId: String): Int = uiState.value.appData.entries.count { it.bookID == bookId }
    /**
     * Null when the book has no cover or when storage cannot load the file.
     */
    fun imageBitmapForBook(book: CompendiumBook): Bitmap? = book.coverImageName?.let { storage.loadBitmap(it) }
    fun imageBitmapForEntry(entry: CompendiumEntry): Bitmap? = storage.loadBitmap(entry.imageName)

    /**
     * Each input setter also clears both messages, so stale feedback disappears as soon as the
     * user edits a field.
     */
    fun updateEmail(value: String) = _uiState.update { it.copy(emailInput = value, errorMessage = null, statusMessage = null) }
    fun updatePassword(value: String) = _uiState.update { it.copy(passwordInput = value, errorMessage = null, statusMessage = null) }
    fun updateNickname(value: String) = _uiState.update { it.copy(nicknameInput = value, errorMessage = null, statusMessage = null) }
    fun updateCode(value: String) = _uiState.update { it.copy(codeInput = value, errorMessage = null, statusMessage = null) }

    /**
     * Resets every input and any pending challenge. pendingVerificationMode is set to the opened
     * mode so a later VERIFY step knows whether to call verifyRegister or verifyLogin.
     */
    fun openAuth(mode: AuthSheetMode) {
        _uiState.update {
            it.copy(
                authSheetMode = mode,
                authDialogOpen = true,
                emailInput = "",
                passwordInput = "",
                nicknameInput = "",
                codeInput = "",
                pendingChallenge = null,
                pendingVerificationMode = mode,
                errorMessage = null,
                statusMessage = null,
            )
        }
    }

    /**
     * Clears the inputs and the challenge and resets pendingVerificationMode to LOGIN;
     * authSheetMode is left unchanged and is overwritten by the next openAuth.
     */
    fun closeAuth() {
        _uiState.update {
            it.copy(
                authDialogOpen = false,
                emailInput = "",
                passwordInput = "",
                nicknameInput = "",
                codeInput = "",
                pendingChallenge = null,
                pendingVerificationMode = AuthSheetMode.LOGIN,
                errorMessage = null,
                statusMessage = null,
            )
        }
    }

    /**
     * Leaves the code sheet for the credentials sheet of the pending flow while keeping email and
     * password for a resubmit; any pending mode other than REGISTER maps to LOGIN.
     */
    fun backToAuthCredentials() {
        val mode = if (uiState.value.pendingVerificationMode == AuthSheetMode.REGISTER) AuthSheetMode.REGISTER else AuthSheetMode.LOGIN
        _uiState.update {
            it.copy(
                authSheetMode = mode,
                codeInput = "",
                pendingChallenge = null,
                errorMessage = null,
                statusMessage = null,
            )
        }
    }

    /**
     * Repeats startRegister or startLogin with the current inputs to get a fresh challenge. The
     * server may instead answer with a session, and then the user is signed in without entering a
     * code.
     */
    fun resendVerificationCode() {
        val snapshot = uiState.value
        val email = snapshot.emailInput.trim()
        val password = snapshot.passwordInput
        // A nickname made only of blanks is sent as null.
        val nickname = snapshot.nicknameInput.trim().ifBlank { null }
        if (email.isBlank() || password.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = text("请输入邮箱和密码。", "Enter an email and password."))
            }
            return
        }
        // The mode is captured before launching, so state changes made while the request runs
        // cannot switch which endpoint is called.
        val mode = snapshot.pendingVerificationMode
        viewModelScope.launch {
            setBusy(true)
            runCatching {
                if (mode == AuthSheetMode.REGISTER) {
                    productApi.startRegister(email, password, nickname)
                } else {
                    productApi.startLogin(email, password)
                }
            }.onSuccess { start ->
                val session = start.immediateSession
                // An immediate session skips verification: the token is stored, the dialog closes
                // and the secret inputs are wiped.
                if (session != null) {
                    handleAuthenticated(session)
                    _uiState.update { it.copy(authDialogOpen = false, passwordInput = "", nicknameInput = "", codeInput = "", errorMessage = null, statusMessage = null) }
                } else {
                    // Stays on the VERIFY sheet with the new challenge and clears the old code,
                    // because it belongs to the previous challenge.
                    _uiState.update {
                        it.copy(
                            authSheetMode = AuthSheetMode.VERIFY,
                            authDialogOpen = true,
                            pendingChallenge = start.challenge,
                            pendingVerificationMode = mode,
                            codeInput = "",
                            errorMessage = null,
                            statusMessage = CompendText.accountCodeResent(currentLanguage),
                        )
                    }
                }
            }.onFailure { handleFailure(it) }
            // runCatching catches the request failure, so this line runs on success and on failure
            // alike and the busy flag is always cleared.
            setBusy(false)
        }
    }

    fun dismissMessages() {
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
    }

    /**
     * pushError and pushStatus each clear the other message, so at most one of the two is shown at
     * a time.
     */
    fun pushError(error: Throwable) {
        _uiState.update { it.copy(errorMessage = errorText(error), statusMessage = null) }
    }

    fun pushStatus(message: String) {
        _uiState.update { it.copy(statusMessage = message, errorMessage = null) }
    }

    /**
     * Starts registration. The result is either an immediate session or a challenge that moves the
     * sheet to VERIFY with pendingVerificationMode REGISTER, so submitVerifyCode later calls
     * verifyRegister.
     */
    fun submitRegister() {
        val email = uiState.value.emailInput.trim()
        val password = uiState.value.passwordInput
        val nickname = uiState.value.nicknameInput.trim().ifBlank { null }
        // Email is checked after trimming, but the password is only required to be non-empty and
        // is sent untrimmed.
        if (email.isBlank() || password.isEmpty()) {
            _uiState.update { it.copy(errorMessage = text("请输入邮箱和密码。", "Enter an email and password.")) }
            return
        }
        viewModelScope.launch {
            setBusy(true)
            runCatching { productApi.startRegister(email, password, nickname) }
                .onSuccess { start ->
                    val session = start.immediateSession
                    if (session != null) {
                        handleAuthenticated(session)
                        // After a direct sign-in, pendingVerificationMode returns to LOGIN so a
                        // later dialog does not resume a stale registration flow.
                        _uiState.update { it.copy(authDialogOpen = false, passwordInput = "", nicknameInput = "", errorMessage = null, statusMessage = null, pendingVerificationMode = AuthSheetMode.LOGIN) }
                    } else {
                        _uiState.update {
                            it.copy(
                                authSheetMode = AuthSheetMode.VERIFY,
                                authDialogOpen = true,
                                pendingChallenge = start.challenge,
                                pendingVerificationMode = AuthSheetMode.REGISTER,
                                errorMessage = null,
                                statusMessage = CompendText.accountCodeSent(currentLanguage),
                            )
                        }
                    }
                }
                .onFailure { handleFailure(it) }
            setBusy(false)
        }
    }

    /**
     * Same two-step flow as submitRegister, except a challenge records LOGIN so that verifyLogin
     * is used.
     */
    fun submitLogin() {
        val email = uiState.value.emailInput.trim()
        val password = uiState.value.passwordInput
        if (email.isBlank() || password.isEmpty()) {
            _uiState.update { it.copy(errorMessage = text("请输入邮箱和密码。", "Enter an email and password.")) }
            return
        }
        viewModelScope.launch {
            setBusy(true)
            runCatching { productApi.startLogin(email, password) }
                .onSuccess { start ->
                    val session = start.immediateSession
                    if (session != null) {
                        handleAuthenticated(session)
                        _uiState.update { it.copy(authDialogOpen = false, passwordInput = "", errorMessage = null, statusMessage = null) }
                    } else {
                        _uiState.update {
                            it.copy(
                                authSheetMode = AuthSheetMode.VERIFY,
                                authDialogOpen = true,
                                pendingChallenge = start.challenge,
                                pendingVerificationMode = AuthSheetMode.LOGIN,
                                errorMessage = null,
                                statusMessage = CompendText.accountCodeSent(currentLanguage),
                            )
                        }
                    }
                }
                .onFailure { handleFailure(it) }
            setBusy(false)
        }
    }

    /**
     * Sends the trimmed code for the pending challenge and calls verifyRegister or verifyLogin
     * depending on the flow that issued the challenge.
     */
    fun submitVerifyCode() {
        val snapshot = uiState.value
        val challenge = snapshot.pendingChallenge
        val code = snapshot.codeInput.trim()
        // canSubmitAuth decides validity from the raw inputs and the challenge's presence.
        // Whatever check fails, the message shown asks for a valid 6-digit code.
        if (!CompendParityRules.canSubmitAuth(
                mode = AuthSheetMode.VERIFY,
                pendingVerificationMode = snapshot.pendingVerificationMode,
                email = snapshot.emailInput,
                password = snapshot.passwordInput,
                verificationCode = snapshot.codeInput,
                hasPendingChallenge = challenge != null,
            )
        ) {
            _uiState.update {
                it.copy(errorMessage = text("请输入正确的 6 位验证码。", "Enter a valid 6-digit verification code."))
            }
            return
        }
        // Narrows challenge to a non-null value for use inside the coroutine below.
        challenge ?: return
        viewModelScope.launch {
            setBusy(true)
            // The mode is read when the coroutine starts rather than from the earlier snapshot.
            val verificationMode = uiState.value.pendingVerificationMode
            runCatching {
                if (verificationMode == AuthSheetMode.REGISTER) {
                    productApi.verifyRegister(challenge.challengeId, code)
                } else {
                    productApi.verifyLogin(challenge.challengeId, code)
                }
            }.onSuccess { session ->
                handleAuthenticated(session)
                // A verified session clears the challenge, every secret input and the flow mode,
                // leaving the email in place.
                _uiState.update { it.copy(authDialogOpen = false, pendingChallenge = null, pendingVerificationMode = AuthSheetMode.LOGIN, codeInput = "", passwordInput = "", nicknameInput = "", errorMessage = null, statusMessage = null) }
            }.onFailure { handleFailure(it) }
            setBusy(false)
        }
    }

    /**
     * The stored token is cleared first, so the guest token that enterGuestSession writes becomes
     * the only one kept. The old session stays in uiState until the guest call replaces it, or
     * nulls it on failure.
     */
    fun logout() {
        sessionStore.clearToken()
        viewModelScope.launch {
            enterGuestSession(text("已退出登录。", "Logged out."))
        }
    }

    /**
     * Refreshes balance and accountKey without any busy flag or error message. It needs a session
     * and a token, from the session or else from storage. nowMillis feeds only the throttle
     * decision; the recorded sync time is taken after the response.
     */
    fun syncWalletSilently(force: Boolean = false, nowMillis: Long = System.currentTimeMillis()) {
        val session = uiState.value.session ?: return
        val token = session.token.ifBlank { sessionStore.readToken().orEmpty() }
        if (token.isBlank()) return
        if (!CompendParityRules.shouldSyncWalletSilently(
                force = force,
                syncInFlight = walletSyncInFlight,
                lastSyncAtMillis = lastWalletSyncAtMillis,
                nowMillis = nowMillis,
            )
        ) {
            return
        }
        // Set before launching, so a second call in the same frame already sees a sync in flight.
        walletSyncInFlight = true
        viewModelScope.launch {
            try {
                val wallet = productApi.getWallet(token)
                lastWalletSyncAtMillis = System.currentTimeMillis()
                // The wallet is applied only while the session still carries the same token. If a
                // login or logout happened during the request, the state is left unchanged so
                // another account's balance is not written into it.
                _uiState.update { state ->
                    val current = state.session
                    if (current != null && current.token == token) {
                        state.copy(
                            session = current.copy(
                                balance = wallet.balance,
                                accountKey = wallet.accountKey,
                            ),
                        )
                    } else {
                        state
                    }
                }
            } catch (throwable: Throwable) {
                // Only an HTTP 401 drops the user to a guest session; every other failure is
                // ignored silently.
                if (throwable is ApiException && throwable.statusCode == 401) {
                    enterGuestSession()
                }
            } finally {
                // The finally block clears the flag on success, failure and cancellation, so
                // syncing can never stay blocked.
                walletSyncInFlight = false
            }
        }
    }

    /**
     * Passes force = true; whether a sync already in flight still blocks this call is decided by
     * shouldSyncWalletSilently.
     */
    fun onAppResumed() {
        syncWalletSilently(force = true)
    }

    /**
     * Creates a book when editingBookId is null, otherwise edits that book. Returns the book id,
     * or null when the name or attributes fail validation (with an error message) or the edited id
     * is unknown (with no message).
     */
    fun saveBook(
        editingBookId: String?,
        name: String,
        coverBitmap: Bitmap?,
        removeCover: Boolean,
        extraAttributes: List<BookExtraAttributeDefinition>,
        resetAttributeIds: Set<String> = emptySet(),
    ): String? {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            _uiState.update { it.copy(errorMessage = text("请输入图鉴书名称。", "Enter a book name.")) }
            return null
        }
        // Validation either rejects the list with an error or returns normalized definitions, and
        // only those normalized definitions are stored.
        val validation = CompendParityRules.validateBookExtraAttributes(extraAttributes)
        validation.error?.let { error ->
            _uiState.update { it.copy(errorMessage = attributeValidationErrorText(error), statusMessage = null) }
            return null
        }
        val normalizedExtraAttributes = validation.attributes
        val data = uiState.value.appData
        val books = data.books.toMutableList()
        val entries = data.entries.toMutableList()
        val createdBookId: String?
        if (editingBookId != null) {
            val index = books.indexOfFirst { it.id == editingBookId }
            // An unknown editing id returns null without touching images or data.
            if (index == -1) return null
            val current = books[index]
            var coverName = current.coverImageName
            // A removed cover is deleted from storage at once, before the data is saved.
            if (removeCover) {
                storage.deleteImage(coverName)
                coverName = null
            }
            // A new bitmap is saved under the "cover" prefix and the previous file is deleted
            // unless it has the same name. If removeCover is also set, the old file was already
            // deleted above and coverName is null, so it is not deleted twice.
            val finalCover = if (coverBitmap != null) {
                val newName = storage.saveBitmap(coverBitmap, "cover")
                if (coverName != null && coverName != newName) storage.deleteImage(coverName)
                newName
            } else {
                coverName
            }
            books[index] = current.copy(name = trimmedName, coverImageName = finalCover, extraAttributes = normalizedExtraAttributes)
            // Each entry of the book is realigned to the new definitions: values of deleted
            // attributes drop out, order follows the definitions, and values whose ids are in
            // resetAttributeIds are removed first.
            val validValueIds = normalizedExtraAttributes.map { it.id }.toSet()
            for (entryIndex in entries.indices) {
                val entry = entries[entryIndex]
                if (entry.bookID != editingBookId) continue
                val preserved = entry.extraAttributeValues.filterNot { it.attributeID in resetAttributeIds }
                entries[entryIndex] = entry.copy(extraAttributeValues = alignExtraAttributeValues(preserved, normalizedExtraAttributes, validValueIds))
            }
            createdBookId = editingBookId
        } else {
            val coverName = coverBitmap?.let { storage.saveBitmap(it, "cover") }
            val createdAt = storage.nowIso()
            // A new book goes after the current last one: sortOrders 0..3 give 4, and an empty
            // list gives -1 + 1 = 0.
            val nextSortOrder = (books.maxOfOrNull { it.sortOrder } ?: -1) + 1
            val newBook = CompendiumBook(
                name = trimmedName,
                coverImageName = coverName,
                createdAt = createdAt,
                sortOrder = nextSortOrder,
                extraAttributes = normalizedExtraAttributes,
            )
            books += newBook
            createdBookId = newBook.id
        }
        // replaceAppData renumbers every book and entry, so any gaps in sortOrder are closed
        // before saving.
        replaceAppData(data.copy(books = books, entries = entries))
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
        return createdBookId
    }

    /**
     * The unnamed system book cannot be deleted. Any other book loses its cover file and every
     * image of its entries before the book and its entries are removed.
     */
    fun deleteBook(bookId: String) {
        val data = uiState.value.appData
        val target = data.books.firstOrNull { it.id == bookId } ?: return
        if (target.isUnnamedSystemBook) {
            _uiState.update { it.copy(errorMessage = CompendText.unnamedBookProtected(currentLanguage)) }
            return
        }
        storage.deleteImage(target.coverImageName)
        data.entries.filter { it.bookID == bookId }.forEach { entry ->
            storage.deleteImage(entry.imageName)
        }
        // Remaining books are renumbered in their stored order: deleting the middle of sortOrders
        // 0, 1, 2 leaves 0, 1.
        val nextBooks = data.books.filter { it.id != bookId }.mapIndexed { index, book ->
            book.copy(sortOrder = index)
        }
        val nextEntries = data.entries.filter { it.bookID != bookId }
        replaceAppData(data.copy(books = nextBooks, entries = nextEntries))
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
    }

    /**
     * direction is an offset in the sorted books() list, for example -1 to move up one place and
     * +1 to move down one; out-of-range targets are left to reorderBooksToTargetIndex.
     */
    fun moveBook(bookId: String, direction: Int) {
        val current = books()
        val index = current.indexOfFirst { it.id == bookId }
        if (index == -1) return
        moveBookToIndex(bookId, index + direction)
    }

    fun moveBookToIndex(bookId: String, targetIndex: Int) {
        val reordered = CompendParityRules.reorderBooksToTargetIndex(books(), bookId, targetIndex)
        // When the id order is unchanged, nothing is saved or published.
        if (reordered.map { it.id } == books().map { it.id }) return
        replaceAppData(uiState.value.appData.copy(books = reordered))
    }

    /**
     * Validates the proposed attributes, then asks the rules to compare them with the book's
     * current ordered attributes and its entries. Nothing is changed here. A null editingBookId
     * compares against an empty list with no entries, and a validation error returns null after
     * setting the error message.
     */
    fun prepareBookAttributeChange(
        editingBookId: String?,
        proposedAttributes: List<BookExtraAttributeDefinition>,
    ): BookAttributeChangePlan? {
        val validation = CompendParityRules.validateBookExtraAttributes(proposedAttributes)
        validation.error?.let { error ->
            _uiState.update { it.copy(errorMessage = attributeValidationErrorText(error), statusMessage = null) }
            return null
        }
        return CompendParityRules.prepareBookAttributeChange(
            currentAttributes = CompendParityRules.orderedBookExtraAttributes(editingBookId?.let { book(it) }?.extraAttributes.orEmpty()),
            proposedAttributes = validation.attributes,
            affectedEntries = editingBookId?.let { entries(it) }.orEmpty(),
            language = currentLanguage,
        )
    }

    /**
     * Validation runs before the image is saved, so invalid text leaves no orphaned file behind.
     * The entry is appended to its book and its values are aligned to the book's definitions,
     * which are empty for an unknown bookId, so all values are dropped in that case. Returns the
     * new id or null.
     */
    fun createEntry(
        bookId: String,
        imageBitmap: Bitmap,
        nameZh: String,
        summaryZh: String,
        nameEn: String,
        summaryEn: String,
        template: CardTemplate,
        extraAttributeValues: List<EntryExtraAttributeValue>,
    ): String? {
        val validated = validateEntryFields(nameZh, summaryZh, nameEn, summaryEn) ?: return null
        val imageName = storage.saveBitmap(imageBitmap, "entry")
        val definitions = orderedExtraAttributes(bookId)
        // For entries with sortOrder 0, 1, 2 the new one gets 3; for an empty book it gets 0.
        val nextSortOrder = (entries(bookId).maxOfOrNull { it.sortOrder } ?: -1) + 1
        val createdAt = storage.nowIso()
        val entry = CompendiumEntry(
            bookID = bookId,
            name = validated.name,
            summary = validated.summary,
            nameZh = validated.nameZh,
            summaryZh = validated.summaryZh,
            nameEn = validated.nameEn,
            summaryEn = validated.summaryEn,
            imageName = imageName,
            template = template,
            createdAt = createdAt,
            sortOrder = nextSortOrder,
            extraAttributeValues = alignExtraAttributeValues(
                extraAttributeValues,
                definitions,
                definitions.map { it.id }.toSet(),
            ),
        )
        val data = uiState.value.appData
        replaceAppData(data.copy(entries = data.entries + entry))
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
        return entry.id
    }

    /**
     * Rewrites an entry's text, template and values and can move it to targetBookId. The image is
     * kept. Values are realigned to the target book's definitions, so a move drops values for
     * attributes the target does not define. Returns false on invalid text or an unknown entry.
     */
    fun updateEntry(
        entryId: String,
        targetBookId: String,
        nameZh: String,
        summaryZh: String,
        nameEn: String,
        summaryEn: String,
        template: CardTemplate,
        extraAttributeValues: List<EntryExtraAttributeValue>,
    ): Boolean {
        val validated = validateEntryFields(nameZh, summaryZh, nameEn, summaryEn) ?: return false
        val data = uiState.value.appData
        val entries = data.entries.toMutableList()
        val index = entries.indexOfFirst { it.id == entryId }
        if (index == -1) return false
        val currentEntry = entries[index]
        val targetDefinitions = orderedExtraAttributes(targetBookId)
        // A move appends the entry after the target book's last entry, excluding the entry itself;
        // staying in the same book keeps its position.
        val nextSortOrder = if (currentEntry.bookID == targetBookId) {
            currentEntry.sortOrder
        } else {
            (entries(targetBookId).filter { it.id != entryId }.maxOfOrNull { it.sortOrder } ?: -1) + 1
        }
        entries[index] = currentEntry.copy(
            bookID = targetBookId,
            name = validated.name,
            summary = validated.summary,
            nameZh = validated.nameZh,
            summaryZh = validated.summaryZh,
            nameEn = validated.nameEn,
            summaryEn = validated.summaryEn,
            template = template,
            sortOrder = nextSortOrder,
            extraAttributeValues = alignExtraAttributeValues(
                extraAttributeValues,
                targetDefinitions,
                targetDefinitions.map { it.id }.toSet(),
            ),
        )
        // Both the source and the target book are renumbered. Moving entry 1 out of a source with
        // 0, 1, 2 into a target with 0, 1 leaves the source at 0, 1 and gives the moved entry 2.
        replaceAppData(data.copy(entries = normalizeEntryOrder(entries, currentEntry.bookID, targetBookId)))
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
        return true
    }

    /**
     * Deletes the entry's image file, then renumbers the remaining entries of its book so no gap
     * is left.
     */
    fun deleteEntry(entryId: String) {
        val data = uiState.value.appData
        val target = data.entries.firstOrNull { it.id == entryId } ?: return
        storage.deleteImage(target.imageName)
        val nextEntries = data.entries.filter { it.id != entryId }
        replaceAppData(data.copy(entries = normalizeEntryOrder(nextEntries, target.bookID)))
        _uiState.update { it.copy(errorMessage = null, statusMessage = null) }
    }

    /**
     * Converts a relative step into an absolute target index inside the entry's own book.
     */
    fun moveEntryWithinBook(entryId: String, direction: Int) {
        val target = entry(entryId) ?: return
        val current = entries(target.bookID)
        val index = current.indexOfFirst { it.id == entryId }
        if (index == -1) return
        moveEntryWithinBookToIndex(entryId, index + direction)
    }

    /**
     * Reorders only within the entry's book, then places that book's entries after all other
     * entries; replaceAppData renumbers them on save. An unknown entry or an unchanged order does
     * nothing.
     */
    fun moveEntryWithinBookToIndex(entryId: String, targetIndex: Int) {
        val target = entry(entryId) ?: return
        val current = entries(target.bookID)
        val reordered = CompendParityRules.reorderEntriesToTargetIndex(current, entryId, targetIndex)
        if (reordered.map { it.id } == current.map { it.id }) return
        val data = uiState.value.appData
        val otherEntries = data.entries.filterNot { it.bookID == target.bookID }
        replaceAppData(data.copy(entries = otherEntries + reordered))
    }

    /**
     * Runs on Dispatchers.IO and wraps every failure, including a missing session, into the
     * Result. attributeIds narrows the book's definitions: null keeps them all, and an empty set
     * requests none. The image is sent once as a JPEG data URL, then any requested attributes
     * missing from the first answer are requested again.
     */
    suspend fun generateCard(
        imageBitmap: Bitmap,
        bookId: String,
        template: CardTemplate,
        preferredName: String?,
        attributeIds: Set<String>? = null,
    ): Result<LocalizedGeneratedCard> = withContext(Dispatchers.IO) {
        runCatching {
            val session = uiState.value.session ?: error("Missing session")
            val language = currentLanguage
            val definitions = orderedExtraAttributes(bookId).let { current ->
                attributeIds?.let { selectedIds -> current.filter { it.id in selectedIds } } ?: current
            }
            val dataUrl = "data:image/jpeg;base64," +
                Base64.getEncoder().encodeToString(preparedUploadBytes(imageBitmap))
            val generatedCard = requestGeneratedCardOnce(
                session = session,
                imageDataUrl = dataUrl,
                language = language,
                template = template,
                preferredName = preferredName,
                requestedAttributes = definitions,
            )
            val completedAttributes = completedGeneratedExtraAttributes(
                session = session,
                imageDataUrl = dataUrl,
                language = language,
                template = template,
                contextName = generatedCard.name,
                contextSummary = generatedCard.summary,
                requestedAttributes = definitions,
                initialAttributes = generatedCard.extraAttributes,
            )
            generatedCard.copy(extraAttributes = completedAttributes)
        }
    }

    /**
     * Makes one generation request. The balance check prefers the live session balance, because
     * earlier requests in the same flow may have updated it, over the snapshot passed in.
     * maxTokens equals the required token count from the check.
     */
    private suspend fun requestGeneratedCardOnce(
        session: SessionSnapshot,
        imageDataUrl: String,
        language: AppLanguage,
        template: CardTemplate,
        preferredName: String?,
        requestedAttributes: List<BookExtraAttributeDefinition>,
    ): LocalizedGeneratedCard {
        val prompt = CompendiumGenerationContract.buildPrompt(
            language = language,
            template = template,
            preferredName = preferredName,
            extraAttributes = requestedAttributes,
        )
        val latestBalance = uiState.value.session?.balance ?: session.balance
        val balanceCheck = CompendParityRules.generationBalanceCheck(latestBalance, prompt)
        // Not enough balance throws before any network call, and the message gives both the
        // required amount and the current balance.
        if (!balanceCheck.canStart) {
            throw IllegalStateException(
                CompendText.insufficientBalance(
                    language = language,
                    required = balanceCheck.requiredTokens,
                    balance = latestBalance,
                ),
            )
        }
        val payload = productApi.generateCompendiumCard(
            token = session.token,
            imageDataUrl = imageDataUrl,
            prompt = prompt,
            maxTokens = balanceCheck.requiredTokens,
            taskType = QwenVisionTaskType.COMPENDIUM_CARD,
        )
        // The server-reported balance is applied before decoding, so it is kept even when the
        // decode throws.
        updateBalance(payload.balance)
        return CompendiumGenerationContract.decodeGeneratedCard(
            raw = payload.rawContent,
            language = language,
            json = storage.json(),
        )
    }

    /**
     * Same balance check, request and balance update as requestGeneratedCardOnce, but with the
     * extra-attributes prompt built from the given name and summary, and it returns only the
     * decoded attributes.
     */
    private suspend fun requestExtraAttributesOnce(
        session: SessionSnapshot,
        imageDataUrl: String,
        language: AppLanguage,
        template: CardTemplate,
        contextName: String,
        contextSummary: String,
        requestedAttributes: List<BookExtraAttributeDefinition>,
    ): List<LocalizedGeneratedExtraAttribute> {
        val prompt = CompendiumGenerationContract.buildExtraAttributesPrompt(
            language = language,
            template = template,
            name = contextName,
            summary = contextSummary,
            extraAttributes = requestedAttributes,
        )
        val latestBalance = uiState.value.session?.balance ?: session.balance
        val balanceCheck = CompendParityRules.generationBalanceCheck(latestBalance, prompt)
        if (!balanceCheck.canStart) {
            throw IllegalStateException(
                CompendText.insufficientBalance(
                    language = language,
                    required = balanceCheck.requiredTokens,
                    balance = latestBalance,
                ),
            )
        }
        val payload = productApi.generateCompendiumCard(
            token = session.token,
            imageDataUrl = imageDataUrl,
            prompt = prompt,
            maxTokens = balanceCheck.requiredTokens,
            taskType = QwenVisionTaskType.EXTRA_ATTRIBUTES,
        )
        updateBalance(payload.balance)
        return CompendiumGenerationContract.decodeGeneratedExtraAttributes(
            raw = payload.rawContent,
            language = language,
            json = storage.json(),
        )
    }

    /**
     * Makes sure every requested definition has a generated value. With nothing requested it
     * returns the input unchanged, and with nothing missing it only merges. Otherwise it refreshes
     * the balance, makes one follow-up request for the missing definitions only, merges the
     * results and throws if any definition is still missing. For requested A, B, C with initial A
     * and a follow-up returning only B, it throws naming C.
     */
    private suspend fun completedGeneratedExtraAttributes(
        session: SessionSnapshot,
        imageDataUrl: String,
        language: AppLanguage,
        template: CardTemplate,
        contextName: String,
        contextSummary: String,
        requestedAttributes: List<BookExtraAttributeDefinition>,
        initialAttributes: List<LocalizedGeneratedExtraAttribute>,
    ): List<LocalizedGeneratedExtraAttribute> {
        if (requestedAttributes.isEmpty()) return initialAttributes
        val missingDefinitions = CompendParityRules.missingGeneratedExtraAttributeDefinitions(
            requestedDefinitions = requestedAttributes,
            generatedAttributes = initialAttributes,
        )
        if (missingDefinitions.isEmpty()) {
            return CompendParityRules.mergeGeneratedExtraAttributes(
                requestedDefinitions = requestedAttributes,
                primary = initialAttributes,
            )
        }

        // The wallet is refreshed first so the follow-up's balance check sees the server balance
        // rather than a possibly stale one.
        val latestWallet = productApi.getWallet(session.token)
        updateBalance(latestWallet.balance)
        val followup = requestExtraAttributesOnce(
            session = session,
            imageDataUrl = imageDataUrl,
            language = language,
            template = template,
            contextName = contextName,
            contextSummary = contextSummary,
            requestedAttributes = missingDefinitions,
        )
        // Merged with the first answer as primary and the follow-up as secondary.
        val merged = CompendParityRules.mergeGeneratedExtraAttributes(
            requestedDefinitions = requestedAttributes,
            primary = initialAttributes,
            secondary = followup,
        )
        val stillMissing = CompendParityRules.missingGeneratedExtraAttributeDefinitions(
            requestedDefinitions = requestedAttributes,
            generatedAttributes = merged,
        )
        if (stillMissing.isNotEmpty()) {
            throw IllegalStateException(
                CompendText.incompleteExtraAttributes(
                    language = language,
                    missingNames = stillMissing.map { it.name },
                ),
            )
        }
        return merged
    }

    /**
     * Used when there is no fresh card to start from: it asks for all requested attributes, then
     * runs the completion step, so one call can make up to two attribute requests plus a wallet
     * refresh.
     */
    internal suspend fun requestCompletedExtraAttributes(
        session: SessionSnapshot,
        imageDataUrl: String,
        language: AppLanguage,
        template: CardTemplate,
        contextName: String,
        contextSummary: String,
        requestedAttributes: List<BookExtraAttributeDefinition>,
    ): List<LocalizedGeneratedExtraAttribute> {
        val firstResult = requestExtraAttributesOnce(
            session = session,
            imageDataUrl = imageDataUrl,
            language = language,
            template = template,
            contextName = contextName,
            contextSummary = contextSummary,
            requestedAttributes = requestedAttributes,
        )
        return completedGeneratedExtraAttributes(
            session = session,
            imageDataUrl = imageDataUrl,
            language = language,
            template = template,
            contextName = contextName,
            contextSummary = contextSummary,
            requestedAttributes = requestedAttributes,
            initialAttributes = firstResult,
        )
    }

    /**
     * Regenerates the entry's card in the current language and applies it. Returns null on success
     * or when the entry does not exist, and otherwise returns a localized error text. The entry is
     * looked up again after generation because data may change while the request runs; if the
     * entry was deleted meanwhile, the result is dropped silently.
     */
    suspend fun ensureEntryCurrentLanguageContent(
        entryId: String,
        attributeIds: Set<String>,
    ): String? {
        val entry = entry(entryId) ?: return null
        val language = currentLanguage
        val image = imageBitmapForEntry(entry)
            ?: return text("图片编码失败，请更换图片后重试。", "Image encoding failed. Try another image.")
        // Ids that are not defined on the entry's book are discarded, and an empty result makes
        // generateCard request no attributes.
        val definitionIds = orderedExtraAttributes(entry.bookID).filter { it.id in attributeIds }.map { it.id }.toSet()
        val generated = generateCard(
            imageBitmap = image,
            bookId = entry.bookID,
            template = entry.template,
            preferredName = null,
            attributeIds = definitionIds,
        ).getOrElse { return errorText(it) }
        val data = uiState.value.appData
        val entries = data.entries.toMutableList()
        val index = entries.indexOfFirst { it.id == entryId }
        if (index != -1) {
            entries[index] = CompendParityRules.applyCurrentLanguageGeneratedCard(
                entry = entries[index],
                definitions = orderedExtraAttributes(entries[index].bookID),
                generated = generated,
                language = language,
            )
            replaceAppData(data.copy(entries = entries))
        }
        return null
    }

    /**
     * IOException from the backup service propagates to the caller.
     */
    @Throws(IOException::class)
    fun exportBackupBytes(): ByteArray = backupService.exportBackupBytes(uiState.value.appData)

    /**
     * Exceptions from importBackupBytes are not caught here. The imported data replaces all local
     * data and passes through replaceAppData, so it is renumbered and saved like any other change.
     */
    fun importBackupBytes(bytes: ByteArray) {
        val imported = backupService.importBackupBytes(bytes)
        replaceAppData(imported)
        _uiState.update { it.copy(statusMessage = CompendText.backupRestoreSuccess(currentLanguage), errorMessage = null) }
    }

    /**
     * Persists acceptance, marks the state uninitialized so the UI waits, and reruns
     * restoreSession, which now gets past the terms check.
     */
    fun acceptLegalTerms() {
        sessionStore.writeLegalTermsAccepted(true)
        _uiState.update { it.copy(legalTermsAccepted = true, isInitialized = false, errorMessage = null) }
        restoreSession()
    }

    fun exportBatchManifestBytes(): ByteArray = backupService.exportBatchManifestBytes(uiState.value.appData)

    @Throws(IOException::class)
    fun exportBatchImages(): Map<String, ByteArray> = backupService.exportBatchImages(uiState.value.appData)

    /**
     * Besides storing the language, this renames the unnamed system book while it still carries a
     * known default name, so a name the user chose survives a language switch.
     */
    fun setLanguage(language: AppLanguage) {
        val data = uiState.value.appData
        val updatedBooks = data.books.map { book ->
            if (book.id == data.unnamedBookID && book.isUnnamedSystemBook && isKnownUnnamedBookName(book.name)) {
                book.copy(name = localizedUnnamedBookName(language))
            } else {
                book
            }
        }
        replaceAppData(
            data.copy(
                books = updatedBooks,
                settings = data.settings.copy(language = language),
            ),
        )
    }

    fun setTemplate(template: CardTemplate) {
        replaceAppData(CompendParityRules.applyDefaultTemplate(uiState.value.appData, template))
    }

    /**
     * The column count is clamped to 1..4, so 6 is stored as 4 and 0 as 1; the detail layout below
     * uses 1..8.
     */
    fun setBookshelfLayout(columns: Int) {
        val data = uiState.value.appData
        replaceAppData(data.copy(settings = data.settings.copy(bookshelfLayout = columns.coerceIn(1, 4))))
    }

    fun setBookDetailLayout(columns: Int) {
        val data = uiState.value.appData
        replaceAppData(data.copy(settings = data.settings.copy(bookDetailEntryLayout = columns.coerceIn(1, 8))))
    }

    /**
     * Maps API failures by HTTP status. For 400 and unlisted codes the server's message is used
     * when it is not blank. 401, 403 and 413 get fixed texts, and every 409 is reported as an
     * already registered email. Other throwables show their own message or a generic one.
     */
    fun errorText(error: Throwable): String = when (error) {
        is ApiException -> when (error.statusCode) {
            400 -> error.message?.takeIf { it.isNotBlank() } ?: text("请求参数有误。", "The request was invalid.")
            401 -> text("登录状态已失效，请重新登录。", "Your login has expired. Please log in again.")
            403 -> text("当前账号没有权限执行该操作。", "This account does not have permission for that action.")
            409 -> CompendText.emailAlreadyRegistered(currentLanguage)
            413 -> text("图片过大，请裁剪后重试。", "The image is too large. Crop it and try again.")
            else -> error.message?.takeIf { it.isNotBlank() } ?: text("请求失败。", "Request failed. Please try again.")
        }
        else -> error.message ?: text("发生未知错误。", "An unknown error occurred.")
    }

    /**
     * Without accepted terms it only marks the state initialized and makes no network call. With
     * accepted terms, a missing token goes straight to a guest session; otherwise the stored token
     * is checked with getSession.
     */
    private fun restoreSession() {
        viewModelScope.launch {
            if (!sessionStore.hasAcceptedLegalTerms()) {
                _uiState.update { it.copy(isInitialized = true, legalTermsAccepted = false) }
                return@launch
            } else {
                _uiState.update { it.copy(legalTermsAccepted = true) }
            }
            val token = sessionStore.readToken()
            if (token.isNullOrBlank()) {
                enterGuestSession()
                return@launch
            }
            // The busy flag covers only the token check; enterGuestSession sets and clears it on
            // its own.
            setBusy(true)
            runCatching { productApi.getSession(token) }
                .onSuccess { session ->
                    _uiState.update { it.copy(session = session, isInitialized = true, errorMessage = null) }
                }
                .onFailure { throwable ->
                    val statusCode = (throwable as? ApiException)?.statusCode
                    // The HTTP status picks the recovery.
                    when (CompendParityRules.sessionRestoreFailureAction(statusCode)) {
                        SessionRestoreFailureAction.ENTER_GUEST -> {
                            enterGuestSession()
                        }
                        SessionRestoreFailureAction.TRY_WALLET_THEN_GUEST -> {
                            restoreWalletOrEnterGuest(token)
                        }
                    }
                }
            setBusy(false)
        }
    }

    /**
     * Falls back to the wallet endpoint for the stored token. Its result becomes the session,
     * marked as a guest and carrying the same token. If that call also fails, a new guest session
     * is requested.
     */
    private suspend fun restoreWalletOrEnterGuest(token: String) {
        runCatching { productApi.getWallet(token) }
            .onSuccess { wallet ->
                _uiState.update {
                    it.copy(
                        session = wallet.copy(token = token, isGuest = true),
                        isInitialized = true,
                        errorMessage = null,
                    )
                }
            }
            .onFailure {
                enterGuestSession()
            }
    }

    /**
     * Requests a guest session for this device and stores its token. The optional status message
     * is shown only on success; on failure the session is cleared and the error is shown, and the
     * state is marked initialized in both cases.
     */
    private suspend fun enterGuestSession(statusMessage: String? = null) {
        setBusy(true)
        runCatching { productApi.guest(guestDeviceId()) }
            .onSuccess { session ->
                sessionStore.writeToken(session.token)
                _uiState.update { it.copy(session = session, isInitialized = true, errorMessage = null, statusMessage = statusMessage) }
            }
            .onFailure { throwable ->
                _uiState.update { it.copy(session = null, isInitialized = true, errorMessage = errorText(throwable)) }
            }
        setBusy(false)
    }

    /**
     * Reuses the stored installation id when it is not blank; otherwise it stores a new lowercase
     * random UUID, so later launches get the same id while the store keeps it.
     */
    private fun ensureInstallationId(): String {
        val current = sessionStore.readInstallationId()
        if (!current.isNullOrBlank()) return current
        val next = UUID.randomUUID().toString().lowercase()
        sessionStore.writeInstallationId(next)
        return next
    }

    /**
     * Prefers "android:<package>:<lowercased ANDROID_ID>"; a null, blank or rejected ANDROID_ID
     * falls back to "<package>:<installation id>". For package p and id "ABC" the result is
     * "android:p:abc".
     */
    private fun guestDeviceId(): String {
        return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != INVALID_ANDROID_ID_VALUE }
            ?.lowercase()
            ?.let { androidId -> "android:${appContext.packageName}:$androidId" }
            ?: "${appContext.packageName}:${ensureInstallationId()}"
    }

    /**
     * Writes the token before publishing the session; closing the dialog and clearing inputs is
     * left to the callers.
     */
    private fun handleAuthenticated(session: SessionSnapshot) {
        sessionStore.writeToken(session.token)
        _uiState.update { it.copy(session = session, errorMessage = null) }
    }

    /**
     * The order matters: data is normalized first, the unnamed book is restored afterwards so
     * normalization cannot drop it, and the result is saved before it is published, so storage and
     * UI hold the same value.
     */
    private fun replaceAppData(newData: AppData) {
        val normalized = normalizeBooksAndEntries(newData)
        val withUnnamedBook = ensureUnnamedBook(normalized)
        storage.saveData(withUnnamedBook)
        _uiState.update { it.copy(appData = withUnnamedBook) }
    }

    /**
     * Does nothing when any book already has unnamedBookID. Otherwise it puts a new system book
     * with that id, a localized name and sortOrder 0 at the front of the list.
     */
    private fun ensureUnnamedBook(data: AppData): AppData {
        if (data.books.any { it.id == data.unnamedBookID }) return data
        val unnamedBook = CompendiumBook(
            id = data.unnamedBookID,
            name = localizedUnnamedBookName(data.settings.language),
            createdAt = storage.nowIso(),
            isUnnamedSystemBook = true,
            sortOrder = 0,
        )
        return data.copy(books = listOf(unnamedBook) + data.books)
    }

    /**
     * Books are sorted by sortOrder then createdAt and renumbered from 0, with their attributes
     * cleaned. For sortOrders 3, 3, 7 created at t2, t1, t5 the result is t1:0, t2:1, t5:2. Only
     * entries belonging to an existing book are renumbered; entries of unknown books are kept
     * unchanged.
     */
    private fun normalizeBooksAndEntries(data: AppData): AppData {
        val books = data.books
            .sortedWith(compareBy<CompendiumBook> { it.sortOrder }.thenBy { it.createdAt })
            .mapIndexed { index, book -> book.copy(sortOrder = index, extraAttributes = normalizeBookExtraAttributes(book.extraAttributes)) }
        var nextEntries = data.entries
        // Each pass moves one book's entries to the end of the list, so the final list holds
        // orphaned entries first, then each book's entries in book order.
        books.forEach { book ->
            nextEntries = normalizeEntryOrder(nextEntries, book.id)
        }
        return data.copy(books = books, entries = nextEntries)
    }

    /**
     * Renumbers the entries of each listed book from 0 by sortOrder then createdAt and moves them
     * to the end of the list. With no ids, every book that appears in entries is processed, and
     * repeated ids are processed once.
     */
    private fun normalizeEntryOrder(
        entries: List<CompendiumEntry>,
        vararg affectedBookIds: String,
    ): List<CompendiumEntry> {
        val bookIds = if (affectedBookIds.isEmpty()) entries.map { it.bookID }.distinct() else affectedBookIds.toList().distinct()
        var nextEntries = entries
        bookIds.forEach { bookId ->
            val orderedItems = nextEntries.filter { it.bookID == bookId }
                .sortedWith(compareBy<CompendiumEntry> { it.sortOrder }.thenBy { it.createdAt })
                .mapIndexed { index, entry -> entry.copy(sortOrder = index) }
            val others = nextEntries.filterNot { it.bookID == bookId }
            nextEntries = others + orderedItems
        }
        return nextEntries
    }

    /**
     * An unknown book yields an empty list.
     */
    internal fun orderedExtraAttributes(bookId: String): List<BookExtraAttributeDefinition> {
        return CompendParityRules.orderedBookExtraAttributes(book(bookId)?.extraAttributes.orEmpty())
    }

    /**
     * Orders the definitions, trims names and drops blank ones. sortOrder is the index before
     * dropping, so [a, blank, c] becomes a:0, c:2.
     */
    private fun normalizeBookExtraAttributes(attributes: List<BookExtraAttributeDefinition>): List<BookExtraAttributeDefinition> {
        val prepared = mutableListOf<BookExtraAttributeDefinition>()
        CompendParityRules.orderedBookExtraAttributes(attributes).forEachIndexed { index, attribute ->
            val trimmedName = attribute.name.trim()
            if (trimmedName.isEmpty()) return@forEachIndexed

            prepared += attribute.copy(name = trimmedName, sortOrder = index)
        }
        return prepared
    }

    /**
     * The output follows the definition order, with at most one value per defined id that both has
     * a value and appears in validValueIds. Values for other ids are dropped, and if an id appears
     * twice in the input, associateBy keeps the last one. Each language value is trimmed, and
     * blank becomes null.
     */
    private fun alignExtraAttributeValues(
        values: List<EntryExtraAttributeValue>,
        definitions: List<BookExtraAttributeDefinition>,
        validValueIds: Set<String>,
    ): List<EntryExtraAttributeValue> {
        val lookup = values.associateBy { it.attributeID }
        val prepared = mutableListOf<EntryExtraAttributeValue>()
        definitions.forEach { definition ->
            val value = lookup[definition.id] ?: return@forEach
            if (value.attributeID !in validValueIds) return@forEach
            prepared += value.copy(
                valueZh = value.valueZh?.trim()?.ifBlank { null },
                valueEn = value.valueEn?.trim()?.ifBlank { null },
            )
        }
        return prepared
    }

    /**
     * Writes generated values into the current language's slot of each definition that got one and
     * keeps the other language's existing value. The result is then realigned to the book's full
     * current definitions. An unknown entry does nothing.
     */
    internal fun mergeGeneratedExtraAttributes(
        entryId: String,
        definitions: List<BookExtraAttributeDefinition>,
        generatedAttributes: List<LocalizedGeneratedExtraAttribute>,
        language: AppLanguage,
    ) {
        val generatedById = CompendParityRules.generatedExtraAttributeByDefinitionId(definitions, generatedAttributes)
        val data = uiState.value.appData
        val entries = data.entries.toMutableList()
        val index = entries.indexOfFirst { it.id == entryId }
        if (index == -1) return
        val currentEntry = entries[index]
        val mergedValues = currentEntry.extraAttributeValues.associateBy { it.attributeID }.toMutableMap()
        definitions.forEach { definition ->
            val generatedAttribute = generatedById[definition.id] ?: return@forEach
            val existing = mergedValues[definition.id]
            mergedValues[definition.id] = EntryExtraAttributeValue(
                attributeID = definition.id,
                valueZh = if (language == AppLanguage.ZH_HANS) generatedAttribute.value else existing?.valueZh,
                valueEn = if (language == AppLanguage.EN) generatedAttribute.value else existing?.valueEn,
            )
        }
        val definitionIds = orderedExtraAttributes(currentEntry.bookID).map { it.id }.toSet()
        entries[index] = currentEntry.copy(
            extraAttributeValues = alignExtraAttributeValues(
                values = mergedValues.values.toList(),
                definitions = orderedExtraAttributes(currentEntry.bookID),
                validValueIds = definitionIds,
            ),
        )
        replaceAppData(data.copy(entries = entries))
    }

    /**
     * Trims all four fields and requires a non-empty name and summary in the current language,
     * setting an error and returning null otherwise. For English with nameEn " Fox ", summaryEn
     * "Red" and empty Chinese fields, the result has name "Fox", summary "Red", nameZh null and
     * summaryZh null.
     */
    private fun validateEntryFields(
        nameZh: String,
        summaryZh: String,
        nameEn: String,
        summaryEn: String,
    ): LocalizedEntryFields? {
        val trimmedNameZh = nameZh.trim()
        val trimmedSummaryZh = summaryZh.trim()
        val trimmedNameEn = nameEn.trim()
        val trimmedSummaryEn = summaryEn.trim()
        val selectedName = if (currentLanguage == AppLanguage.ZH_HANS) trimmedNameZh else trimmedNameEn
        val selectedSummary = if (currentLanguage == AppLanguage.ZH_HANS) trimmedSummaryZh else trimmedSummaryEn
        if (selectedName.isEmpty() || selectedSummary.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = text("请填写当前语言的名称与说明。", "Fill in the name and description for the current language."))
            }
            return null
        }
        return LocalizedEntryFields(
            name = selectedName,
            summary = selectedSummary,
            nameZh = trimmedNameZh.ifBlank { null },
            summaryZh = trimmedSummaryZh.ifBlank { null },
            nameEn = trimmedNameEn.ifBlank { null },
            summaryEn = trimmedSummaryEn.ifBlank { null },
        )
    }

    // Steps down size and JPEG quality until the upload fits; falls back to the smallest result.
    internal fun preparedUploadBytes(bitmap: Bitmap): ByteArray {
        val maxSide = 1600
        val quality = 82
        val maxTransportBytes = 650_000
        val maxSides = intArrayOf(maxSide, 1280, 1024, 896, 768)
        val qualities = intArrayOf(quality, 72, 62, 52, 45)
        // The full-size image at quality 82 is tried first and returned if it fits within 650,000
        // bytes.
        var smallest = bitmapToJpeg(bitmap, quality)
        if (smallest.size <= maxTransportBytes) return smallest
        // For each side limit all five qualities are tried before the image is shrunk further, so
        // there are at most 25 more compressions after the first one.
        for (side in maxSides) {
            val resized = resizeBitmap(bitmap, side)
            for (q in qualities) {
                val candidate = bitmapToJpeg(resized, q)
                if (candidate.size < smallest.size) smallest = candidate
                if (candidate.size <= maxTransportBytes) return candidate
            }
        }
        return smallest
    }

    private fun bitmapToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // The Boolean result of compress is not checked; the bytes in the stream are returned as
        // they are.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * Never enlarges an image and keeps its aspect ratio, with each side at least 1 pixel. For
     * 4000x3000 and a limit of 1600 the scale is 0.4, giving 1600x1200.
     */
    private fun resizeBitmap(bitmap: Bitmap, maxLongSide: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val longSide = max(width, height)
        if (longSide <= maxLongSide) return bitmap
        val scale = maxLongSide.toFloat() / longSide.toFloat()
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    private fun updateBalance(balance: Long) {
        // Does nothing when there is no session.
        _uiState.update { it.copy(session = it.session?.copy(balance = balance)) }
    }

    private fun handleFailure(throwable: Throwable) {
        _uiState.update { it.copy(errorMessage = errorText(throwable)) }
    }

    private fun setBusy(value: Boolean) {
        _uiState.update { it.copy(isBusy = value) }
    }

    private fun attributeValidationErrorText(error: BookExtraAttributeValidationError): String {
        return when (error) {
            BookExtraAttributeValidationError.BLANK_NAME -> {
                CompendText.bookExtraAttributeValidationEmpty(currentLanguage)
            }
            BookExtraAttributeValidationError.DUPLICATE_NAME -> {
                CompendText.bookExtraAttributeValidationDuplicate(currentLanguage)
            }
        }
    }

    /**
     * Picks one of the two texts for the current language through CompendText.of.
     */
    internal fun text(zhHans: String, en: String): String = CompendText.of(currentLanguage, zhHans, en)

    private fun localizedUnnamedBookName(language: AppLanguage): String {
        return CompendParityRules.localizedUnnamedBookName(language)
    }

    private fun isKnownUnnamedBookName(value: String): Boolean {
        return CompendParityRules.isKnownUnnamedBookName(value)
    }

    companion object {
        /**
         * Uses the application context so the view model never holds an activity. Every create
         * call builds new dependencies, with one StorageRepository shared by the view model and
         * its backup service, and the requested modelClass is not checked.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            val appContext = context.applicationContext
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val storage = StorageRepository(appContext)
                    return MainViewModel(
                        appContext = appContext,
                        productApi = ServerApi(ProductRegistry.compend.apiBaseUrl),
                        sessionStore = SessionStore(appContext),
                        storage = storage,
                        backupService = BackupService(storage),
                    ) as T
                }
            }
        }
    }
}
