/*
 * Shared constants: a forward-slash path separator and the loading-dialog style enum.
 */
package com.ai.ipu.mobile.util;

/**
 * 常量
 */
public class Constant {

    public static final String FILE_SEPARATOR = "/";

    /**
     * 加载等待窗样式
     */
    public enum LoadingDialogStyle {
        HORIZONTAL
    }
}
