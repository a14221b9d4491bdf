package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.CardTemplate
import kotlin.math.roundToInt

/**
 * One entry's card, attribute panel and navigation. Previous and next replace the shown entry in
 * place; edit shows the entry editor in place of this screen.
 */
@Composable
fun EntryDetailScreen(
    viewModel: MainViewModel,
    entryId: String,
    onBack: () -> Unit,
    onShowInBook: (String) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val language = uiState.appData.settings.language
    val theme = LocalCompendTheme.current
    val currentEntryId = remember { mutableStateOf(entryId) }
    val editing = remember { mutableStateOf(false) }
    val generating = remember { mutableStateOf(false) }
    val detailScrollState = rememberScrollState()
    val edgeDragOffsetY = remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    val playFeedback = rememberGameFeedback()
    val entry = viewModel.entry(currentEntryId.value)
    if (entry == null) {
        // The entry was deleted (for example from its editor), so there is nothing left to show.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    if (editing.value) {
        EntryEditorScreen(viewModel, entry.id, null, null, onBack = { editing.value = false }, onSaved = { editing.value = false })
        return
    }
    BackHandler(onBack = onBack)
    val definitions = viewModel.orderedExtraAttributes(entry.bookID)
    val navigation = CompendParityRules.entryDetailNavigation(viewModel.entries(entry.bookID), entry.id)
    LaunchedEffect(entry.id) { detailScrollState.scrollTo(0) }
    LaunchedEffect(entry.id, language) {
        val missing = CompendParityRules.missingCurrentLanguageAttributeIds(entry, definitions, language)
        if (!CompendParityRules.hasCurrentLanguageContent(entry, language) || missing.isNotEmpty()) {
            generating.value = true
            viewModel.ensureEntryCurrentLanguageContent(entry.id, missing.toSet())?.let(viewModel::pushStatus)
            generating.value = false
        }
    }
    val atTop = detailScrollState.value <= 0
    val atBottom = detailScrollState.value >= detailScrollState.maxValue
    val hint = CompendParityRules.entryDetailEdgeNavigationHint(
        dragOffsetY = edgeDragOffsetY.value, isAtTop = atTop, isAtBottom = atBottom,
        hasPreviousEntry = navigation.previousEntryId != null, hasNextEntry = navigation.nextEntryId != null,
    )
    val armed = CompendParityRules.entryDetailEdgeNavigationAction(
        dragOffsetY = edgeDragOffsetY.value, isAtTop = atTop, isAtBottom = atBottom,
        hasPreviousEntry = navigation.previousEntryId != null, hasNextEntry = navigation.nextEntryId != null,
    ) != null
    val card = compendCardThemeFor(entry.template)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CompendParityRules.entryDetailTopBarItems(navigation.indexText != null).forEach { item ->
                when (item) {
                    EntryDetailTopBarItem.BACK -> ThemedTopBarIconButton(CompendText.commonBack(language), onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                    }
                    EntryDetailTopBarItem.INDEX -> Text(navigation.indexText.orEmpty(), color = theme.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp))
                    EntryDetailTopBarItem.EDIT -> {
                        Spacer(Modifier.weight(1f))
                        ThemedTopBarTextButton(CompendText.commonEdit(language), onClick = { editing.value = true })
                    }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.fillMaxSize()
                    .pointerInput(navigation) {
                        awaitEachGesture { entryDetailEdgeDrag(detailScrollState, navigation, density, edgeDragOffsetY, playFeedback, currentEntryId) }
                    }
                    .offset(y = entryDetailEdgeDragContentOffset(edgeDragOffsetY.value.roundToInt()).dp)
                    .verticalScroll(detailScrollState),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                EntryCardFrame(entry.template) {
                    EntryCardImage(remember(entry.imageName) { viewModel.imageBitmapForEntry(entry) }, entry.template)
                    Text(entry.localizedName(language), color = card.accentColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(entry.localizedSummary(language), color = card.summaryColor, fontSize = 15.sp)
                }
                if (generating.value) Text(CompendGameUiSpec.generationLoadingText(language), color = theme.textMuted, fontSize = 13.sp)
                val visibleIds = CompendParityRules.visibleEntryDetailAttributeIds(entry, definitions, language)
                if (visibleIds.isNotEmpty()) {
                    ThemedPanel {
                        ThemedSectionTitle(CompendText.entryDetailAttributePanelTitle(language))
                        definitions.filter { it.id in visibleIds }.forEach { definition ->
                            Text(definition.name, color = theme.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(entry.extraAttributeValues.firstOrNull { it.attributeID == definition.id }?.localizedValue(language).orEmpty(), fontSize = 15.sp)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ThemedTopBarTextButton(CompendText.previousEntry(language), enabled = navigation.previousEntryId != null, modifier = Modifier.weight(1f)) {
                        performEdgeNavigation(navigation, {}, currentEntryId, EntryDetailEdgeNavigationAction.PREVIOUS)
                    }
                    ThemedTopBarTextButton(CompendText.nextEntry(language), enabled = navigation.nextEntryId != null, modifier = Modifier.weight(1f)) {
                        performEdgeNavigation(navigation, {}, currentEntryId, EntryDetailEdgeNavigationAction.NEXT)
                    }
                }
                val book = viewModel.book(entry.bookID)
                ThemedActionRow(CompendText.of(language, "在图鉴书中查看", "Show in Book"), subtitle = book?.let(viewModel::localizedBookName)) { onShowInBook(entry.bookID) }
            }
            hint?.let { action ->
                val previous = action == EntryDetailEdgeNavigationAction.PREVIOUS
                EdgeHint(
                    if (previous) CompendText.previousEntry(language) else CompendText.nextEntry(language),
                    armed,
                    Modifier.align(if (previous) Alignment.TopCenter else Alignment.BottomCenter),
                )
            }
        }
    }
}

/**
 * Moves to the neighbour the action names, if there is one; a null action does nothing.
 */
internal fun performEdgeNavigation(
    navigation: EntryDetailNavigation,
    playFeedback: (GameFeedbackCue) -> Unit,
    currentEntryId: MutableState<String>,
    action: EntryDetailEdgeNavigationAction?,
) {
    val target = when (action) {
        EntryDetailEdgeNavigationAction.PREVIOUS -> navigation.previousEntryId
        EntryDetailEdgeNavigationAction.NEXT -> navigation.nextEntryId
        null -> null
    } ?: return
    playFeedback(GameFeedbackCue.NAVIGATION)
    currentEntryId.value = target
}

@Composable
private fun EdgeHint(text: String, armed: Boolean, modifier: Modifier) {
    val theme = LocalCompendTheme.current
    Text(
        text,
        color = if (armed) theme.textPrimary else theme.textMuted,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.padding(8.dp).graphicsLayer(edgeHintGraphicsLayer(armed))
            .background(theme.modalFill, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/**
 * The card frame in the template's card colours.
 */
@Composable
internal fun EntryCardFrame(template: CardTemplate, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val card = compendCardThemeFor(template)
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.fillMaxWidth().background(card.cardBrush, shape).border(1.5.dp, card.borderColor, shape).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * The entry image, or an error panel when there is none (CompendParityRules.entryImagePresentation).
 */
@Composable
internal fun EntryCardImage(bitmap: Bitmap?, template: CardTemplate) {
    val card = compendCardThemeFor(template)
    val modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp))
    when (CompendParityRules.entryImagePresentation(bitmap != null)) {
        EntryImagePresentation.CARD -> Image(bitmap!!.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
        EntryImagePresentation.ERROR_PANEL -> Box(modifier.background(Color.Black.copy(alpha = card.textureOpacity)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.BrokenImage, contentDescription = null, tint = card.accentColor)
        }
    }
}
