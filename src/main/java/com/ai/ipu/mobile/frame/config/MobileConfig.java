/*
 * Lazily loaded singleton over the bundled mobile-config.properties, read as UTF-8, with getters
 * for individual keys. getInstance builds it on the first call while holding the class lock. An
 * IOException is wrapped in a RuntimeException that names the file.
 */
package com.ai.ipu.mobile.frame.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 移动应用配置，读取应用自带的mobile-config.properties
 */
public class MobileConfig {

    private static final String CONFIG_FILE = "mobile-config.properties";

    private static MobileConfig instance;

    private final Properties config = new Properties();

    private MobileConfig() throws IOException {
        try (InputStream in = MobileConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            // The UTF-8 reader keeps non-ASCII values intact; Properties.load on a raw stream
            // would decode them as ISO-8859-1.
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static synchronized MobileConfig getInstance() {
        if (instance == null) {
            try {
                instance = new MobileConfig();
            } catch (IOException e) {
                throw new RuntimeException(CONFIG_FILE, e);
            }
        }
        return instance;
    }

    public String getConfigValue(String key) {
        // Returns null for an absent key, and the specific getters pass that null through.
        return config.getProperty(key);
    }

    public String getRemoteUrl() {
        return getConfigValue("remote_url");
    }

    public String getUpdateUrl() {
        return getConfigValue("update_url");
    }

    public boolean isForceUpdate() {
        // parseBoolean is true only for "true" in any letter case, so a missing key or any other
        // text counts as false.
        return Boolean.parseBoolean(getConfigValue("force_update"));
    }

    public String getPluginManagerUrl() {
        return getConfigValue("plugin_manager_url");
    }

    public String getEncode() {
        return getConfigValue("encode");
    }

    public String getCheckMD5File() {
        return getConfigValue("check_md5_file");
    }
}
