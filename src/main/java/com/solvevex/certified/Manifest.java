/*
 * Holds a custom Android permission name as a string constant.
 */
package com.solvevex.certified;

public final class Manifest {
    public static final class permission {
        public static final String certified = "getui.permission.GetuiService.com.wxb.certified";
    }
}
