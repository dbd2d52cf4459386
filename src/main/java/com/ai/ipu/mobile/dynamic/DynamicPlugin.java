/*
 * Holds a dynamic plugin's settings, which the constructor fixes, together with the
 * DLPluginPackage that is attached later through setDlPluginPackage. The class loader comes from
 * that package, so anything that loads plugin classes has to wait until the package has been set.
 */
package com.ai.ipu.mobile.dynamic;

import com.ryg.dynamicload.internal.DLPluginPackage;

import dalvik.system.DexClassLoader;

/**
 * 动态插件配置：插件名、描述、资源路径、插件类、方法与版本，以及加载后的插件包
 */
public class DynamicPlugin {

    private final String name;

    private final String desc;

    private final String path;

    private final String clazz;

    private final String method;

    private final String version;

    /**
     * Null until setDlPluginPackage runs.
     */
    private DLPluginPackage dlPluginPackage;

    public DynamicPlugin(String name, String desc, String path, String clazz, String method, String version) {
        this.name = name;
        this.desc = desc;
        this.path = path;
        this.clazz = clazz;
        this.method = method;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getClazz() {
        return clazz;
    }

    public String getMethod() {
        return method;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Reads the package's classLoader field, so calling this before setDlPluginPackage throws
     * NullPointerException.
     */
    public DexClassLoader getClassLoader() {
        return dlPluginPackage.classLoader;
    }

    public DLPluginPackage getDlPluginPackage() {
        return dlPluginPackage;
    }

    public void setDlPluginPackage(DLPluginPackage dlPluginPackage) {
        this.dlPluginPackage = dlPluginPackage;
    }
}
