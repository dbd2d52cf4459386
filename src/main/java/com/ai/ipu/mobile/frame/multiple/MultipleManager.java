/*
 * Static switch for multi-app mode, which stays false until setMultiple is called, plus the
 * current app id used to key per-app data.
 */
package com.ai.ipu.mobile.frame.multiple;

/**
 * 多应用管理：未设置时为单应用
 */
public class MultipleManager {

    private static boolean multiple;

    private static String currAppId;

    public static boolean isMultiple() {
        return multiple;
    }

    public static void setMultiple(boolean isMultiple) {
        multiple = isMultiple;
    }

    public static String getCurrAppId() {
        return currAppId;
    }
}
