/*
 * Mutable bean whose fields start null and are filled only through their setters, with no checks.
 */
package com.evlevio.bestpayclientlite.model;

/**
 * An installable app or plugin: package name, MD5 of its signing certificate and display name.
 */
public class AppListRecordV2 {
	private String appPackageName;
	private String appKeyStore;
	private String name;

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppKeyStore(String appKeyStore) {
		this.appKeyStore = appKeyStore;
	}

	/**
	 * The getter name differs from the setter's; callers read the certificate value through
	 * getAPPKEYSTORE.
	 */
	public String getAPPKEYSTORE() {
		return appKeyStore;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
