/*
 * Six cropper control positions, three at the top and three at the bottom.
 */
package cn.fenririx.compend

internal enum class ImageCropperControlSlot { TOP_CANCEL, TOP_TITLE, TOP_DONE, BOTTOM_ROTATE_LEFT, BOTTOM_ROTATE_RIGHT, BOTTOM_HINT }
