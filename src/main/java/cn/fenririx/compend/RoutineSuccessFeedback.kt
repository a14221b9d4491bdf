/*
 * Success feedback modes; only a silent mode is defined.
 */
package cn.fenririx.compend

enum class RoutineSuccessFeedback {
    SILENT
}
