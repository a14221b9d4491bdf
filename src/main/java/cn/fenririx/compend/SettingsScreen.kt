/*
 * Builds the settings screen from the view model's UI state. The top rows each open a choice
 * popup, then comes one themed panel per catalog section, with backup export, import and batch
 * export wired to system document pickers. Local state tracks the open picker, a backup file
 * waiting for restore confirmation and an open About legal document; while that document is set,
 * the function draws only it and returns early. Choices call view model setters, and file work
 * runs on the IO dispatcher in the screen's coroutine scope, reporting status or errors back
 * through the view model.
 */
package cn.fenririx.compend

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.CardTemplate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The top rows open their pickers; the sections follow the catalog. A legal document picked under
 * About replaces the list until its back button (or the system back) closes it.
 */
@Composable
internal fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen whenever the view model emits a new UI state, so
    // settings and language are read again each time.
    val uiState = viewModel.uiState.collectAsState()
    val settings = uiState.value.appData.settings
    val language = settings.language
    val theme = LocalCompendTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var picker by remember { mutableStateOf<SettingsPicker?>(null) }
    var pendingRestoreUri by remember { mutableStateOf<Uri?>(null) }
    // Handed to AboutModulesContent so a legal entry can set it; the branch below draws the
    // document whenever it is non-null.
    val activeLegalModule = remember { mutableStateOf<SettingsModuleSpec?>(null) }

    // A null uri means the save picker was dismissed, and nothing is written.
    val exportBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            // exportBackupBytes is evaluated inside the IO block, so building the bytes also stays
            // off the main thread. Cancellation is rethrown so that leaving the screen cancels the
            // work instead of reporting it as an error.
            runCatching { withContext(Dispatchers.IO) { exportBackupDocument(context, uri, viewModel.exportBackupBytes()) } }
                .onSuccess { viewModel.pushStatus(CompendText.backupExportSuccess(language)) }
                .onFailure { if (it is CancellationException) throw it else viewModel.pushError(it) }
        }
    }
    // The picked file is only read once the restore is confirmed.
    val importBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> pendingRestoreUri = uri }
    // Batch export receives a whole folder tree and not a single file; a dismissed picker gives
    // null and does nothing.
    val batchExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch { batchExportTask(context, uri, viewModel, language) }
    }

    val legalModule = activeLegalModule.value
    if (legalModule != null) {
        // One lambda serves both the top bar button and system back, so both close the document
        // the same way.
        val closeDocument = { activeLegalModule.value = null }
        BackHandler(onBack = closeDocument)
        Column(Modifier.fillMaxSize()) {
            SettingsTopBar(LegalDocumentContent.title(legalModule.id, language), CompendText.commonClose(language), closeDocument)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                ThemedPanel { LegalDocumentBodyText(theme, LegalDocumentContent.body(legalModule.id, language))() }
            }
        }
        // The launchers and local state are all set up above this return, so picker and pending
        // restore values stay remembered while the document is shown.
        return
    }

    // Each top row: its module, the picker it opens and the current value it shows.
    val topRows = SettingsModuleCatalog.topRows(language).map { module ->
        when (module.id) {
            // Any id not matched by the branches above falls to the book-detail layout picker, so
            // each new top-row module needs its own branch here.
            SettingsModuleId.DEFAULT_TEMPLATE -> Triple(module, SettingsPicker.TEMPLATE, settings.defaultTemplate.displayName(language))
            SettingsModuleId.LANGUAGE -> Triple(module, SettingsPicker.LANGUAGE, CompendGameUiSpec.languageLabel(language, language))
            SettingsModuleId.BOOKSHELF_LAYOUT -> Triple(module, SettingsPicker.BOOKSHELF_LAYOUT, CompendGameUiSpec.bookshelfLayoutLabel(settings.bookshelfLayout, language))
            else -> Triple(module, SettingsPicker.BOOK_DETAIL_LAYOUT, CompendGameUiSpec.bookDetailLayoutLabel(settings.bookDetailEntryLayout, language))
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            SettingsTopBar(CompendText.settingsTitle(language), CompendText.commonClose(language), onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ThemedPanel {
                    // A row click only records its picker; the popup further down appears on the
                    // next composition.
                    topRows.forEach { (module, rowPicker, value) -> ThemedActionRow(module.title, value) { picker = rowPicker } }
                }
                SettingsModuleCatalog.sections(language).forEach { section ->
                    ThemedSectionTitle(section.title)
                    ThemedPanel {
                        when (section.id) {
                            SettingsSectionId.ACCOUNT -> accountSettingsPanel(language, uiState, viewModel)
                            SettingsSectionId.BACKUP -> backupSettingsPanel(language, exportBackupLauncher, importBackupLauncher, batchExportLauncher)
                            // AboutModulesContent returns content that is invoked with the panel's
                            // scope passed as this.
                            SettingsSectionId.ABOUT -> AboutModulesContent(language, theme, context, activeLegalModule, viewModel)(this)
                        }
                    }
                }
            }
        }

        // Options are rebuilt for the open picker. Each choice calls its setter and then clears
        // picker, which closes the popup.
        picker?.let { open ->
            val options: List<Pair<String, () -> Unit>> = when (open) {
                SettingsPicker.TEMPLATE -> CardTemplate.entries.map { it.displayName(language) to { viewModel.setTemplate(it) } }
                SettingsPicker.LANGUAGE -> AppLanguage.entries.map { CompendGameUiSpec.languageLabel(it, language) to { viewModel.setLanguage(it) } }
                // Layout options come as key and label pairs, and the key is converted with toInt
                // for the setter.
                SettingsPicker.BOOKSHELF_LAYOUT -> CompendGameUiSpec.bookshelfLayoutOptions(language).map { (key, label) -> label to { viewModel.setBookshelfLayout(key.toInt()) } }
                SettingsPicker.BOOK_DETAIL_LAYOUT -> CompendGameUiSpec.bookDetailLayoutOptions(language).map { (key, label) -> label to { viewModel.setBookDetailLayout(key.toInt()) } }
            }
            // picker is only ever set from a row click, so a matching row exists as long as the
            // catalog still lists that module.
            ThemedPopup(
                title = topRows.first { it.second == open }.first.title,
                actions = options.map { (label, choose) -> ThemedPopupActionItem(label) { choose(); picker = null } } +
                    ThemedPopupActionItem(CompendText.commonCancel(language), ThemedPopupActionRole.CANCEL) { picker = null },
            )
        }

        pendingRestoreUri?.let { uri ->
            ThemedPopup(
                title = CompendText.restoreBackupTitle(language),
                message = CompendText.restoreBackupMessage(language),
                actions = listOf(
                    ThemedPopupActionItem(CompendText.restoreBackupAction(language), ThemedPopupActionRole.DESTRUCTIVE) {
                        // Cleared before launching, so the confirm popup closes at once while the
                        // read runs.
                        pendingRestoreUri = null
                        scope.launch {
                            // A file that cannot be read or parsed shows its error; the data stays as it was.
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    // requireNotNull turns a null stream from the resolver into an
                                    // exception, which onFailure then reports like any other read
                                    // error; use closes the stream after all bytes are read.
                                    viewModel.importBackupBytes(requireNotNull(context.contentResolver.openInputStream(uri)).use { it.readBytes() })
                                }
                            }.onFailure { if (it is CancellationException) throw it else viewModel.pushError(it) }
                        }
                    },
                    ThemedPopupActionItem(CompendText.commonCancel(language), ThemedPopupActionRole.CANCEL) { pendingRestoreUri = null },
                ),
            )
        }
    }
}

/**
 * A read-only row in the look of ThemedActionRow: the title on the left, the value on the right.
 */
@Composable
internal fun SettingsInfoRow(title: String, value: String) {
    val theme = LocalCompendTheme.current
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().background(theme.inputFill.copy(alpha = 0.85f), shape)
            .border(1.dp, theme.inputStroke.copy(alpha = 0.85f), shape).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, which pushes the value to the right edge.
        Text(title, Modifier.weight(1f), color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = theme.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Back button then title in one row. The icon has no content description of its own; backLabel is
 * handed to ThemedTopBarIconButton instead, and a long title is cut to one line with an ellipsis.
 */
@Composable
private fun SettingsTopBar(title: String, backLabel: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ThemedTopBarIconButton(backLabel, feedbackCue = GameFeedbackCue.NAVIGATION, onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
        }
        Text(title, color = LocalCompendTheme.current.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
