/*
 * Keeps server entries, jump-server entries and website name/value pairs in memory and syncs them
 * with res/Setting/ServerList.xml under the writable path, through one lazily created shared
 * instance. parseXml loads the file until one read succeeds, using decrypt to accept both plain
 * XML and the "YPK1" encrypted form. saveXml writes the current state back in the tag layout
 * parseXml reads; when GlobalStatus.isEncryptServerList is set, encrypt then rewrites the file in
 * encrypted form. The setters and getServerInfos share list references with callers, so outside
 * edits show up in the next save.
 */
package com.zalvidor.shentu.db;

import android.util.Base64;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.RC4;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ServerList {
	private static ServerList instance = null;

	// 保存所有的服务器信息
	private ArrayList<String> mServerInfos = new ArrayList<String>();
	// 保存是website的信息
	private Map<String, String> mWebsiteMap = new HashMap<String, String>();
	// 保存跳转服务器信息
	private ArrayList<String> mJumpServerInfos = new ArrayList<String>();
	
	
	/**
	 * Set only after a whole file has been parsed; clear() does not reset it, so after clear()
	 * parseXml returns without reloading.
	 */
	private boolean mIsParsedXml = false;
	
	private ServerList() {
	}

	public static ServerList getInstance() {
		if (instance == null) {
			instance = new ServerList();
		}
		return instance;
	}

	/**
	 * Adds or overwrites one website entry; saveXml writes every entry into the website group.
	 */
	public void changeMapValue(String key, String value) {
		mWebsiteMap.put(key, value);
	}
	
	/**
	 * Empties only the two lists; mWebsiteMap keeps its entries.
	 */
	public void clear() {
		mServerInfos.clear();
		mJumpServerInfos.clear();
	}

	/**
	 * A file starting with "YPK1" holds Base64 of RC4 bytes; any other file is reopened and parsed
	 * as plain XML. Returns null on any exception, including a file shorter than four characters;
	 * the exception is logged.
	 */
	InputStream decrypt(File file) {
		InputStream inputStream = null;

		try {
			// The file is read line by line and rejoined with "\n" only to inspect the header and
			// to decode the encrypted form.
			StringBuilder fileString = new StringBuilder();
			String line;
		
		    FileInputStream fIn = new FileInputStream(file);
	        BufferedReader input = new BufferedReader(new InputStreamReader(fIn));
	
	        line = input.readLine();
	        while(line != null) {
	            fileString = fileString.append(line).append("\n");
	            line = input.readLine();
	        }
	        input.close();
			fIn.close();
	
			String header = fileString.substring(0, 4);
			if (header.equals("YPK1")) {
				Tools.log(" derypte serverlist.xml");
				// The header is cut off, and the "\n" added while reading plus any tabs are
				// removed before Base64 decoding, so a wrapped or single-line body decodes the
				// same.
				byte[] bytes = Base64.decode(fileString.substring("YPK1".length()).replace("\n", "").replace("\t", ""), Base64.DEFAULT);
				// Uses the same key as encrypt, so a file written by saveXml with encryption on
				// decodes back to its XML.
				bytes = RC4.RC4Base(bytes, "RC4_KEY_PLACEHOLDER");
				inputStream = new ByteArrayInputStream(bytes);
			}  else {
				// 如加密开关关闭时，serverlist不加密，可直接用
				Tools.log("serverlist not crypt");
				// Reopened rather than built from fileString, so the parser gets the file's
				// original bytes.
				inputStream = new FileInputStream(file);
			}

		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}

		return inputStream;
	}
	
	/**
	 * Reads the saved XML and overwrites the same file with "YPK1" followed by the Base64 of its
	 * RC4 bytes; a missing file is left alone, and any exception is only logged.
	 */
	void encrypt() {
		try {
			String path = MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml";
			
			File file = new File(path);
			if(file.exists()) {
				StringBuffer fileString = new StringBuffer();
				String line;
				FileInputStream fIn = new FileInputStream(path);
				BufferedReader input = new BufferedReader(new InputStreamReader(fIn));
				line = input.readLine();
				while(line != null) {
					fileString.append(line).append("\n");
					line = input.readLine();
				}
				input.close();
				fIn.close();	
				
				byte[] jmXml = RC4.RC4Base(fileString.toString().getBytes(), "RC4_KEY_PLACEHOLDER");
				String jmBase64 = Base64.encodeToString(jmXml, Base64.DEFAULT);
				// Base64.DEFAULT wraps its output with line breaks; removing them keeps the whole
				// body on one line after the header.
				jmBase64 = jmBase64.replace("\n", "");
				
				jmBase64 = "YPK1" + jmBase64;
				FileOutputStream out = new FileOutputStream(file);
				out.write(jmBase64.getBytes());
				out.close();
			}
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}
	}
	
	public String getMapValue(String key) {
		return mWebsiteMap.get(key);
	}

	/**
	 * Returns the live list, not a copy; changes by the caller reach the next saveXml.
	 */
	public ArrayList<String> getServerInfos() {
		return mServerInfos;
	}
	
	/**
	 * A "vec" tag inside the m_JumpServerInfo data written by saveXml is added to mJumpServerInfos,
	 * every other one to mServerInfos. A file that decrypt cannot read leaves both lists as they are.
	 */
	public void parseXml() {
		// Returns immediately once a parse has succeeded, so repeated calls do not append the same
		// entries again. Entries are appended to the lists, which are not emptied first.
		if(mIsParsedXml)
			return;
		
		try {
			String path = MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml";
			File file = new File(path);
			if (file.exists()) {
				InputStream inputStream = decrypt(file);
				if (inputStream == null) {
					return;
				}

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(inputStream, "UTF-8");
				int eventType = xpp.getEventType();
				// isWebsite is true from a group named "website" until a group closes;
				// isJumpServer follows the name of the last data tag outside that group.
				boolean isWebsite = false;
				boolean isJumpServer = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (xpp.getName().equals("vec")) {
							if (isJumpServer) {
								mJumpServerInfos.add(xpp.getAttributeValue(null, "value"));
							} else {
								mServerInfos.add(xpp.getAttributeValue(null, "value"));
							}

						} else if (xpp.getName().equals("group")) {
							if ("website".equals(xpp.getAttributeValue(null, "name"))) {
								isWebsite = true;
							}
						} else if ("data".equals(xpp.getName()) && isWebsite) {
							String key = xpp.getAttributeValue(null, "name");
							String value = xpp.getAttributeValue(null, "value");
							mWebsiteMap.put(key, value);
						} else if ("data".equals(xpp.getName())) {
							// Every other data tag resets the flag. In the layout saveXml writes,
							// vec tags under m_ServerInfo therefore go to mServerInfos and those
							// under m_JumpServerInfo go to mJumpServerInfos.
							isJumpServer = "m_JumpServerInfo".equals(xpp.getAttributeValue(null, "name"));
						} 
						break;

					case XmlPullParser.END_TAG:
						// Closing group tags are matched ignoring case, while opening ones must be
						// named exactly "group".
						if (xpp.getName().equalsIgnoreCase("group")) {
							isWebsite = false;
						}

					default:
						break;
					}
					eventType = xpp.next();
				}
				inputStream.close();

				// Reached only when the file exists and parsing finished without exception; a
				// missing or unreadable file leaves the flag false, so a later call tries again.
				mIsParsedXml = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole file from the in-memory state, replacing any existing one. The global
	 * section and the class, group and data attributes are fixed text; only the vec values and
	 * website entries vary.
	 */
	public void saveXml() {
		try {
			Tools.log("save ServerList");
			File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + "/res/Setting/ServerList.xml");

			FileOutputStream stream = new FileOutputStream(file);
			XmlSerializer xmlSerial = XmlPullParserFactory.newInstance().newSerializer();
			xmlSerial.setOutput(stream, "utf-8");
			xmlSerial.startDocument("utf-8", true); 

			xmlSerial.startTag(null,"root");
			xmlSerial.attribute("", "desc", "服务器列表");
			xmlSerial.attribute("", "ver", "1");
			xmlSerial.startTag(null,"global");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "include");
			xmlSerial.attribute("", "name", "wtypes.h");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "include");
			xmlSerial.attribute("", "name", "GlobalDefs.h");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "include");
			xmlSerial.attribute("", "name", "ClassInfo.h");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "includestd");
			xmlSerial.attribute("", "name", "string");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "using");
			xmlSerial.attribute("", "name", "std::string");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			xmlSerial.endTag(null, "global");
			
			xmlSerial.startTag(null,"class");
			xmlSerial.attribute("", "classfile", "GameServerList.h");
			xmlSerial.attribute("", "name", "GameServerList");
			xmlSerial.attribute("", "desc", "");
	
			//serverinfo
			xmlSerial.startTag(null,"group");
			xmlSerial.attribute("", "name", "ServerList");
			xmlSerial.attribute("", "desc", "");
			
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "vector");
			xmlSerial.attribute("", "eref", "string");
			xmlSerial.attribute("", "name", "m_ServerInfo");
			xmlSerial.attribute("", "value", "");
			xmlSerial.attribute("", "desc", "");
			
			// With no servers, a single placeholder vec is written; a later parseXml reads it back
			// as a real entry of mServerInfos.
			if(mServerInfos.size() > 0) {
				for(int i = 0; i < mServerInfos.size(); ++i) {
					xmlSerial.startTag(null, "vec");
					xmlSerial.attribute("", "value", mServerInfos.get(i));
					xmlSerial.endTag(null, "vec");
				}
			} else {
				xmlSerial.startTag(null, "vec");
				xmlSerial.attribute("", "value", "无|127.0.0.1|9002|1");
				xmlSerial.endTag(null, "vec");
			}
			
			xmlSerial.endTag(null, "data");
			
			//jump serverinfo
			if(mJumpServerInfos.size() > 0) {	
				// The m_JumpServerInfo data is written only when there are jump entries, and after
				// m_ServerInfo, matching how parseXml switches lists by data name.
				xmlSerial.startTag(null,"data");
				xmlSerial.attribute("", "type", "vector");
				xmlSerial.attribute("", "eref", "string");
				xmlSerial.attribute("", "name", "m_JumpServerInfo");
				xmlSerial.attribute("", "value", "");
				xmlSerial.attribute("", "desc", "");
				
				for(int i = 0; i < mJumpServerInfos.size(); ++i) {
					xmlSerial.startTag(null, "vec");
					xmlSerial.attribute("", "value", mJumpServerInfos.get(i));
					xmlSerial.endTag(null, "vec");
				}
				
				xmlSerial.endTag(null, "data");
			}
			
			xmlSerial.endTag(null, "group");
			
			//website
			xmlSerial.startTag(null,"group");
			xmlSerial.attribute("", "name", "website");
			xmlSerial.attribute("", "desc", "网站");
			// A null map value is written as an empty value attribute, so after a reload that key
			// maps to "".
			for (String key : mWebsiteMap.keySet()) {
				xmlSerial.startTag(null,"data");
				xmlSerial.attribute("", "type", "string");
				xmlSerial.attribute("", "name", key);
				
				if(mWebsiteMap.get(key) != null) {
					xmlSerial.attribute("", "value", mWebsiteMap.get(key));
				} else {
					xmlSerial.attribute("", "value", "");
				}
				
				xmlSerial.attribute("", "desc", "");
				xmlSerial.endTag(null, "data");
			}
			
			// m_IsMulti sits inside the website group, so parseXml reads it into mWebsiteMap as
			// m_IsMulti with value "true", and from then on the loop above writes it as well.
			xmlSerial.startTag(null,"data");
			xmlSerial.attribute("", "type", "bool");
			xmlSerial.attribute("", "name", "m_IsMulti");
			xmlSerial.attribute("", "value", "true");
			xmlSerial.attribute("", "desc", "");
			xmlSerial.endTag(null, "data");
			
			//website
			xmlSerial.endTag(null,"group");

			xmlSerial.endTag(null, "class");

			xmlSerial.endTag(null, "root");
			xmlSerial.endDocument(); 
	 
			// The stream is flushed and closed before encrypt rereads the same file; with
			// GlobalStatus.isEncryptServerList off, the file stays plain XML, which decrypt also
			// accepts.
			stream.flush();
			stream.close();
			
			//加密ServerList.xml
			if(GlobalStatus.isEncryptServerList)
				encrypt();
			
		} catch (Exception e) {
			Tools.printExceptionInfo(e);
		}

	}
	
	/**
	 * Stores the caller's list itself, so later edits to it reach saveXml, and parseXml would
	 * append into it.
	 */
	public void setJumpServerInfos(ArrayList<String> jumpServerInfos) {
		this.mJumpServerInfos = jumpServerInfos;
	}
	
	/**
	 * The given list becomes mServerInfos itself, shared with the caller in the same way.
	 */
	public void setServerInfos(ArrayList<String> serverInfos) {
		this.mServerInfos = serverInfos;
	}
}
