/*
 * Exercises the capture flow: choosing a source, feeding a gallery or camera image through
 * Robolectric shadows, cropping, generating text through the stub server and saving the entry into
 * a book. Test images are built pixel by pixel, so the colour found at a known column after
 * cropping and rotating proves the transform; nearest reduces a pixel to red or blue for that
 * comparison. Native graphics mode gives real bitmaps and drawing, and init declares a camera so
 * the camera source is offered. Balances read from TestServer.server and from the session show
 * whether a generation was charged or refused.
 */
package cn.fenririx.compend

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class CaptureTest {
    init {
        TestServer.server
        // Declaring FEATURE_CAMERA_ANY makes the camera source appear next to the photo library.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val en = AppLanguage.EN

    @Test
    fun galleryImageIsCroppedAndRotatedIntoEditorOfItsBook() {
        rule.agreeAndOpenShelf()
        val bookId = rule.runOnIdle { rule.viewModel.saveBook(null, "Birds", null, false, emptyList()) }!!
        rule.clickText("Birds")
        rule.clickText(CompendText.captureButton(en))
        listOf(CompendText.captureCamera(en), CompendText.capturePhotoLibrary(en)).forEach { rule.node(it) }
        rule.clickText(CompendText.commonCancel(en))
        // Cancel closes the source picker: its prompt is no longer in the tree.
        assertTrue(rule.onAllNodes(hasText(CompendText.capturePickSource(en))).fetchSemanticsNodes().isEmpty())
        // 40x30: top half red, bottom half blue; turned right, the left half is blue.
        openCropperFromGallery(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { for (y in 0 until 30) for (x in 0 until 40) setPixel(x, y, if (y < 15) Color.RED else Color.BLUE) })
        rule.clickText(CompendText.cropRotateRight(en))
        // A drag pans within the frame; the crop stays square.
        rule.onRoot().performTouchInput { swipe(center, center + Offset(0f, 400f)) }
        rule.clickText(CompendText.commonDone(en))
        // The editor is reached once a generated name containing " object" is shown.
        rule.node(" object", substring = true)
        // Capture began inside Birds, so the book is locked and the primary action saves there
        // without asking for a book.
        rule.clickText(CompendText.entryComposerPrimaryActionTitle(en, isBookLocked = true))
        rule.await { rule.viewModel.entries(bookId).isNotEmpty() }
        val image = rule.viewModel.imageBitmapForEntry(rule.viewModel.entries(bookId).single())!!
        // The crop is square whatever the source shape.
        assertEquals(image.width, image.height)
        // Sampling 2 px in from each edge at mid height: blue on the left and red on the right
        // confirm the right turn of the red-over-blue image.
        assertEquals(Color.BLUE, nearest(image.getPixel(2, image.height / 2)))
        assertEquals(Color.RED, nearest(image.getPixel(image.width - 3, image.height / 2)))
    }

    @Test
    fun cropperShowsWideImageAtTheScaleItCropsAt() {
        rule.agreeAndOpenShelf()
        // 160x40 fitted to the 344 px frame is 1376 px wide: screen x 40 shows column 61 (blue), squeezed into 400 px it would be 16 (red).
        openCropperFromGallery(Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888).apply { for (x in 0 until 160) for (y in 0 until 40) setPixel(x, y, if (x < 40) Color.RED else Color.BLUE) })
        val view = rule.activity.window.decorView
        // The decor view is drawn into a bitmap on the idle UI thread to read exactly what the
        // cropper displays.
        val screen = rule.runOnIdle { Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) } }
        assertEquals(Color.BLUE, nearest(screen.getPixel(40, view.height / 2)))
        rule.clickText(CompendText.commonCancel(en))
        rule.node(CompendText.captureButton(en))
        // Cancelling the cropper returns to the shelf with no entry saved.
        assertTrue(rule.viewModel.uiState.value.appData.entries.isEmpty())
    }

    @Test
    fun cameraPhotoIsGeneratedInEnglishChargedAndAddedToChosenBook() {
        rule.agreeAndOpenShelf()
        // The Habitat attribute gives the generation an extra value to fill.
        val bookId = rule.runOnIdle { rule.viewModel.saveBook(null, "Plants", null, false, listOf(BookExtraAttributeDefinition(name = "Habitat"))) }!!
        // The session token identifies this user when the stub's balance is queried.
        val token = rule.viewModel.uiState.value.session!!.token
        // With the permission already granted, the camera is launched at once, without a
        // permission prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.clickText(CompendText.captureButton(en))
        rule.clickText(CompendText.captureCamera(en))
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // The started intent is answered with a bitmap in the "data" extra, the form in which a
        // camera returns a thumbnail.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", solid(Color.GREEN)))
        rule.clickText(CompendText.commonDone(en))
        rule.node("Green object").performTextReplacement("Fern")
        val firstBalance = server.balanceOf(token)!!
        // The first generation has already been charged below the starting 20,000.
        assertTrue(firstBalance < 20_000)
        rule.clickText(CompendText.entryRegenerate(en))
        // Regenerating keeps the typed name "Fern", and the new summary begins with it.
        rule.node("Fern, seen in", substring = true)
        rule.node(CardTemplate.STARDEW.displayName(en)).performScrollTo().performClick()
        // The capture did not start inside a book, so saving asks for a book and Plants is chosen.
        rule.clickText(CompendText.entryComposerPrimaryActionTitle(en, isBookLocked = false))
        rule.clickText("Plants")
        rule.await { rule.viewModel.entries(bookId).isNotEmpty() }
        val entry = rule.viewModel.entries(bookId).single()
        // Only English was generated, so the Chinese name stays empty.
        assertEquals("Fern" to "", entry.nameEn to entry.nameZh.orEmpty())
        assertEquals(CardTemplate.STARDEW, entry.template)
        assertTrue(entry.extraAttributeValues.single().valueEn!!.startsWith("Habitat of Fern"))
        assertTrue(server.balanceOf(token)!! < firstBalance)
        // The session balance shown by the app matches the server after the second charge.
        assertEquals(server.balanceOf(token), rule.viewModel.uiState.value.session!!.balance)
    }

    @Test
    fun failedGenerationLeavesEditableFallbackAndShortBalanceIsRefusedBeforeAnyCharge() {
        rule.agreeAndOpenShelf()
        val token = rule.viewModel.uiState.value.session!!.token
        // Only the server learns of the low balance; the app's session still holds its old value.
        server.setBalance(10, token)
        openCropperFromGallery(solid(Color.GRAY))
        rule.clickText(CompendText.commonDone(en))
        // The app still believes in 20000, so the server refuses and its message shows.
        rule.node("have 10).", substring = true)
        // Failed generation still leaves a fallback card with a placeholder name and uncertain
        // text that can be edited.
        rule.node("Unidentified Specimen")
        rule.node("Identification is uncertain", substring = true)
        dismissMessage()
        // Resuming refreshes the session, and the balance of 10 reaches the app.
        rule.runOnIdle { rule.viewModel.onAppResumed() }
        rule.await { rule.viewModel.uiState.value.session!!.balance == 10L }
        // Now the app knows the balance is short: it refuses itself, though the server would accept.
        server.setBalance(20_000, token)
        rule.clickText(CompendText.entryRegenerate(en))
        rule.node("have 10).", substring = true)
        dismissMessage()
        // The refusal happened in the app, so the server balance was never charged.
        assertEquals(20_000L, server.balanceOf(token))
        rule.node("Unidentified Specimen").performTextReplacement("Pebble")
        rule.clickText(CompendText.entryComposerPrimaryActionTitle(en, isBookLocked = false))
        // Nothing locked a book, so the unnamed book is chosen by its localized name.
        val unnamed = rule.viewModel.uiState.value.appData.unnamedBookID
        rule.clickText(rule.viewModel.localizedBookName(rule.viewModel.book(unnamed)!!))
        rule.await { rule.viewModel.entries(unnamed).isNotEmpty() }
        assertEquals("Pebble", rule.viewModel.entries(unnamed).single().nameEn)
    }

    private val server get() = TestServer.server

    private fun solid(color: Int) = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun openCropperFromGallery(bitmap: Bitmap) {
        rule.clickText(CompendText.captureButton(en))
        rule.clickText(CompendText.capturePhotoLibrary(en))
        // A fake content URI is backed by the JPEG bytes at quality 95, so the app reads the
        // bitmap through the content resolver as it would from a gallery.
        val uri = Uri.parse("content://test.media/pic.jpg")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()))
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // The pick intent the app started is answered with that URI.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The cropper is open once its title is shown.
        rule.node(CompendText.entryCropTitle(en))
    }

    private fun dismissMessage() {
        // Done can label more than one node; the first clickable one dismisses the message.
        rule.onAllNodes(hasText(CompendText.commonDone(en)) and hasClickAction())[0].performClick()
        rule.waitForIdle()
    }

    /**
     * JPEG compression and scaling blur exact colours, so a pixel counts as blue when its blue
     * channel exceeds its red, and as red otherwise.
     */
    private fun nearest(pixel: Int) = if (Color.blue(pixel) > Color.red(pixel)) Color.BLUE else Color.RED
}
