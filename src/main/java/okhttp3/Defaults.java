/*
 * Exposes one shared NONE constant, an r5.a_2 built with argument 1.
 */
package okhttp3;

import r5.a_2;

public interface Defaults {
    a_2 NONE = new a_2(1);
}
