// Stand-in for the Umeng auto-update SDK, which no registry serves: the app runs its own version
// check (MainActivity.judgeNewVersion), so this one finds no update and shows nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private static boolean sUpdateOnlyWifi = true;

    private UmengUpdateAgent() {
    }

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        sUpdateOnlyWifi = updateOnlyWifi;
    }

    public static void update(Context context) {
    }
}
