package net.ixbera.platform

import kotlin.jvm.internal.Ref

/**
 * Runs [block] only for the first terminal callback of a call; [completed] is shared by all of them.
 */
internal fun completeOnce(completed: Ref.BooleanRef, block: () -> Unit) {
    if (completed.element) return
    completed.element = true
    block()
}
