/*
 * Lazily reads plugin definitions from dynamic-plugin.xml into a map keyed by plugin name. It
 * tries the classpath resource first and falls back to a file of that name relative to the working
 * directory. The first call to getAllCountConfig() parses the file under a class-wide lock, and
 * later calls return the published map.
 */
package com.ai.ipu.mobile.dynamic;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 动态插件配置文件解析类
 */
public class DynamicPluginConfig {
	private static String DYNAMIC_PLUGIN_FILE = "dynamic-plugin.xml";
	/**
	 * 配置文件标签属性
	 */
	private static String TAG_ELEMENT = "plugin";
	
	/**
	 * 配置文件属性集合
	 */
	private static String ATTR_NAME = "name";
	private static String ATTR_DESC = "desc";
	private static String ATTR_PATH = "path";
	private static String ATTR_CLASS = "class";
	private static String ATTR_METHOD = "method";
	private static String ATTR_VERSION = "version";

	private static volatile HashMap<String, DynamicPlugin> pluginConfigMap = null;

	/**
	 * 解析xml
	 * @throws Exception
	 */
	private static void parse() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		InputStream inputStream = DynamicPluginConfig.class.getClassLoader().getResourceAsStream(
				DYNAMIC_PLUGIN_FILE);
		if (inputStream == null) {
			// Reached only when the classpath lookup returns null; a missing file then raises
			// FileNotFoundException out of parse().
			inputStream = new FileInputStream(new File(DYNAMIC_PLUGIN_FILE));
		}
		HashMap<String, DynamicPlugin> map = null;
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			DynamicPlugin config = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The map is created on the START_DOCUMENT event, which is the parser's
					// initial event here, so it exists before any tag is handled.
					map = new HashMap<String, DynamicPlugin>();
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (TAG_ELEMENT.equals(tagName)) {
						String name = parser.getAttributeValue(null, ATTR_NAME);
						String desc = parser.getAttributeValue(null, ATTR_DESC);
						String path = parser.getAttributeValue(null, ATTR_PATH);
						String clazz = parser.getAttributeValue(null, ATTR_CLASS);
						String method = parser.getAttributeValue(null, ATTR_METHOD);
						String version = parser.getAttributeValue(null, ATTR_VERSION);
						// Attributes absent from the element come back as null from
						// getAttributeValue, so the matching DynamicPlugin fields are null.
						config = new DynamicPlugin(name, desc, path, clazz, method, version);
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					if (TAG_ELEMENT.equals(endTag)) {
						if (config != null) {
							// Stored on the closing tag, keyed by the name attribute; a later
							// plugin with the same name replaces the earlier one.
							map.put(config.getName(), config);
						}
						config = null;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} finally {
			inputStream.close();
		}
		// 解析完成后才发布：其他线程读不到未填满的map，解析失败时下次重新解析
		pluginConfigMap = map;
	}

	/**
	 * 获取所有插件配置信息的map
	 * 
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, DynamicPlugin> getAllCountConfig() throws Exception {
		// Double-checked locking on the volatile field: only one thread parses. If parse() throws,
		// the field stays null and the next call parses again.
		if (pluginConfigMap == null) {
			synchronized (DynamicPluginConfig.class) {
				if (pluginConfigMap == null) {
					parse();
				}
			}
		}
		return pluginConfigMap;
	}

	/**
	 * 获取某个插件配置信息
	 * 
	 * @param pluginName
	 * @return
	 */
	public static DynamicPlugin getCountConfig(String pluginName) {
		DynamicPlugin config = null;
		try {
			// Returns null both for an unknown name and when parsing fails; the exception is only
			// printed.
			config = getAllCountConfig().get(pluginName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
}
