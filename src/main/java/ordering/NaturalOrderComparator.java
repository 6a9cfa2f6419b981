/*
 * Orders Comparable values ascending by their own compareTo; a null argument throws before
 * comparing.
 */
package ordering;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class NaturalOrderComparator implements Comparator<Comparable<? super Object>> {
    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    @Override // java.util.Comparator
    public final int compare(Comparable<? super Object> a, Comparable<? super Object> b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override // java.util.Comparator
    public final Comparator reversed() {
        // Returns the shared reverse singleton, so reversing twice gives back INSTANCE.
        return ReverseOrderComparator.INSTANCE;
    }
}
