/*
 * Holds the dynamic plugin registry fetched from the plugin manager server and starts plugin
 * execution. initPluginsConfig() POSTs the list action to the server and fills a static
 * name-to-DynamicPlugin map, which DynamicPluginLoadManager reads for every lookup.
 * executeIpuPlugin() loads a plugin asynchronously and then calls its configured method by
 * reflection on an instance supplied by PluginManager.
 */
package com.ai.ipu.mobile.dynamic;

import android.content.Context;

import com.ai.ipu.basic.net.http.HttpTool;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.plugin.PluginManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DynamicPluginManager {
	/**
	 * Static, unsynchronized and only ever added to. Entries from earlier initPluginsConfig()
	 * calls stay unless the same name is loaded again.
	 */
	private static Map<String, DynamicPlugin> pluginMap = new HashMap<String, DynamicPlugin>();// 插件资源列表

	private static final String PLUGIN_MANAGER_URL = ""; // 配置插件管理系统地址

	private static final String PLUGIN_LIST_ACTION = "PluginManagerBean.getAndroidPlugin";// 插件列表action

	public static final String PLUGIN_DOWNLOAD_ACTION = "PluginManagerBean.download";// 插件下载action

	/**
	 * 根据插件名称获取配置信息
	 * @param pluginName
	 * @return
	 */
	public static DynamicPlugin getDynamicPlugin(String pluginName) {
		return pluginMap.get(pluginName);
	}

	/**
	 * 获取所有动态插件配置信息的map
	 * @return
	 */
	public static Map<String, DynamicPlugin> getAllDynamicPlugins(){
		// Returns the live map, not a copy; changes made through it affect every lookup.
		return pluginMap;
	}

	/**
	 * 判断是否有插件配置
	 * @return
	 */
	public static boolean isInitPluginsConfig() {
		return !pluginMap.isEmpty();
	}

	/**
	 * 判断是否配置插件管理系统
	 * @return
	 */
	public static boolean isDynamicPlugin() {
		// True whenever MobileConfig has a plugin manager URL set, without checking that it is
		// reachable.
		return MobileConfig.getInstance().getPluginManagerUrl() != null;
	}

	/**
	 * 获取插件管理系统地址
	 * @return
	 */
	public static String getPluginManagerUrl() {
		String pluginManagerUrl = MobileConfig.getInstance().getPluginManagerUrl();
		if (pluginManagerUrl == null) {
			// PLUGIN_MANAGER_URL is used only when MobileConfig returns null.
			pluginManagerUrl = PLUGIN_MANAGER_URL;
		}
		return pluginManagerUrl;
	}

	/**
	 * 初始化插件配置信息
	 * @throws Exception
	 */
	public static void initPluginsConfig() throws Exception {
		IData configs = requestPluginsConfig();
		String resultCode = configs.getString("X_RESULTCODE");
		// Entries are read only when X_RESULTCODE is the string "0"; any other code leaves the map
		// unchanged without raising an error.
		if ("0".equals(resultCode)) {
			IDataset pluginList = configs.getDataset("pluginList");
			if (pluginList != null && pluginList.size() > 0) {
				for (int i = 0; i < pluginList.size(); i++) {
					DataMap config = (DataMap) pluginList.get(i);
					String name = config.getString("PLUGIN_NAME");
					String desc = config.getString("PLUGIN_DESC");
					String path = config.getString("RESOURCE_PATH");
					String clazz = config.getString("PLUGIN_CLASS");
					String method = config.getString("PLUGIN_METHOD");
					String version = config.getString("RESOURCE_VERSION");
					DynamicPlugin plugin = new DynamicPlugin(name, desc, path, clazz, method, version);
					// Keyed by PLUGIN_NAME; a duplicate name in the list overwrites the earlier
					// entry.
					pluginMap.put(name, plugin);
				}
			}
		}
	}

	/**
	 * 获取插件管理系统上的配置信息
	 * @return
	 */
	private static IData requestPluginsConfig() throws Exception {
		// 初始化post参数
		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("action", PLUGIN_LIST_ACTION);
		// 参数encode
		String encode = MobileConfig.getInstance().getEncode();
		// The form body is built as a query string, then URL-encoded with MobileConfig's encoding
		// before sending.
		String data = HttpTool.urlEncode(HttpTool.toQueryString(postParam), encode);
		// 发送请求
		String pluginManagerUrl = getPluginManagerUrl() + "/wlwdata";
		String result = HttpTool.httpRequest(pluginManagerUrl, data, "POST");
		// The response body is parsed into a DataMap, from which initPluginsConfig() reads the
		// result code and pluginList.
		return new DataMap(result);
	}

	/**
	 * 加载执行动态插件
	 * @param context
	 * @param pluginName
	 * @param listener
	 * @throws Exception
	 */
	public static void executeDynamicPlugin(Context context, String pluginName, final DynamicPluginLoadManager.LoadPluginListener listener) throws Exception {
		// Delegates to loadPluginWithAsync, so the listener may run synchronously or after an
		// asynchronous download.
		DynamicPluginLoadManager.loadPluginWithAsync(context, pluginName, listener);
	}

	/**
	 * ipu调用动态插件
	 * @param pm
	 * @param pluginName
	 * @param callback
	 * @param params
	 * @param listener
	 * @throws Exception
	 */
	public static void executeIpuPlugin(final PluginManager pm, String pluginName, final String callback, final JSONArray params, final DynamicPluginLoadManager.LoadPluginListener listener)
			throws Exception {
		executeDynamicPlugin(pm.getContext(), pluginName, new DynamicPluginLoadManager.LoadPluginListener() {
			@Override
			public void onComplete(DynamicPlugin dlPlugin) throws Exception {
				DexClassLoader classLoader = dlPlugin.getClassLoader();
				Class pluginClass = classLoader.loadClass(dlPlugin.getClazz());
				// The plugin class is loaded through the plugin's own DexClassLoader;
				// PluginManager then supplies the instance used for the call.
				Object pluginInstance = pm.getPlugin(pluginClass);

				// The context's dlPluginPackage property is set only for the length of the call.
				// The finally block clears it even when the invoke or the listener throws.
				try {
					// 设置context属性
					ReflectUtil.setProperty(pm.getContext(), "dlPluginPackage", dlPlugin.getDlPluginPackage());
					if (callback != null) {
						// 设置callback属性，后续调用H5页面
						ReflectUtil.invokeMethod(pluginInstance, "setCallback", new Object[] { callback }, new Class[] { String.class });
					}
					// The method name comes from plugin configuration. The whole params array is
					// passed as the single argument.
					Method method = pm.getMethod(pluginClass, dlPlugin.getMethod());
					// 调用method才是真正活动的开始 
					method.invoke(pluginInstance, params);
					if (listener != null) {
						listener.onComplete(dlPlugin);
					}
				} finally {
					ReflectUtil.setProperty(pm.getContext(), "dlPluginPackage", null);
				}
			}
		});
	}
	
	public interface IpuPluginListener{
		void onReceive(Object data);
	}
}
