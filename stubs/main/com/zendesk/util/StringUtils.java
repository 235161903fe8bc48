/* Stand-in for the support SDK (not served by any registry): only the members that com/zendesk/sdk/storage calls. */
package com.zendesk.util;

public final class StringUtils {
    private StringUtils() {}
    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean hasLength(String s) { return !isEmpty(s); }
}
