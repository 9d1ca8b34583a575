/*
 * Stores the launcher's persistent settings as strings in one private SharedPreferences file named
 * "Cocos2dxPrefsFile", reached through a lazily created singleton. Every public getter and setter
 * maps one fixed key (or, for the edition MD5, a caller-supplied key) onto the two private
 * helpers, which open the file from the given Activity on each call. Boolean flags are encoded as
 * "1" and "0". Each getter returns its own default when the key is missing: "" for IDs, versions
 * and the notice MD5, and "0" for most resource and so values.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
	/**
	 * 单例
	 */
	private static SharedPreference instance = null;

	/**
	 * Creates the instance on first call and returns the same object afterwards; every caller
	 * shares the one instance.
	 */
	public static SharedPreference getInstance() {
		if (instance == null) {
			instance = new SharedPreference();
		}
		return instance;
	}

	private SharedPreference() {

	}

	/**
	 * Opens the preferences file from the given Activity on every read instead of caching the
	 * handle, so the Activity must not be null; the default is returned when the key is absent.
	 */
	private String getStringForKey(Activity activity, String key,
			String defaultValue) {
		SharedPreferences settings = activity.getSharedPreferences(
				"Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}

	private void setStringForKey(Activity activity, String key, String value) {
		SharedPreferences settings = activity.getSharedPreferences(
				"Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// commit() writes to disk synchronously before returning, so a read that follows at once
		// sees the new value.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 获取用户协议标志
	 * 
	 * @param activity
	 *            activity
	 * @return 是否同意了协议
	 */
	public boolean getAccptUserProtocol(Activity activity) {
		// Only the exact string "1" counts as accepted; the missing-key default "0" or any other
		// stored text gives false.
		String accepted = getStringForKey(activity, "user_protocol", "0");
		if (accepted.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * 获取代理ID
	 * 
	 * @return String
	 */
	public String getAgentID(Activity activity) {
		// A missing key returns the empty string, not "0".
		return getStringForKey(activity, "agent_id", "");
	}

	/**
	 * 获取客户端版本号
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public String getClientVersion(Activity activity) {
		return getStringForKey(activity, "client_version", "");
	}

	/**
	 * 获取编辑的MD5
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public String getEditionMd5(Activity activity, String edition) {
		// The edition string is used directly as the preference key, in the same file as all the
		// fixed keys below; an unknown edition yields "0".
		return getStringForKey(activity, edition, "0");
	}

	/**
	 * 获取Notice的MD5
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public String getNoticeMD5(Activity activity) {
		return getStringForKey(activity, "notice_md5", "");
	}

	/**
	 * 获取资源版本号
	 * 
	 * @param activity
	 *            Activity
	 * @return String
	 */
	public String getResVersion(Activity activity) {
		// A missing resource version reads as "0", which callers can parse as a number.
		return getStringForKey(activity, "res_version", "0");
	}

	public String getSoMD5(Activity activity) {
		return getStringForKey(activity, "so_md5", "0");
	}

	public String getSoName(Activity activity) {
		return getStringForKey(activity, "so_name", "0");
	}

	/**
	 * SoInfo.checkLastSo treats the "0" default as "no size stored yet" and skips its size and MD5
	 * checks.
	 */
	public String getSoSize(Activity activity) {
		return getStringForKey(activity, "so_size", "0");
	}

	public String getSoVersion(Activity activity) {
		// SoInfo.needUpgrade parses this with Integer.parseInt, so the stored value must be a
		// decimal integer; the "0" default covers a missing key.
		return getStringForKey(activity, "so_version", "0");
	}

	public String getTestSoName(Activity activity) {
		return getStringForKey(activity, "test_so_name", "0");
	}

	public String getTestSoVersion(Activity activity) {
		return getStringForKey(activity, "test_so_version", "0");
	}

	/**
	 * 获取UUID
	 * 
	 * @param activity
	 *            activity
	 * @return String
	 */
	public String getUUID(Activity activity) {
		return getStringForKey(activity, "st-uuid", "");
	}

	/**
	 * 下载完res资源文件是否解压过
	 * 
	 * @param activity
	 *            Activity
	 * @return bool
	 */
	public boolean isDownresUnzip(Activity activity) {
		String unzip = getStringForKey(activity, "downres_unzip", "0");
		if (unzip.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * 是否解压过res
	 * 
	 * @param activity
	 *            Activity
	 * @return bool
	 */
	public boolean isResUnzip(Activity activity) {
		String unzip = getStringForKey(activity, "res_unzip", "0");
		if (unzip.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * 设置接受用户协议标志
	 * 
	 * @param activity
	 *            activity
	 * @param isAccept
	 *            是否接受协议
	 */
	public void setAcceptUserProtocol(Activity activity, boolean isAccept) {
		// Writes "1" for true and "0" otherwise, the encoding that getAccptUserProtocol reads
		// back.
		if (isAccept == true) {
			setStringForKey(activity, "user_protocol", "1");
		} else {
			setStringForKey(activity, "user_protocol", "0");
		}
	}

	/**
	 * 设置代理ID
	 * 
	 * @param activity
	 *            activity
	 * @param id
	 *            代理ID
	 */
	public void setAgentID(Activity activity, String id) {
		setStringForKey(activity, "agent_id", id);
	}

	/**
	 * 设置客户端版本号
	 * 
	 * @param activity
	 *            Activity
	 * @param version
	 *            客户端版本号
	 */
	public void setClientVersion(Activity activity, String version) {
		setStringForKey(activity, "client_version", version);
	}

	/**
	 * 设置下载的资源是否已经解压过
	 * 
	 * @param activity
	 *            Activity
	 * @param unzip
	 *            是否解压了
	 */
	public void setDownresIsUnzip(Activity activity, boolean unzip) {
		if (unzip) {
			// Same "1"/"0" encoding that isDownresUnzip checks.
			setStringForKey(activity, "downres_unzip", "1");
		} else {
			setStringForKey(activity, "downres_unzip", "0");
		}
	}

	/**
	 * 设置编辑的MD5
	 * 
	 * @param activity
	 *            Activity
	 * @param edition
	 *            编辑
	 * @param md5
	 *            MD5
	 */
	public void setEditionMD5(Activity activity, String edition, String md5) {
		// Writes under the edition name itself, so getEditionMd5 must be called with the same
		// string to read it back.
		setStringForKey(activity, edition, md5);
	}

	/**
	 * 设置notice的MD5
	 * 
	 * @param activity
	 *            Activity
	 * @param md5
	 *            MD5
	 */
	public void setNoticeMD5(Activity activity, String md5) {
		setStringForKey(activity, "notice_md5", md5);
	}

	/**
	 * 设置res是否已解压
	 * 
	 * @param activity
	 *            Activity
	 * @param unzip
	 *            是否解压
	 */
	public void setResIsUnzip(Activity activity, boolean unzip) {
		if (unzip) {
			// Same "1"/"0" encoding that isResUnzip checks.
			setStringForKey(activity, "res_unzip", "1");
		} else {
			setStringForKey(activity, "res_unzip", "0");
		}
	}

	/**
	 * 设置资源版本号
	 * 
	 * @param activity
	 *            Activity
	 * @param version
	 *            资源版本号
	 */
	public void setResVersion(Activity activity, String version) {
		setStringForKey(activity, "res_version", version);
	}

	public void setSoMD5(Activity activity, String md5) {
		// Read back by SoInfo.checkLastSo, which compares it with the MD5 of the file on disk.
		setStringForKey(activity, "so_md5", md5);
	}

	public void setSoName(Activity activity, String name) {
		setStringForKey(activity, "so_name", name);
	}

	public void setSoSize(Activity activity, String size) {
		setStringForKey(activity, "so_size", size);
	}

	public void setSoVersion(Activity activity, String version) {
		// Stored as text; SoInfo.needUpgrade compares it numerically with the server's version.
		setStringForKey(activity, "so_version", version);
	}

	public void setTestSoName(Activity activity, String name) {
		// Test so values use their own keys, so they never overwrite the main so entries.
		setStringForKey(activity, "test_so_name", name);
	}

	public void setTestSoVersion(Activity activity, String version) {
		setStringForKey(activity, "test_so_version", version);
	}

	/**
	 * 设置UUID
	 * 
	 * @param activity
	 *            Activity
	 * @param uuid
	 *            UUID
	 */
	public void setUUID(Activity activity, String uuid) {
		// The key is "st-uuid"; a missing value reads as "".
		setStringForKey(activity, "st-uuid", uuid);
	}
}
