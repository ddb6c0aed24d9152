/*
 * Holds one custom permission name as a string constant.
 */
package com.nordanix.meterc;

public final class Manifest {
    public static final class permission {
        public static final String READ_HISTORY_BOOKMARKS="com.android.browser.permission.READ_HISTORY_BOOKMARKS";
    }
}
