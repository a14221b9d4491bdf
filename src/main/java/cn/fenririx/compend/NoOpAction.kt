/*
 * A zero-argument callback that does nothing, shared as one singleton instance.
 */
package cn.fenririx.compend

internal object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
