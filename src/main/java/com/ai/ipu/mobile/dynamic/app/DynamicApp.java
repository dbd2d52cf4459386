/*
 * Exposes a plugin action that turns a menu name into a NativeMenu and passes it to
 * NativeMenuManager, which downloads and launches it. The JSONArray overload unpacks the call
 * arguments, and the other overload reads the menu's settings from MobileConfig.
 */
package com.ai.ipu.mobile.dynamic.app;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import org.json.JSONArray;

public class DynamicApp extends Plugin {

	public DynamicApp(IIpuMobile ipumobile) {
		super(ipumobile);
	}

	public void openNativeActivity(JSONArray params) throws Exception {
		String menuName = params.getString(0);
		// The second argument is parsed as a map and passed through unchanged as launch parameters
		// for the plugin activity.
		IData appParams = new DataMap(params.getString(1));
		this.openNativeActivity(menuName, appParams);
	}

	public void openNativeActivity(String menuName, IData appParams) throws Exception {
		IData menuData = new DataMap(MobileConfig.getInstance().getConfigValue(menuName));
		String apkPath = FileUtil.connectFilePath(
				IpuAppInfo.getIpuCommonDir(), menuData.getString("APK_NAME"));
		String downloadUrl = menuData.getString("DOWNLOAD_URL");
		String version = menuData.getString("VERSION");
		String targetActivity = menuData.getString("ACTIVITY_NAME");
		// An entry that isNull rejects becomes null, which makes loadPluginActivity fall back to
		// the plugin's main activity.
		targetActivity = isNull(targetActivity) ? null : targetActivity;
		NativeMenu menu = new NativeMenu(menuName, apkPath, downloadUrl, version, targetActivity, appParams);
		NativeMenuManager.openNativeMenu(context, menu);
	}

}
