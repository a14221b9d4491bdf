/*
 * Four feedback cue kinds: tap, confirm, navigation and destructive.
 */
package cn.fenririx.compend

enum class GameFeedbackCue {
    TAP,
    CONFIRM,
    NAVIGATION,
    DESTRUCTIVE,
}
