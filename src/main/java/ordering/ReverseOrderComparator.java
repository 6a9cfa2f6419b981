package ordering;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class ReverseOrderComparator implements Comparator<Comparable<? super Object>> {
    public static final ReverseOrderComparator INSTANCE = new ReverseOrderComparator();

    @Override // java.util.Comparator
    public final int compare(Comparable<? super Object> comparable, Comparable<? super Object> comparable2) {
        Comparable<? super Object> comparable3 = comparable;
        Comparable<? super Object> comparable4 = comparable2;
        Intrinsics.checkNotNullParameter(comparable3, "a");
        Intrinsics.checkNotNullParameter(comparable4, "b");
        // Swaps the arguments instead of negating the result, because negating an
        // Integer.MIN_VALUE from compareTo would overflow and stay negative.
        return comparable4.compareTo(comparable3);
    }

    @Override // java.util.Comparator
    public final Comparator reversed() {
        // Reversing back yields the natural singleton.
        return NaturalOrderComparator.INSTANCE;
    }
}
