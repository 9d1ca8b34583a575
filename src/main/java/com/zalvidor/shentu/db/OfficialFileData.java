/*
 * Works out which full-package resource files still have to be downloaded, then checks and unpacks
 * each downloaded one. calcDiffFileList fills the inherited diffFileList in one of two ways: from
 * the local full.txt through getDiffFileList, or from a scan of the local resource folder pruned
 * by MD5 against files already on disk. It then drops entries for unused resource types and BGM
 * banks. getDiffFilePath, both getDiffFileUrl overloads and dealDownFile all act on element 0 of
 * that list. Besides returning an error code, a check failure stores a readable reason in
 * GlobalStatus.sCheckFailureErrorMessage.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OfficialFileData extends BaseFileData {

	/**
	 * Maps a GlobalStatus.sResourceType value to the path parts that type does not need; only
	 * removeNotNeedDown fills and empties it.
	 */
	private Map<String, ArrayList<String>> resourceTypeMap = new HashMap<String, ArrayList<String>>();

	public OfficialFileData(){
		// Relative to the writable path; calcDiffFileList looks for the list file at
		// getWritablePath() + mPath.
		mPath = "/res/full.txt";
	}

	/**
	 * Drops every diffFileList entry whose path has a known local MD5 equal, ignoring case, to the
	 * entry's MD5. Local MD5s come from the extracted-zip folder and the official resource folder;
	 * for a path present in both, the resource-folder value wins because it is merged last.
	 */
	private void calcLocalFileMd5() {
		Map<String, String> mapZipMd5 = MD5Util.getDirMD5(MainApplication.getInstance().getWritablePath() + "/zip/res/", false, "zip/res", "/res");

		Map<String, String> mapResourceMd5 = MD5Util.getDirMD5(GlobalStatus.sOfficialResourcePath, false, "/res/"
				+ GlobalStatus.sResourceType, "/res/" + GlobalStatus.sResourceType);

		// Either map may be null. If only the resource map exists it is copied into a new map, so
		// the single check below covers every case with at least one map; with both null nothing
		// is removed.
		if (mapZipMd5 == null) {
			if (mapResourceMd5 != null) {
				mapZipMd5 = new HashMap<String, String>();
				mapZipMd5.putAll(mapResourceMd5);
				mapResourceMd5.clear();
			}
		} else if (mapResourceMd5 != null) {
			mapZipMd5.putAll(mapResourceMd5);
			mapResourceMd5.clear();
		}

		if (mapZipMd5 != null) {
			// Matches are collected first and removed after the loop, so the indexed walk over
			// diffFileList never sees the list shrink.
			ArrayList<BaseFileItem> needRemoveDiffFileList = new ArrayList<BaseFileItem>();
			for (int i = 0; i < diffFileList.size(); i++) {
				String fileMd5 = diffFileList.get(i).getMd5();
				String filePath = diffFileList.get(i).getPath();
				if (mapZipMd5.get(filePath) != null) {
					if (mapZipMd5.get(filePath).equalsIgnoreCase(fileMd5)) {
						needRemoveDiffFileList.add(diffFileList.get(i));
					}
				}
			}
			diffFileList.removeAll(needRemoveDiffFileList);
			needRemoveDiffFileList.clear();
			mapZipMd5.clear();
		}

	}

	/**
	 * Returns the first failing check in the order existence, size against the list file, size
	 * against the downloaded size, then MD5, or NULL when all pass. Example: size 100,
	 * fileListSize 100, downSize 98 gives OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN without the MD5
	 * being compared, though it was already computed.
	 */
	private Constants.ErrorCode checkFile(String path, String fileName, long size, long fileListSize, long downSize,
			String downFileMD5) {
		File file = new File(path);
		// Existence is tested before the name exemptions, so GameStartSetting.xml and
		// BankNames.xml still fail when absent.
		if (!file.exists()) {
			return Constants.ErrorCode.OFFICIAL_NOT_EXIST;
		}

		// GameStartSetting.xml、BankNames.xml 不做大小和MD5校验
		if (fileName.equals("GameStartSetting.xml")) {
			return Constants.ErrorCode.NULL;
		}

		if (fileName.equals("BankNames.xml")) {
			return Constants.ErrorCode.NULL;
		}
		
		// 大小和MD5比较
		String fileMD5 = MD5Util.getFileMD5(file);
		if (size != fileListSize) {
			Tools.log(fileName + " size server = " + size + "  filelist = " + fileListSize);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileListSize + "   实际文件大小:" + size;
			return Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST;
		} else if (size != downSize) {
			Tools.log(fileName + " size server = " + size + " down = " + downSize);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileListSize + "   实际文件大小:" + downSize;
			return Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN;
		} else if (!fileMD5.equals(downFileMD5)) {
			// The comparison is case-sensitive, so downFileMD5 must use the same letter case as
			// MD5Util.getFileMD5.
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件MD5不对。控制文件中MD5:" + downFileMD5 + "   实际文件MD5:" + fileMD5;
			Tools.log(fileName + " md5 client = " + fileMD5 + "  down = " + downFileMD5);
			return Constants.ErrorCode.OFFICIAL_MD5;
		}

		return Constants.ErrorCode.NULL;
	}

	/**
	 * Every entry whose path contains both "BGM" and "bank" (case-sensitive, anywhere in the path)
	 * leaves the list, so for example "/res/sound/BGM_01.bank" is never downloaded. Its local copy
	 * is deleted only when its MD5 equals the entry's; a differing or unreadable copy stays on
	 * disk.
	 */
	private void removeBgmBank() {
			if (diffFileList.size() > 0) {
				ArrayList<BaseFileItem> needRemoveBgmBank = new ArrayList<BaseFileItem>();
				for (int i = 0; i < diffFileList.size(); i++) {
					String localPath = diffFileList.get(i).getPath();
	
					if (localPath.contains("BGM") && localPath.contains("bank")) {
						needRemoveBgmBank.add(diffFileList.get(i));
						File localBankFile = new File(MainApplication.getInstance().getWritablePath() + localPath);
						if (localBankFile.exists()) {
							String localFileMD5 = MD5Util.getFileMD5(localBankFile);
							if (localFileMD5 != null) {
								if (localFileMD5.equals(diffFileList.get(i).getMd5())) {
									FileUtil.deleteFile(localBankFile);
								}
							}
						}
					}
				}
				diffFileList.removeAll(needRemoveBgmBank);
			}
	}
	
	
	/**
	 * The table is rebuilt on each call and cleared at the end. Names match whole path parts, so
	 * under "resource0" the entry "resource" dequeues "/res/resource/..." but not
	 * "/res/resource0/...". An unknown sResourceType dequeues nothing.
	 */
	private void removeNotNeedDown() {
		// 除全包的闲置无用资源
		resourceTypeMap.put(
				"resource2",
				new ArrayList<String>(Arrays.asList("resource3", "resource4", "resource0", "map60.zip", "map61.zip",
						"map0.zip", "Setting60.zip", "Setting61.zip")));
		// Each value lists the resource folders and map or setting archives of the other types.
		// Example: under resource3, map60.zip and Setting60.zip are not listed and stay in the
		// download list, while map.zip, map61.zip and map0.zip go.
		resourceTypeMap.put("resource3",
				new ArrayList<String>(Arrays.asList("resource2", "resource4", "resource0", "map.zip", "map61.zip",
						"map0.zip", "Setting61.zip")));
		resourceTypeMap.put("resource4",
				new ArrayList<String>(Arrays.asList("resource2", "resource3", "resource0", "map.zip", "map60.zip",
						"map0.zip", "Setting60.zip")));
		resourceTypeMap.put("resource0",
				new ArrayList<String>(Arrays.asList("resource", "resource2", "resource3", "resource4", "map.zip",
						"map60.zip", "map61.zip", "Setting60.zip", "Setting61.zip")));

		Tools.log(GlobalStatus.sResourceType);
		
		if (diffFileList.size() > 0) {
				ArrayList<BaseFileItem> needRemoveUnused = new ArrayList<BaseFileItem>();
				for (int i = 0; i < diffFileList.size(); i++) {
					String localPath = diffFileList.get(i).getPath();
					
	
					ArrayList<String> resourceNameList = resourceTypeMap.get(GlobalStatus.sResourceType);
					if (resourceNameList != null) {
						for (String fileName : resourceNameList) {
							// An entry matching several names is added more than once; removeAll
							// handles the repeats.
							if (("/" + localPath + "/").contains("/" + fileName + "/")) {
								needRemoveUnused.add(diffFileList.get(i));
							}
						}
					}
				}
				diffFileList.removeAll(needRemoveUnused);
				needRemoveUnused.clear();
		}
		resourceTypeMap.clear();
	}
	
	
	/**
	 * Rebuilds the pending list from scratch, then applies the type filter before the BGM filter.
	 * Because of that order, a BGM bank under an unused resource folder is already gone when
	 * removeBgmBank runs, so its local copy is not deleted.
	 */
	public void calcDiffFileList(File localResDir) {
		if (diffFileList != null) {
			diffFileList.clear();
		}
		
		Tools.log("path = " +  MainApplication.getInstance().getWritablePath() + mPath);
		File fullTxtFile = new File(MainApplication.getInstance().getWritablePath() + mPath);
		// With a full.txt present, the list comes from comparing it with localResDir; otherwise
		// every local file is listed and calcLocalFileMd5 prunes those whose MD5 already matches.
		if (fullTxtFile.exists() && fullTxtFile.isFile()) {
			diffFileList = getDiffFileList(fullTxtFile, localResDir);
		} else {
			// 本地目录下所有文件信息
			diffFileList = getFileList(localResDir);
			// 计算md5
			calcLocalFileMd5();
		}
		// 闲置无用资源不需要下载
		removeNotNeedDown();
		// 除不需要的曲目库
		removeBgmBank();
	}
	
	
	/**
	 * Checks the file at the head of diffFileList, which must already be downloaded to the
	 * writable path. Non-zip files, and zips that UnzipUtil.isNeedUnzip rejects, return NULL once
	 * checked; a qualifying zip is extracted beside itself, and UNZIP is returned if that fails.
	 */
	public Constants.ErrorCode dealDownFile(long size, long fileListSize, long downSize, String downFileMD5) {
		boolean result = false;
		String filePath = getDiffFilePath();
		String fileName = FileUtil.getFileNameWithSuffix(filePath);
		// 下载文件的本地路径
		String localPath =  MainApplication.getInstance().getWritablePath() + filePath;
		// 进行MD5校验
		Constants.ErrorCode error = checkFile(localPath, fileName, size, fileListSize, downSize, downFileMD5);
		if (error == Constants.ErrorCode.NULL) {
			// 下载文件的扩展名
			String suffix = FileUtil.getFileSuffix(filePath);
			if (suffix.equals("zip")) {
				// 是否要解压文件
				boolean isNeedUnzip =  UnzipUtil.isNeedUnzip(fileName);
				if (isNeedUnzip) {
					// zip文件所在目录
					String fileDir =  FileUtil.getLastFileDir(MainApplication.getInstance().getWritablePath() + filePath);
					// GUIRes.zip is extracted one level deeper, into a GUIRes folder beside the
					// archive.
					if (fileName.equals("GUIRes.zip")) {
						fileDir = fileDir + "/GUIRes";
					}
					// 是否要创建文件夹
					boolean isCreateDir =  UnzipUtil.isCreateDir(FileUtil.getLastFileDirName(fileDir));
					// 解压文件
					result = UnzipUtil.unZip(localPath, fileDir, isCreateDir);
					// 删除zip文件本身
					FileUtil.deleteFile(localPath);

					// The archive was deleted just above whatever the result, so after UNZIP it is
					// no longer on disk.
					if (!result) {
						GlobalStatus.sCheckFailureErrorMessage = "错误具体信息: 文件解压失败";
						error = Constants.ErrorCode.UNZIP;
					} else{
						error = Constants.ErrorCode.NULL;
					}
				} else {
					error = Constants.ErrorCode.NULL;
				}
			} else {
				error = Constants.ErrorCode.NULL;
			}
		} 

		return error;
	}
	
	public String getDiffFilePath() {
		if (diffFileList != null && diffFileList.size() != 0) {
			return diffFileList.get(0).getPath();
		} else {
			return "";
		}
	}

	public String getDiffFileUrl() {
		if (diffFileList != null && diffFileList.size() != 0) {
			// No slash is added before the path: base "B", full-res dir "F" and path "/res/a.zip"
			// give "B/F/res/a.zip".
			return mURL + "/" + UpdateInfo.getInstance().getFullResUrl() + diffFileList.get(0).getPath();
		} else {
			return "";
		}
	}
	
	public String getDiffFileUrl(int index) {
		if (diffFileList == null || diffFileList.size() == 0) {
			return "";
		}
		
		// index picks an alternative base from urlList; an index past its end yields "", just like
		// an empty diffFileList.
		if(index < urlList.size()){
			return urlList.get(index) + "/" + UpdateInfo.getInstance().getFullResUrl() + diffFileList.get(0).getPath();
		} else {
			return "";
		}
	}
	
	public String getFileDataUrl() {
		// Location of the server's full.txt, which calcDiffFileList expects locally at mPath.
		return mURL + "/" + UpdateInfo.getInstance().getMainMd5Dir() + "/full.txt";
	}

	public String getFileDataUrl(int index) {
		if(index < urlList.size()){
			return urlList.get(index) + "/" + UpdateInfo.getInstance().getMainMd5Dir() + "/full.txt";
		} else {
			return "";
		}
	}

	
}
