/*
 * A lazily built singleton that gathers the host app's identity once. It reads the package name,
 * version name, label and icon, takes the SDK credentials and API URL from manifest meta-data, and
 * reads a client id from a bundled text file. Values are fixed after construction. Any exception
 * while reading goes to ErrorUtils and leaves the fields not yet read at their defaults, which is
 * null for most strings.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class AppInfo {
	private static AppInfo instance;
	
	private String packageName;
	private String version;
	private String appId;
	private String appKey;
	private String appSecret;
	// The portal's config address; the host manifest's apiurl meta-data replaces it.
	private String apiUrl = "https://m-api.gameportal.example";
	private String clientId;
	private String appName;
	private int appIcon;

	/**
	 * Not synchronized, and only the first caller's context is used; later contexts are ignored.
	 */
	public static AppInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfo(context);
		}
		return instance;
	}

	private AppInfo(Context context) {
		LogUtil.getInstance().log("[AppInfo] constructor");
		try {
			packageName = context.getPackageName();
			
			PackageManager packageManager = context.getPackageManager();
			// GET_META_DATA is what fills metaData. With no meta-data the bundle is null, so the
			// getString calls throw and control lands in the catch.
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			appId = bundle.getString("com568e.portal568play.sdk.appid");
			appKey = bundle.getString("com568e.portal568play.sdk.appkey");
			appSecret = bundle.getString("com568e.portal568play.sdk.appsecret");
			// The two-argument getString keeps the built-in URL when the key is absent.
			apiUrl = bundle.getString("com568e.portal568play.sdk.apiurl", apiUrl);

			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
			
			appName = packageManager.getApplicationLabel(ai).toString();
			appIcon = ai.icon;
			
			// Runs last, so an earlier exception leaves clientId null rather than the default
			// below.
			readClientId(context);
		} catch (Exception e) {
			ErrorUtils.getInstance(context).logException(e);
		}
	}

	public String getPackageName() {
		LogUtil.getInstance().log(
				"[AppInfo] getPackageName: " + packageName);
		return this.packageName;
	}

	public String getVersion() {
		LogUtil.getInstance().log("[AppInfo] getVersion: " + version);
		return this.version;
	}

	public String getAppId() {
		LogUtil.getInstance().log("[AppInfo] getAppId: " + appId);
		return this.appId;
	}
	
	public String getAppKey() {
		LogUtil.getInstance().log("[AppInfo] getAppKey: " + appKey);
		return this.appKey;
	}
	
	public String getAppSecret() {
		LogUtil.getInstance().log("[AppInfo] getAppSecret");
		return this.appSecret;
	}
	
	public String getApiUrl() {
		LogUtil.getInstance().log("[AppInfo] getApiUrl: " + apiUrl);
		return this.apiUrl;
	}

	public String getClientId() {
		LogUtil.getInstance().log("[AppInfo] getClientId: " + clientId);
		return this.clientId;
	}
	
	public String getAppName() {
		LogUtil.getInstance().log("[AppInfo] getAppName: " + appName);
		return this.appName;
	}
	
	public int getAppIcon() {
		LogUtil.getInstance().log("[AppInfo] getAppIcon");
		return this.appIcon;
	}

	private void readClientId(Context context) {
		// This default survives if neither source opens or a read fails, since the exception is
		// swallowed and clientId is only reassigned after the loop.
		this.clientId = "568E";
		try {
			// The class-loader resource is tried first, and the assets folder only when that
			// returns null. A missing asset throws, which keeps the default.
			InputStream is_clientId = context.getClass().getClassLoader().getResourceAsStream("META-INF/ClientId.txt");
			if (is_clientId == null) {
				is_clientId = context.getAssets().open("ClientId.txt");
			}

			InputStreamReader isr = new InputStreamReader(is_clientId);
			BufferedReader br = new BufferedReader(isr);

			String line;
			StringBuilder sb = new StringBuilder();
			line = br.readLine();
			// Lines are joined with no separator, so "AB", newline, "C" becomes "ABC", and line
			// breaks vanish.
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			this.clientId = sb.toString();
			br.close();
			isr.close();
			is_clientId.close();
		} catch (Exception e) {
		}
	}
}
