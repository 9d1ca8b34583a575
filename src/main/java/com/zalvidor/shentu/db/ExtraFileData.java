/*
 * Works out which files under the extra resource directory for the current server must be
 * downloaded, checks and unpacks each downloaded file, and reuses content already on disk instead
 * of downloading it again. calcDiffFileList builds diffFileList from the server control file,
 * prefixes each path with the server ID and drops any entry whose target resolves outside the
 * extra directory. It then loads extra.json into extraMap and moves each entry whose
 * pre-encryption MD5 is already on disk into allList, after copying or unzipping it locally.
 * Element 0 of diffFileList is the current file: getDiffFilePath and getDiffFileUrl name it, and
 * dealDownFile checks it, unpacks it and records it in extraMap. saveExtraJsonFile writes extraMap
 * back to extra.json and empties it.
 */
package com.zalvidor.shentu.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ExtraFileData extends BaseFileData 
{
	/**
	 * Under the single key "md5list", maps a pre-encryption MD5 to the set of paths (relative to
	 * /res/extra/) that hold that content; loaded from and saved to extra.json.
	 */
	private Map<String, Map<String, HashSet<String>>> extraMap = new HashMap<String, Map<String, HashSet<String>>>();
	
	public ExtraFileData() 
	{
		// Relative to the writable path; it captures sServerID when constructed, and init rebuilds
		// it the same way.
		mPath = "/res/extra/" + GlobalStatus.sServerID + "/filelist.txt";
	}
	
	/**
	 * 校验下载后的文件是否正确。
	 * @param savePath 保存路径
	 * @param fileListSize 控制文件中文件大小
	 * @param downMd5 控制文件中MD5
	 */
	private Constants.ErrorCode checkFile(String savePath, String fileName, long fileServerSize, long fileListSize, long downSize, String downMd5)
	{
		// NULL means the file passed. Checks run in a fixed order (exists, server size vs
		// control-file size, server size vs downloaded size, MD5), and only the first failure is
		// returned and written to sCheckFailureErrorMessage.
		Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
		File saveFile = new File(savePath);
		
		if (saveFile.exists() == false)
		{
			errorCode = Constants.ErrorCode.EXTRA_NOT_EXIST;
			return errorCode;
		}
		
		String clientMd5 = MD5Util.getFileMD5(saveFile);
		
		if (fileServerSize != fileListSize)
		{
			Tools.log(fileName + " size server = " + fileServerSize + "  filelist = " + fileListSize);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileListSize + "   实际文件大小:" + fileServerSize;
			errorCode = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_LIST;
		}
		else if (fileServerSize != downSize)
		{
			Tools.log(fileName + " size server = " + fileServerSize + "  server = " + downSize);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileListSize + "   实际文件大小:" + downSize;
			errorCode = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN;
		}
		else if (clientMd5.equals(downMd5) == false)
		{
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件MD5不对。控制文件中MD5:" + downMd5 + "   实际文件MD5:" + clientMd5;
			Tools.log(fileName + " md5 client = " + clientMd5 + "  down = " + downMd5);
			errorCode = Constants.ErrorCode.EXTRA_MD5;
		}
		
		return errorCode;
	}
	
	/**
	 * Returns true when the file was restored locally and needs no download. Archives come from
	 * the cache copy keyed by the file's new MD5 rather than from sameVersionFilePath, and are
	 * unzipped into the directory containing the target; other files are copied from
	 * sameVersionFilePath.
	 */
	private boolean copyOrUnzipFileFromSameVersionDir(FileDetailInfo fileInfo, String sameVersionFilePath)
	{
		boolean noNeedDown = true;
		String fileName = FileUtil.getFileNameWithSuffix(fileInfo.getPath());
		String path = MainApplication.getInstance().getWritablePath() + "/res/extra/" + fileInfo.getPath();
		
		if (UnzipUtil.isNeedUnzip(fileName))
		{
			String cacheFilePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fileInfo.getMd5() + "/" + FileUtil.getFileNameWithSuffix(fileInfo.getPath());
			
			if (new File(cacheFilePath).exists())
			{
				String unzipPath = FileUtil.getLastFileDir(path);
				Tools.log("unzip file from " + cacheFilePath + " to " + unzipPath);
				UnzipUtil.unZip(cacheFilePath, unzipPath, true);
			}
			else
			{
				noNeedDown = false;
			}
		}
		else
		{
			if (new File(sameVersionFilePath).exists())
			{
				Tools.log("copy file from " + sameVersionFilePath + " to " + path);
				FileUtil.saveFile(sameVersionFilePath, path);
			}
			else
			{
				noNeedDown = false;
			}
		}
		
		return noNeedDown;
	}
	
	/**
	 * 删除MD5修改了的文件对应缓存的文件
	 * @param fileInfo
	 */
	private void deleteOldMd5CacheFile(FileDetailInfo fileInfo)
	{
		if (UnzipUtil.isNeedUnzip(FileUtil.getFileNameWithSuffix(fileInfo.getPath())))
		{
			// Nothing is removed when the MD5 did not change (compared ignoring case) or there was
			// no old MD5; otherwise the whole cache directory for the old MD5 is deleted.
			if (fileInfo.getMd5().equalsIgnoreCase(fileInfo.getOldMd5()) == false && fileInfo.getOldMd5().isEmpty() == false)
			{
				String cacheFilePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fileInfo.getOldMd5() + "/";
				File cacheFile = new File(cacheFilePath);
				
				if (cacheFile.exists())
				{
					Tools.log("delete cache file which md5 is old = " + cacheFilePath);
					FileUtil.deleteFile(cacheFile);
				}
			}
		}
	}
	
	/**
	 * 查找之前已经下载好了相同版本的文件，这个文件可能是压缩包也可能不是压缩包，可能是非压缩文件解压后的文件。
	 */
	private void findSameVersion()
	{
		try
		{
			// Without an md5list entry, nothing is reused and diffFileList is left as is.
			Map<String, HashSet<String>> md5Map = extraMap.get("md5list");
			
			if (md5Map != null)
			{
				ArrayList<FileDetailInfo> noNeedDownList = new ArrayList<FileDetailInfo>();
				
				for (int i = 0; i < diffFileList.size(); i++)
				{
					FileDetailInfo fileInfo = diffFileList.get(i);
					
					if (md5Map.containsKey(fileInfo.getBeforeEncryptMd5()))
					{
						HashSet<String> nameList = md5Map.get(fileInfo.getBeforeEncryptMd5());
						
						if (nameList != null && nameList.size() > 0)
						{
							// A copy is iterated: updateExtraJson adds this file's path to nameList.
							for (Object object : new ArrayList<String>(nameList)) 
							{
								String fileNameInVersionDir = object.toString();
								String sameVersionFilePath = MainApplication.getInstance().getWritablePath() + "/res/extra/" + fileNameInVersionDir;
								
								// Each path already holding this content is tried in turn, and the
								// first one that succeeds ends the search for this file.
								boolean noNeedDown = copyOrUnzipFileFromSameVersionDir(fileInfo, sameVersionFilePath);
								
								Tools.log(fileNameInVersionDir + " not need download, only need copy");
								
								if (noNeedDown)
								{
									// Records the new path under this MD5 so that later lookups in
									// the same run also find it.
									updateExtraJson(fileInfo);
									noNeedDownList.add(fileInfo);
									break;
								}
							}
						}
					}
				}
				
				// Removal waits until after the loop so diffFileList is not changed while it is
				// being indexed.
				diffFileList.removeAll(noNeedDownList);
				
				allList.addAll(noNeedDownList);
				
				noNeedDownList.clear();
			}
		}
		catch (Exception e)
		{
			Tools.printExceptionInfo(e);
		}
	}
	
	private String getExtraJsonFilePath()
	{
		return MainApplication.getInstance().getWritablePath() + "/res/extra/extra.json";
	}
	
	/**
	 * 判断路径是否位于extra目录之内
	 * @param path 要判断的路径
	 */
	private boolean isInsideExtraDir(String path)
	{
		try
		{
			// Canonical paths resolve ".." segments and symbolic links before the comparison.
			String baseDir = new File(MainApplication.getInstance().getWritablePath() + "/res/extra").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling such as ".../res/extra2" from matching; the
			// extra directory itself also counts as outside.
			return target.startsWith(baseDir + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside, so calcDiffFileList drops that
			// entry.
			return false;
		}
	}
	
	private void readExtraJsonFile()
	{
		try
		{
			String filePath = getExtraJsonFilePath();
			File extraJsonFile = new File(filePath);
			
			if (extraJsonFile.exists() == false)
			{
				// A missing extra.json leaves extraMap unchanged.
				return;
			}
			
			FileInputStream inputStream = new FileInputStream(extraJsonFile);
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			
			// Lines are joined without separators, which does not change the parsed JSON.
			while ((line = bufferedReader.readLine()) != null)
			{
				stringBuilder.append(line);
			}
			
			bufferedReader.close();
			inputStream.close();
			
			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, Map<String, HashSet<String>>>>(){}.getType();
			// This replaces the whole map. If reading or parsing throws, or the file is empty, the
			// earlier map is kept.
			Map<String, Map<String, HashSet<String>>> readMap = gson.fromJson(stringBuilder.toString(), type);
			
			if (readMap != null)
			{
				extraMap = readMap;
			}
		}
		catch (Exception e)
		{
			Tools.printExceptionInfo(e);
		}
	}
	
	/**
	 * 如果是压缩文件，将文件存在磁盘的缓存目录中
	 * @param fileInfo
	 * @param path
	 */
	private void saveFileToCache(FileDetailInfo fileInfo, String path)
	{
		if (UnzipUtil.isNeedUnzip(FileUtil.getFileNameWithSuffix(fileInfo.getPath())))
		{
			// This path is built the same way copyOrUnzipFileFromSameVersionDir builds its cache
			// path, so a later file with the same content can be unzipped from here.
			String savePath = MainApplication.getInstance().getWritablePath() + "/res/extra/cache/" + fileInfo.getMd5() + "/" + FileUtil.getFileNameWithSuffix(fileInfo.getPath());
			
			Tools.log("save file to cache " + savePath);
			
			FileUtil.saveFile(path, savePath);
		}
	}
	
	/**
	 * 更新md5和对应的文件路径
	 * @param fileInfo
	 */
	private void updateExtraJson(FileDetailInfo fileInfo)
	{
		// Makes sure "md5list" exists before the lookup below.
		if (extraMap.isEmpty())
		{
			HashMap<String, HashSet<String>> md5Map = new HashMap<String, HashSet<String>>();
			extraMap.put("md5list", md5Map);
		}
		
		Map<String, HashSet<String>> md5Map = extraMap.get("md5list");
		
		if (md5Map == null)
		{
			md5Map = new HashMap<String, HashSet<String>>();
		}
		
		// Adds this path under its new pre-encryption MD5, creating the set if needed.
		if (md5Map.containsKey(fileInfo.getBeforeEncryptMd5()))
		{
			HashSet<String> nameList = md5Map.get(fileInfo.getBeforeEncryptMd5());
			
			if (nameList != null)
			{
				nameList.add(fileInfo.getPath());
			}
		}
		else
		{
			HashSet<String> nameList = new HashSet<String>();
			nameList.add(fileInfo.getPath());
			md5Map.put(fileInfo.getBeforeEncryptMd5(), nameList);
		}
		
		// Example: for path "7/a.zip" moving from old MD5 X to new MD5 Y, the set for Y gains the
		// path and the set for X loses it; X is dropped once its set is empty.
		if (md5Map.containsKey(fileInfo.getOldMd5()))
		{
			HashSet<String> nameList = md5Map.get(fileInfo.getOldMd5());
			
			if (nameList != null)
			{
				nameList.remove(fileInfo.getPath());
				
				// 旧md5已没有对应的文件时，删除这个键
				if (nameList.size() == 0)
				{
					md5Map.remove(fileInfo.getOldMd5());
				}
			}
		}
	}
	
	/**
	 * 判断哪些文件需要下载，将服务器的文件列表与本地的文件列表做比较
	 * @param file 从服务器下载的控制文件
	 */
	public void calcDiffFileList(File file)
	{
		// The list from an earlier run is cleared before it is replaced.
		if (diffFileList != null)
		{
			diffFileList.clear();
		}
		
		File localFile = new File(MainApplication.getInstance().getWritablePath() + mPath);
		boolean localExist = localFile.exists();
		
		// 本地控制文件存在，与本地控制文件相比较，获取变化的文件列表
		if (localExist)
		{
			// Only files that differ between the local control file and the downloaded one are
			// kept.
			diffFileList = getDiffFileList(localFile, file);
		}
		else//如果不存在，则将全部的变化数据填入diffFileList中。
		{
			diffFileList = getFileList(file);
		}
		
		// 拼接ServerID
		for (int i = 0; i < diffFileList.size(); i++)
		{
			// Example: server ID 7 and path "/ui/a.png" give "7/ui/a.png", which later lookups
			// place under /res/extra/.
			diffFileList.get(i).setPath(GlobalStatus.sServerID + diffFileList.get(i).getPath());
		}
		
		// 去掉路径不在extra目录中的文件
		String writablePath = MainApplication.getInstance().getWritablePath();
		
		// Walks backwards so that removing an entry does not shift entries not yet visited.
		for (int i = diffFileList.size() - 1; i >= 0; i--)
		{
			FileDetailInfo fileInfo = diffFileList.get(i);
			boolean inside = isInsideExtraDir(writablePath + "/res/extra/" + fileInfo.getPath());
			
			if (inside && UnzipUtil.isNeedUnzip(FileUtil.getFileNameWithSuffix(fileInfo.getPath())))
			{
				// Archives are also written to a cache path built from their MD5, so that path
				// must lie inside the extra directory as well.
				inside = isInsideExtraDir(writablePath + "/res/extra/cache/" + fileInfo.getMd5() + "/" + FileUtil.getFileNameWithSuffix(fileInfo.getPath()));
			}
			
			if (inside == false)
			{
				Tools.log("skip file outside extra dir = " + fileInfo.getPath());
				diffFileList.remove(i);
			}
		}
		
		// 读取extra.json，该文件维护磁盘上的文件路径和MD5的关系，避免重复下载相同的资源。
		readExtraJsonFile();
		
		// 判断md5列表中是否有要下载文件的md5，如果有就不用下载，改为copy
		findSameVersion();
	}
	
	/**
	 * 在下载、校验后，处理下载下来的文件。
	 */
	public Constants.ErrorCode dealDownFile(long serverFileSize, long fileListSize, long downSize, String downMd5)
	{
		// Works on element 0 of diffFileList, the same entry that getDiffFilePath and
		// getDiffFileUrl name.
		Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
		String relativePath = getDiffFilePath();
		String fileName = FileUtil.getFileNameWithSuffix(relativePath);
		String savePath = MainApplication.getInstance().getWritablePath() + relativePath;
		
		Tools.log("save path = " + savePath);
		
		// 校验，升级完一个就校验一个。
		errorCode = checkFile(savePath, fileName, serverFileSize, fileListSize, downSize, downMd5);
		
		if (errorCode != Constants.ErrorCode.NULL)
		{
			return errorCode;
		}
		
		// Only files ending in "zip" get extra handling; any other file is only checked.
		if (FileUtil.getFileSuffix(relativePath).equals("zip"))
		{
			if (UnzipUtil.isNeedUnzip(fileName))
			{
				String unzipPath = FileUtil.getLastFileDir(MainApplication.getInstance().getWritablePath() + relativePath);
				// Whether unzipping creates a directory depends on the name of the target
				// directory.
				boolean createDir = UnzipUtil.isCreateDir(FileUtil.getLastFileDirName(unzipPath));
				boolean unzipSuccess = UnzipUtil.unZip(savePath, unzipPath, createDir);
				
				// On success the entry is recorded in extraMap and copied to the cache before the
				// downloaded archive is deleted; the cache copy must come first because it is made
				// from the archive.
				if (unzipSuccess == false)
				{
					GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件解压失败";
					errorCode = Constants.ErrorCode.UNZIP;
				}
				else
				{
					// 更新md5和对应的文件名
					updateExtraJson(diffFileList.get(0));

					// 如果是压缩文件，将文件存在磁盘的缓存目录中
					saveFileToCache(diffFileList.get(0), savePath);
					
					// 删除MD5修改了的文件对应缓存的文件
					deleteOldMd5CacheFile(diffFileList.get(0));
					
					// 删除压缩包
					FileUtil.deleteFile(savePath);
				}
			}
			else
			{
				// 如果要下载的文件就是压缩包，更新md5和对应的文件名
				updateExtraJson(diffFileList.get(0));
			}
		}
		
		return errorCode;
	}
	
	/**
	 * 输出extra下当前服务器目录中的文件路径
	 */
	public String deleteFile()
	{
		// Only logs the absolute paths of files in this server's directory and returns null;
		// nothing is deleted.
		String serverDir = MainApplication.getInstance().getWritablePath() + "/res/extra/" + String.valueOf(GlobalStatus.sServerID);
		ArrayList<String> fileList = FileUtil.getDirSubFileAbsolutPath(serverDir);
		
		for (int i = 0; i < fileList.size(); i++)
		{
			Tools.log(fileList.get(i));
		}
		
		return null;
	}
	
	public String getDiffFilePath()
	{
		if (diffFileList == null || diffFileList.size() == 0)
		{
			return "";
		}
		
		return "/res/extra/" + diffFileList.get(0).getPath();
	}
	
	public String getDiffFileUrl()
	{
		if (diffFileList == null || diffFileList.size() == 0)
		{			
			return "";
		}
		
		// mURL joined with the current entry's relative path.
		return mURL + diffFileList.get(0).getPath();
	}
	
	public String getDiffFileUrl(int index)
	{
		if (diffFileList == null || diffFileList.size() == 0)
		{			
			return "";
		}
		
		// An index past the end of urlList gives an empty string instead of a URL.
		if (index < urlList.size())
		{
			return urlList.get(index) + diffFileList.get(0).getPath();
		}
		
		return "";
	}
	
	public String getFileDataUrl()
	{
		return mURL + GlobalStatus.sServerID + "/filelist.txt";
	}
	
	public String getFileDataUrl(int index)
	{
		if (index < urlList.size())
		{
			return urlList.get(index) + GlobalStatus.sServerID + "/filelist.txt";
		}
		
		return "";
	}
	
	public void init()
	{
		// Rebuilds the control-file path from the current server ID.
		mPath = "/res/extra/" + String.valueOf(GlobalStatus.sServerID) + "/filelist.txt";
	}
	
	/**
	 * 保存extra.json
	 */
	public void saveExtraJsonFile()
	{
		Gson gson = new Gson();
		// Serialized before clearing, so extraMap is empty afterwards even if writing fails;
		// calcDiffFileList reloads it from disk.
		String jsonContent = gson.toJson(extraMap);
		
		extraMap.clear();
		
		String extraJsonPath = getExtraJsonFilePath();

		try
		{
			File extraJsonFile = new File(extraJsonPath);
			
			if (extraJsonFile.exists() == false)
			{
				FileUtil.createFile(extraJsonPath);
			}
			
			// FileWriter replaces the whole file rather than appending to it.
			FileWriter fileWriter = new FileWriter(extraJsonFile);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(jsonContent);
			bufferedWriter.flush();
			bufferedWriter.close();
			fileWriter.close();
		}
		catch (Exception e)
		{
			Tools.printExceptionInfo(e);
		}
	}
}
