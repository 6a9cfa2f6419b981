/*
 * Holds a set of pins plus an optional b_2, and compares and hashes them by value. DEFAULT is
 * built from the list kept in an f_2 builder made with argument 8. check requires a non-null
 * hostname and returns at once when the pin set is empty.
 */
package okhttp3;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import a0.h_2;

import a3.f_2;

import kotlin.jvm.internal.Intrinsics;

import h2.b_2;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

public final class CertificatePinner {
    public static final CertificatePinner DEFAULT;
    public final Set pins;
    public final b_2 b;

    static {
        f_2 builder = new f_2(8);
        DEFAULT = new CertificatePinner(CollectionsKt.toSet((List) builder.b), null);
    }

    public CertificatePinner(Set set, b_2 b) {
        Intrinsics.checkNotNullParameter(set, "pins");
        this.pins = set;
        this.b = b;
    }

    public final void check(String hostname, Function0 certificatesProvider) {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        Iterator it = this.pins.iterator();
        if (it.hasNext()) {
            h_2.A(it.next());
            throw null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CertificatePinner)) {
            return false;
        }
        CertificatePinner certificatePinner = (CertificatePinner) obj;
        // Two pinners are equal only when both the pin sets and the b_2 values are equal.
        if (!Intrinsics.areEqual(certificatePinner.pins, this.pins) || !Intrinsics.areEqual(certificatePinner.b, this.b)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int otherHash;
        // For example, an empty pin set (hash 0) with a null b gives (0 + 1517) * 41 + 0 = 62197.
        int hashCode = (this.pins.hashCode() + 1517) * 41;
        b_2 b = this.b;
        if (b != null) {
            otherHash = b.hashCode();
        } else {
            otherHash = 0;
        }
        return hashCode + otherHash;
    }
}
