// Stand-in for the maker's framework class of the same name (not shipped): written from the
// program's calls.
package com.velsaro.util;

public class TypeConvert {

    /** True when any value is null, blank text or the text "null". */
    public static boolean isNull(Object... values) {
        if (values == null) {
            return true;
        }
        for (Object value : values) {
            if (value == null) {
                return true;
            }
            if (value instanceof CharSequence) {
                String text = value.toString().trim();
                if (text.isEmpty() || text.equals("null")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String speacToString(Object value) {
        return value == null ? "" : value.toString();
    }
}
