/*
 * Collects headers in one flat list that alternates names and values, then copies the list into a
 * String array for Headers.
 */
package okhttp3;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class HeadersBuilder {
    /**
     * Even indexes hold names and odd indexes hold values; the starting capacity of 20 fits ten
     * pairs.
     */
    public final ArrayList namesAndValues = new ArrayList<>(20);

    public final void addLenient(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList namesAndValues = this.namesAndValues;
        namesAndValues.add(name);
        // Only the value is trimmed; the name is stored as given.
        namesAndValues.add(StringsKt.trim(value).toString());
    }

    // names and values alternate in the list, so each match removes a pair
    public final void removeAll(String name) {
        int index = 0;
        while (true) {
            ArrayList namesAndValues = this.namesAndValues;
            if (index < namesAndValues.size()) {
                // Only name slots are tested, because index always moves in steps of two from 0.
                if (StringsKt.equals(name, (String) namesAndValues.get(index), true)) {
                    namesAndValues.remove(index);
                    namesAndValues.remove(index);
                    // Stepping back by two cancels the step below, so the pair that moved into
                    // this slot is tested too; for example, [A,1,A,2] minus A becomes [A,2] and
                    // then [].
                    index -= 2;
                }
                index += 2;
            } else {
                return;
            }
        }
    }

    public final Headers build() {
        return new Headers((String[]) this.namesAndValues.toArray(new String[0]));
    }
}
