/*
 * Lists three choices, CAMERA, PHOTO_LIBRARY and CANCEL, with no extra data.
 */
package cn.fenririx.compend

internal enum class CaptureSourceAction {
    CAMERA,
    PHOTO_LIBRARY,
    CANCEL
}
