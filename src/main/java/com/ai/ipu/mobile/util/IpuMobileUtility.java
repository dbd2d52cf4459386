/*
 * Helpers that always throw a RuntimeException; the Exception overload keeps the original as the
 * cause.
 */
package com.ai.ipu.mobile.util;

/**
 * IPU移动工具：抛出业务异常
 */
public class IpuMobileUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(Exception e) {
        throw new RuntimeException(e.getMessage(), e);
    }
}
