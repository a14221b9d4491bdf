package cn.fenririx.compend

import kotlin.jvm.functions.Function0

/**
 * A shared do-nothing callback for slots that require a handler.
 */
internal object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
