/*
 * Looks up resource IDs by type and name at runtime through getIdentifier on
 * OSApplication.sContext, so SDK resources are found in whatever package hosts them; each public
 * method fixes the type. A missing resource returns 0 and logs an error, but the log only appears
 * while debug logging is on.
 */
package com.melretec.ossdk.agent.util;

import com.melretec.ossdk.agent.ui.OSApplication;

public class ResourceUtil {

    private static int getResourceId(String type, String name) {
        int id = OSApplication.sContext.getResources().getIdentifier(name, type, OSApplication.sContext.getPackageName());
        if (id == 0) {
            Logger.error("fail to load resource:" + name);
        }
        return id;
    }

    public static int getAnimId(String name) {
        return getResourceId("anim", name);
    }

    public static int getDrawableId(String name) {
        return getResourceId("drawable", name);
    }

    public static int getLayoutId(String name) {
        return getResourceId("layout", name);
    }

    public static int getIdId(String name) {
        return getResourceId("id", name);
    }

    public static int getColorId(String name) {
        return getResourceId("color", name);
    }

    public static int getStringId(String name) {
        return getResourceId("string", name);
    }

    public static String getString(String name) {
        // For a missing name the id is 0, and getString then throws Resources.NotFoundException.
        return OSApplication.sContext.getResources().getString(getResourceId("string", name));
    }

    public static int getStyleId(String name) {
        return getResourceId("style", name);
    }
}
