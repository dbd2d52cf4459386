/*
 * Builds the shared IPU directory path by joining the external storage root with the ipu folder
 * name.
 */
package com.ai.ipu.mobile.app;

import com.ai.ipu.basic.file.FileUtil;

/**
 * IPU应用信息
 */
public class IpuAppInfo {

    /**
     * IPU公共目录：存放动态插件和原生菜单文件
     */
    public static String getIpuCommonDir() {
        return FileUtil.connectFilePath(AppInfoUtil.getSdcardPath(), "ipu");
    }
}
