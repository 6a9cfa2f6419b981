/*
 * Yields every descendant of a ViewGroup depth-first, each child in index order, then that child's
 * own subtree.
 */
package app.viewtree

import android.view.View
import android.view.ViewGroup
import kotlin.sequences.SequenceScope

internal suspend fun SequenceScope<View>.walkChildren(group: ViewGroup) {
    for (index in 0 until group.childCount) {
        val child = group.getChildAt(index)
        yield(child)
        if (child is ViewGroup) {
            yieldAll(sequence<View> { walkChildren(child) })
        }
    }
}
