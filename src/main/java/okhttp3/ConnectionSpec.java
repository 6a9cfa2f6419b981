/*
 * Describes how a connection may be made: either cleartext, or TLS limited to named cipher suites
 * and protocol versions. Names are kept as Java string arrays, and a null array means no limit, so
 * the socket's enabled set is used. The static block builds specs from ConnectionSpecBuilder and
 * keeps MODERN_TLS and CLEARTEXT. isCompatible tests a spec against an SSLSocket's enabled
 * protocols and suites. The list accessors turn the stored names back into CipherSuite and
 * TlsVersion values.
 */
package okhttp3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import okhttp3.internal.Util;

public final class ConnectionSpec {
    public static final ConnectionSpec MODERN_TLS;
    public static final ConnectionSpec CLEARTEXT;
    /**
     * When false, the other fields are ignored by equals, hashCode and toString.
     */
    public final boolean tls;
    public final boolean supportsTlsExtensions;
    /**
     * Null means all suites the socket enables are allowed, which toString shows as "[all
     * enabled]".
     */
    public final String[] cipherSuites;
    public final String[] tlsVersions;

    static {
        // A base list of nine suites with TLS 1.3 and 1.2 is built first.
        CipherSuite[] baseSuites = {CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384,
                CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256};
        ConnectionSpecBuilder builder = new ConnectionSpecBuilder();
        builder.cipherSuites(Arrays.copyOf(baseSuites, baseSuites.length));
        TlsVersion tls13 = TlsVersion.TLS_1_3;
        TlsVersion tls12 = TlsVersion.TLS_1_2;
        builder.tlsVersions(new TlsVersion[]{tls13, tls12});
        builder.supportsTlsExtensions();
        builder.build();
        // Sixteen suites: the nine base suites in the same order, followed by seven more.
        CipherSuite[] extendedSuites = {CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384,
                CipherSuite.TLS_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA};
        ConnectionSpecBuilder modernBuilder = new ConnectionSpecBuilder();
        modernBuilder.cipherSuites(Arrays.copyOf(extendedSuites, extendedSuites.length));
        modernBuilder.tlsVersions(new TlsVersion[]{tls13, tls12});
        modernBuilder.supportsTlsExtensions();
        // MODERN_TLS pairs the sixteen suites with TLS 1.3 and 1.2 only, and supports TLS
        // extensions.
        MODERN_TLS = modernBuilder.build();
        ConnectionSpecBuilder compatibleBuilder = new ConnectionSpecBuilder();
        compatibleBuilder.cipherSuites(Arrays.copyOf(extendedSuites, extendedSuites.length));
        // This spec keeps the same sixteen suites but also allows TLS 1.1 and 1.0.
        compatibleBuilder.tlsVersions(new TlsVersion[]{tls13, tls12, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0});
        compatibleBuilder.supportsTlsExtensions();
        compatibleBuilder.build();
        // CLEARTEXT has tls false and null arrays, so any other non-TLS spec equals it and its
        // hash is 17.
        CLEARTEXT = new ConnectionSpec(false, false, null, null);
    }

    public ConnectionSpec(boolean tls, boolean supportsTlsExtensions, String[] cipherSuites, String[] tlsVersions) {
        this.tls = tls;
        this.supportsTlsExtensions = supportsTlsExtensions;
        this.cipherSuites = cipherSuites;
        this.tlsVersions = tlsVersions;
    }

    /**
     * Each name is looked up through CipherSuite.Companion.forJavaName in stored order; the result
     * is null when suites are unrestricted.
     */
    public final List cipherSuites() {
        List list;
        String[] names = this.cipherSuites;
        if (names != null) {
            ArrayList arrayList = new ArrayList(names.length);
            for (String name : names) {
                arrayList.add(CipherSuite.Companion.forJavaName(name));
            }
            list = CollectionsKt.toList(arrayList);
        } else {
            list = null;
        }
        return list;
    }

    public final boolean isCompatible(SSLSocket socket) {
        // A cleartext spec never matches an SSL socket.
        if (!this.tls) {
            return false;
        }
        String[] versions = this.tlsVersions;
        // Versions are checked against the socket's enabled protocols with Util.hasIntersection; a
        // false result rejects the socket, and a null array skips this check.
        if (versions != null && !Util.hasIntersection(versions, socket.getEnabledProtocols(), ComparisonsKt.naturalOrder())) {
            return false;
        }
        String[] suites = this.cipherSuites;
        // Suites are checked in the same way against the enabled cipher suites, using
        // CipherSuite.c.
        if (suites != null && !Util.hasIntersection(suites, socket.getEnabledCipherSuites(), CipherSuite.c)) {
            return false;
        }
        return true;
    }

    public final List tlsVersions() {
        List list;
        String[] names = this.tlsVersions;
        if (names != null) {
            ArrayList arrayList = new ArrayList(names.length);
            for (String name : names) {
                arrayList.add(TlsVersion.forJavaName(name));
            }
            list = CollectionsKt.toList(arrayList);
        } else {
            list = null;
        }
        return list;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean cipherSuitesEqual;
        boolean tlsVersionsEqual;
        if (!(obj instanceof ConnectionSpec)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ConnectionSpec connectionSpec = (ConnectionSpec) obj;
        boolean otherTls = connectionSpec.tls;
        boolean thisTls = this.tls;
        if (thisTls != otherTls) {
            return false;
        }
        // Once both specs are non-TLS they count as equal, whatever their arrays and flags hold.
        if (!thisTls) {
            return true;
        }
        if (Arrays.equals(this.cipherSuites, connectionSpec.cipherSuites)) {
            cipherSuitesEqual = true;
        } else {
            cipherSuitesEqual = false;
        }
        if (!cipherSuitesEqual) {
            return false;
        }
        if (Arrays.equals(this.tlsVersions, connectionSpec.tlsVersions)) {
            tlsVersionsEqual = true;
        } else {
            tlsVersionsEqual = false;
        }
        if (!tlsVersionsEqual) {
            return false;
        }
        if (this.supportsTlsExtensions != connectionSpec.supportsTlsExtensions) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int cipherSuitesHash;
        int tlsVersionsHash;
        int result = 17;
        if (this.tls) {
            String[] suites = this.cipherSuites;
            if (suites != null) {
                cipherSuitesHash = Arrays.hashCode(suites);
            } else {
                cipherSuitesHash = 0;
            }
            // 527 is 17 * 31. For example, tls true with both arrays null and extensions supported
            // gives ((527 + 0) * 31 + 0) * 31 + 0 = 506447.
            int partial = (527 + cipherSuitesHash) * 31;
            String[] versions = this.tlsVersions;
            if (versions != null) {
                tlsVersionsHash = Arrays.hashCode(versions);
            } else {
                tlsVersionsHash = 0;
            }
            // The last term adds 1 when supportsTlsExtensions is false and 0 when it is true.
            result = ((partial + tlsVersionsHash) * 31) + (!this.supportsTlsExtensions ? 1 : 0);
        }
        return result;
    }

    @Override
    public final String toString() {
        if (!this.tls) {
            return "ConnectionSpec()";
        }
        return "ConnectionSpec(cipherSuites=" + Objects.toString(cipherSuites(), "[all enabled]") + ", tlsVersions="
                + Objects.toString(tlsVersions(), "[all enabled]") + ", supportsTlsExtensions=" + this.supportsTlsExtensions + ")";
    }
}
