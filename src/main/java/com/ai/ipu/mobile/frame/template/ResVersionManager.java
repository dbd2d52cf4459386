/*
 * Compares the server's resource manifest, a map from resource path to version, with the versions
 * recorded on the device. getRemoteResVersions fetches the manifest and caches it, either globally
 * or, in multi-app mode, under the current app id. isUpdateResource counts the mismatches into
 * updateCount. The local versions are read and written through preferences.
 */
package com.ai.ipu.mobile.frame.template;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.net.http.HttpTool;
import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.frame.multiple.MultipleManager;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源版本管理：服务端资源版本清单(资源路径 -> MD5)与设备上已下载资源的版本
 */
public class ResVersionManager {

    /**
     * 服务端资源版本清单文件，位于资源地址下，JSON对象
     */
    private static final String RES_VERSION_FILE = "res.version";

    private static final String LOCAL_RES_VERSION = "LOCAL_RES_VERSION";

    /**
     * Replaced as a whole on each single-app fetch.
     */
    public static Map<String, ?> remoteResVersions = new HashMap<String, Object>();

    public static Map<String, Map<String, ?>> multipleRemoteResVersions = new HashMap<String, Map<String, ?>>();

    /**
     * 需要更新的资源个数
     */
    public static int updateCount;

    /**
     * 获取服务端资源版本清单
     */
    public static Map<String, ?> getRemoteResVersions() throws Exception {
        String url = FileUtil.connectFilePath(TemplateManager.getBaseUrl(), RES_VERSION_FILE);
        // The response of a GET to baseUrl/res.version is wrapped in a DataMap.
        Map<String, ?> versions = new DataMap(HttpTool.httpRequest(url, null, "GET"));
        if (MultipleManager.isMultiple()) {
            multipleRemoteResVersions.put(MultipleManager.getCurrAppId(), versions);
        } else {
            remoteResVersions = versions;
        }
        return versions;
    }

    /**
     * 统计服务端版本与本地版本不同的资源个数
     */
    public static boolean isUpdateResource(Map<String, ?> remoteVersions) {
        // Reset on every call, so the count reflects only the manifest passed in.
        updateCount = 0;
        for (Map.Entry<String, ?> version : remoteVersions.entrySet()) {
            // A resource never stored locally has a null local version and therefore counts as
            // changed; values are compared as strings, so remote abc against local abd adds one.
            if (!String.valueOf(version.getValue()).equals(getLocalResVersion(version.getKey()))) {
                updateCount++;
            }
        }
        return updateCount > 0;
    }

    public static String getRemoteResVersion(String key) {
        Map<String, ?> versions = MultipleManager.isMultiple()
                ? multipleRemoteResVersions.get(MultipleManager.getCurrAppId()) : remoteResVersions;
        // String.valueOf turns a missing key into the text "null" rather than null.
        return String.valueOf(versions.get(key));
    }

    public static String getLocalResVersion(String key) {
        return SharedPrefUtil.get(LOCAL_RES_VERSION, key, null);
    }

    public static void setLocalResVersion(String key, String version) {
        SharedPrefUtil.put(LOCAL_RES_VERSION, key, version);
    }
}
