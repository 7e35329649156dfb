/*
 * Orders strings by Unicode code point instead of by UTF-16 unit; LicenseUtils.writeJsonValue
 * sorts map keys with it to build canonical JSON.
 */
package webbridge;

import java.util.Comparator;

public final class CodePointComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String first = (String) obj;
        String second = (String) obj2;
        int j = 0;
        int i = 0;
        while (i < first.length() && j < second.length()) {
            int cp1 = first.codePointAt(i);
            int cp2 = second.codePointAt(j);
            if (cp1 != cp2) {
                return Integer.compare(cp1, cp2);
            }
            i += Character.charCount(cp1);
            j += Character.charCount(cp2);
        }
        // Reached when one string is a prefix of the other, so the shorter one sorts first: "ab"
        // against "abc" compares 0 with 1.
        return Integer.compare(first.length() - i, second.length() - j);
    }
}
