/*
 * Names the three cover image choices: photo library, camera, or removal.
 */
package cn.fenririx.compend

internal enum class CoverImageAction {
    PHOTO_LIBRARY,
    CAMERA,
    REMOVE,
}
