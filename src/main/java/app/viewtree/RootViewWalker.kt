/*
 * Yields a view and then, if it is a ViewGroup, all its descendants.
 */
package app.viewtree

import android.view.View
import android.view.ViewGroup
import kotlin.sequences.SequenceScope

internal suspend fun SequenceScope<View>.walkRoot(root: View) {
    yield(root)
    if (root is ViewGroup) {
        yieldAll(sequence<View> { walkChildren(root) })
    }
}
