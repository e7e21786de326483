/*
 * Decides whether a map uses the v4 format, either from its app id or from files on disk.
 */
package com.beldario.appid1028.helper;

import java.io.File;

public class V4Helper {

	private static final int V4_ID_LIMIT = 250;
	
	public static boolean isMapMustV4(String appId) {
		// Example: "250" gives true and "251" gives false. "abc" parses to -1 and also gives
		// false.
		return appIdStrToInt(appId) != -1 && appIdStrToInt(appId) <= V4_ID_LIMIT;
	}
	
	public static boolean isV4Map(String appId, String folderMain) {
		File v4Map = new File(folderMain + "offlineMap" + appId + "-gh/turn_costs");
		if (v4Map.exists()) {
			return true;
		}
		return false;
	}

	private static int appIdStrToInt(String appId) {
		try {
			return Integer.parseInt(appId);
		} catch (Exception ex) {
			return -1;
		}
	}
	
}
