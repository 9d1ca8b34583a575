/*
 * Keeps a second version record for a test build of the native library, parsed from an XML version
 * file under a separate "/testSo/" directory. parseXML fills the version, name, base URL and the
 * per-CPU size and MD5 maps. checkTestSo verifies a downloaded file against that record.
 * isUpgradeTestSo decides whether the stored test library must be fetched again, using the version
 * saved under the test keys in SharedPreference. Until parseXML has run, sizes are 0, MD5s are ""
 * and the URL list is empty.
 */
package com.zalvidor.shentu.db;

import android.app.Activity;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TestSoInfo {
	/**
	 * Lazily created singleton holding the parsed test record for all callers.
	 */
	private static TestSoInfo instance = null;

	public static TestSoInfo getInstance() {
		if (instance == null) {
			instance = new TestSoInfo();
		}
		return instance;
	}

	// so文件版本
	private int version;
	// so文件版本名字
	private String name;
	// so文件下载地址列表
	private String url;
	// 是否解析过xml
	private boolean isParsedXml;
	// so最终路径
	private String path;
	// so版本文件路径
	private String versionPath;
	// so cpu架构
	private String cpuType;

	// so文件目录
	private String dir;

	// 大小
	private Map<String, String> sizeMap;

	// md5
	private Map<String, String> md5Map;

	// urlList
	private ArrayList<String> urlList;

	private TestSoInfo() {
		version = 0;
		name = "";
		url = "";
		isParsedXml = false;
		path = "";
		versionPath = "";
		cpuType = "armeabi-v7a";

		// Replaces "/so/" in the paths, so the test library and its version file never collide
		// with the main ones.
		dir = "/testSo/";

		sizeMap = new HashMap<String, String>();
		md5Map = new HashMap<String, String>();

		urlList = new ArrayList<String>();
	}

	// 检测下载后的文件
	public Constants.ErrorCode checkTestSo(long serverFileSize,
			long downResFileSize) {
		Constants.ErrorCode error = Constants.ErrorCode.NULL;

		File soFile = new File(getInstance().getSoPath());
		// Unlike SoInfo.checkSo, this checks the final path, not a cache copy, and accepts an
		// existing empty file; it also sets no GlobalStatus message.
		if (soFile == null || !soFile.exists()) {
			error = Constants.ErrorCode.TEST_SO_NOT_EXIST;

			return error;
		}

		// Same order as the main check: server size against parsed size, then parsed size against
		// downloaded size, then MD5.
		if (serverFileSize != getInstance().getSize()) {
			error = Constants.ErrorCode.TEST_SO_SIZE_SERVER_NOT_EQUAL_LIST;

			return error;
		}

		if (getInstance().getSize() != downResFileSize) {
			error = Constants.ErrorCode.TEST_SO_SIZE_SERVER_NOT_EQUAL_DOWN;
			return error;
		}

		String clientMD5 = MD5Util.getFileMD5(soFile);
		String serverMD5 = getInstance().getMD5();
		if (!clientMD5.equals(serverMD5)) {
			Tools.log("so md5 client  = " + clientMD5 + " server = "
					+ serverMD5);

			error = Constants.ErrorCode.TEST_SO_MD5;
		}

		return error;
	}

	// 获取so的cpu架构
	public String getCpuType() {
		return cpuType;
	}

	// 获取so文件MD5
	public String getMD5() {
		return getMD5(getCpuType());
	}

	/**
	 * 获取so文件MD5
	 * 
	 * @param cpuType
	 *            cpu架构
	 * @return MD5
	 */
	public String getMD5(String cpuType) {
		String md5 = "";

		if (md5Map.containsKey(cpuType)) {
			md5 = md5Map.get(cpuType);
		}

		return md5;
	}

	// 获取文件名字
	public String getName() {
		return name;
	}

	// 获取当前cpu架构的大小
	public int getSize() {
		return getSize(getCpuType());
	}

	/**
	 * 获取指定cpu架构的大小
	 * 
	 * @param cpuType
	 *            cpu架构
	 * @return 大小
	 */
	public int getSize(String cpuType) {
		int size = 0;
		if (sizeMap.containsKey(cpuType)) {
			// The size attribute must be a decimal integer; a CPU type that is not in the map
			// gives 0.
			size = Integer.parseInt(sizeMap.get(cpuType));
		}

		return size;
	}

	// 获取so文件最终目录地址
	public String getSoPath() {
		if (path.equals("")) {
			// With writable path W this is W/testSo/armeabi-v7a/libcocos2dcpp.so, built once and
			// then cached.
			String so_path = MainApplication.getInstance().getWritablePath()
					+ dir + getCpuType();

			FileUtil.createDir(so_path);

			path = so_path + "/libcocos2dcpp.so";
		}

		return path;
	}

	// 获取下载地址
	public String getUrl() {
		return this.url + getCpuType() + "/libcocos2dcpp.so";
	}

	public String getUrl(int index) {
		String urlString = "";
		if (index < urlList.size()) {
			// An index past the end gives ""; each base must end with "/" for the CPU suffix to
			// join correctly.
			urlString = urlList.get(index) + getCpuType() + "/libcocos2dcpp.so";
		}
		return urlString;
	}

	public int getUrlNum() {
		return urlList.size();
	}

	// 获取版本号
	public int getVersion() {
		return version;
	}

	// 获取cpu下载版本号路径
	public String getVersionPath() {
		if (versionPath.equals("")) {
			String version_path = MainApplication.getInstance()
					.getWritablePath() + dir;

			FileUtil.createDir(version_path);

			// Same file name as the main record, kept apart by the testSo directory.
			versionPath = version_path + "SoVerion.xml";
		}

		return versionPath;
	}

	/**
	 * The Activity is passed in rather than looked up, so it must not be null. Otherwise the rules
	 * match SoInfo.needUpgrade: true unless the file exists, the saved version is not older, and
	 * the size and MD5 match.
	 */
	public boolean isUpgradeTestSo(Activity activity) {
		boolean upgrade = true;

		File soFile = new File(getInstance().getSoPath());
		if (soFile.exists()) {
			int version_server = getInstance().getVersion();

			String version_client = SharedPreference.getInstance()
					.getTestSoVersion(activity);
			// getTestSoVersion defaults to "0", so a missing value is compared as version 0.
			if (version_client == null) {
				return upgrade;
			}

			int last_so_version = Integer.parseInt(version_client);
			if (version_server > last_so_version) {
				Tools.log("test so version server = " + version_server
						+ " client = " + last_so_version);
				return upgrade;
			}

			// 比较大小
			if (soFile.length() != getInstance().getSize()) {
				Tools.log("test so size server = " + getInstance().getSize()
						+ " client = " + soFile.length());
				return upgrade;
			}

			// Reached only when the version and size already match; hashing reads the whole file.
			String clientMD5 = MD5Util.getFileMD5(soFile);
			String serverMD5 = getInstance().getMD5();
			if (!clientMD5.equals(serverMD5)) {
				Tools.log("test so md5 server = " + serverMD5 + " client = "
						+ clientMD5);

				return upgrade;
			} else {
				upgrade = false;
			}
		}

		return upgrade;
	}

	/**
	 * xml解析函数
	 * 
	 * @param file
	 *            版本文件
	 */
	public void parseXML(File file) {
		// Guarded like the main parser: the flag is set only after a parse completes, so a failed
		// parse is retried on the next call.
		if (isParsedXml == false) {
			// 获取一个输入流
			try (InputStream inputStream = new FileInputStream(file)) {
				// 获取一个pull解析工厂
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				// 由工厂获取一个解析器
				XmlPullParser parser = factory.newPullParser();
				// 设置解析器的输入内容和编码方式
				parser.setInput(inputStream, "UTF-8");

				String key = "";
				boolean inInfo = false;

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						key = parser.getName();
						if (key.equals("soVerCode")) {
							version = Integer.parseInt(parser.nextText());
						} else if (key.equals("soVerName")) {
							name = parser.nextText();
						} else if (key.equals("soUrl")) {
							url = parser.nextText();
						} else if (key.equals("info")) {
							inInfo = true;
						} else {
							// inInfo is never reset, so every unrecognised tag after the first
							// <info> becomes a CPU entry read from its md5 and size attributes.
							if (inInfo) {
								String md5 = parser.getAttributeValue(null,
										"md5");
								String size = parser.getAttributeValue(null,
										"size");
								sizeMap.put(key, size);
								md5Map.put(key, md5);

								Tools.log(key + " = " + md5 + "   " + size);
							}
						}
						break;
					case XmlPullParser.END_TAG:

						break;
					}
					eventType = parser.next();
				}

				// Reached only when the whole document parsed without an exception.
				isParsedXml = true;
			} catch (XmlPullParserException e) {
				Tools.printExceptionInfo(e);
			} catch (IOException e) {
				Tools.printExceptionInfo(e);
			}

			urlList.clear();
			// Rebuilt even after a failed parse; this record has no testUrl tag and keeps only the
			// one URL list.
			Tools.splitUrlToList(url, urlList);
		}
	}
}
