/*
 * Maps action names to a plugin class and method name read from the bundled properties file. The
 * file is loaded once, on the first lookup, and its keys are stored upper-cased. Each value is
 * split at its last dot into class and method.
 */
package com.ai.ipu.mobile.frame.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 插件动作配置，读取应用自带的mobile-action.properties：动作名=插件类名.方法名
 */
public class MobileActionConfig {

    private static final String CONFIG_FILE = "mobile-action.properties";

    private static Properties actions;

    /**
     * synchronized so that the table is built only once, even on concurrent first calls.
     */
    private static synchronized String getAction(String action) {
        if (actions == null) {
            Properties config = new Properties();
            try (InputStream in = MobileActionConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                config.load(in);
            } catch (IOException e) {
                throw new RuntimeException(CONFIG_FILE, e);
            }
            actions = new Properties();
            // Keys are upper-cased, so a lookup matches only when the caller passes an upper-case
            // action name.
            for (String name : config.stringPropertyNames()) {
                actions.setProperty(name.toUpperCase(), config.getProperty(name));
            }
        }
        return actions.getProperty(action);
    }

    public static String getActionClass(String action) {
        String classMethod = getAction(action);
        // Example: the value com.x.Foo.bar gives the class com.x.Foo, and getActionMethod gives
        // bar.
        return classMethod == null ? null : classMethod.substring(0, classMethod.lastIndexOf('.'));
    }

    public static String getActionMethod(String action) {
        String classMethod = getAction(action);
        return classMethod == null ? null : classMethod.substring(classMethod.lastIndexOf('.') + 1);
    }
}
