/*
 * Works out which files need downloading by comparing a locally saved full-list file with a newly
 * fetched one, and writes the merged result back. readFile turns comma-separated lines into
 * FileDetailInfo entries. getDiffFileList and getFileList build the list of files still to fetch
 * from those entries, and getDiffFileList also rebuilds allList from the current file. The
 * accessors and removeItemFromDiffList read and shrink diffFileList from its head, and nothing in
 * these methods assigns it. Each removal merges the head entry into allList, and saveFullListFile
 * then writes allList out and empties it.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class BaseFileData {
    /**
     * Queue of entries still to fetch, consumed from index 0; null and empty are both treated as
     * "nothing to download".
     */
    protected ArrayList<FileDetailInfo> diffFileList = null;
    /**
     * Entries destined for the next saved full-list file; getDiffFileList and
     * removeItemFromDiffList fill it, and saveFullListFile empties it.
     */
    protected ArrayList<FileDetailInfo> allList = new ArrayList<FileDetailInfo>();
    protected String mPath = "";
    protected String mURL = "";
    protected ArrayList<String> urlList = new ArrayList<String>();

    /**
     * Reads one entry per line and stops at the first empty line; a missing file gives an empty
     * list, and a read or parse error returns the entries parsed so far.
     */
    private ArrayList<FileDetailInfo> readFile(File file) {
        ArrayList<FileDetailInfo> entries = new ArrayList<FileDetailInfo>();
        if (file.exists()) {
            try (BufferedReader bReader = new BufferedReader(new FileReader(file))) {
                String lineContent = "";
                while ((lineContent = bReader.readLine()) != null) {
                    if (lineContent.equals("")) {
                        break;
                    }
                    String[] fields = lineContent.split(",");
                    FileDetailInfo fInfo = new FileDetailInfo();
                    // Lines with four or more fields become entries; backslashes in the path
                    // become '/', and the md5 also seeds the before-encrypt md5 until a Contrast
                    // line replaces it.
                    if (fields.length > 3) { // 数据格式正确
                        fInfo.setPath(fields[0].replace("\\", "/").trim());
                        // A non-numeric size throws, which ends the whole read at this line.
                        fInfo.setSize(Integer.parseInt(fields[1].trim()));
                        fInfo.setMd5(fields[2].trim());
                        fInfo.setOldMd5("");
                        fInfo.setBeforeEncryptMd5(fields[2].trim());
                        fInfo.setStatus(Integer.parseInt(fields[3].trim()));

                        entries.add(fInfo);
                    } else if (fields.length == 3 && fields[0].contains("Contrast")) { // 解密前的MD5
                        String contrastPath = fields[0].replace("\\", "/");
                        int index = contrastPath.indexOf("_");
                        String fileName = contrastPath.substring(0, index) + ".zip";
                        for (int i = 0; i < entries.size(); ++i) {
                            if (entries.get(i).getPath().equals(fileName)) {
                                entries.get(i).setBeforeEncryptMd5(fields[2].trim());
                            }
                        }
                    }
                }
                bReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    public void addUrl(String url) {
        urlList.add(url);
    }

    /**
     * Adds up the int sizes of the non-null queued entries into a long; gives 0 when the queue is
     * null or empty.
     */
    public long calcDownSumSize() {
        long size = 0;
        if (diffFileList != null) {
            Tools.log("diffFileList size = " + diffFileList.size());
            if (diffFileList.size() > 0) { // 列表中有需要下载的文件
                for (int i = 0; i < diffFileList.size(); ++i) {
                    if (diffFileList.get(i) != null) {
                        size += diffFileList.get(i).getSize();
                    }
                }
            }
        }
        return size;
    }

    /**
     * 更新数据库与本机文件做比较
     *
     * @return list 差异文件列表list
     */
    public ArrayList<FileDetailInfo> getDiffFileList(File crtFullListFile, File newFullListFile) {
        ArrayList<FileDetailInfo> list = null;
        // 确认本机是否已经存在数据库
        if (!crtFullListFile.exists()) { // 不存在数据库 or 新安装状态
            if (newFullListFile.exists()) { // 下载到了新全列表文件，可以直接使用
                list = getFileList(newFullListFile);
            }
        } else {
            allList.clear();

            ArrayList<FileDetailInfo> curList = readFile(crtFullListFile);
            // A missing new file reads as an empty list, so this branch returns an empty list
            // rather than null.
            list = readFile(newFullListFile);
            ArrayList<FileDetailInfo> needDelList = new ArrayList<>();
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i).getSize() == 0) {
                    needDelList.add(list.get(i));
                }
            }
            // 逐条比较

            for (int i = 0; i < curList.size(); ++i) {
                FileDetailInfo curInfo = curList.get(i);
                for (int j = 0; j < list.size(); ++j) {
                    FileDetailInfo newInfo = list.get(j);
                    if (!curInfo.getPath().equals(newInfo.getPath())) {
                        continue;
                    }

                    // 保证newInfo的oldMD5数据正确
                    newInfo.setOldMd5(curInfo.getBeforeEncryptMd5());
                    // 验证MD5是否相同
                    if (curInfo.getMd5().trim().equals(newInfo.getMd5().trim())) { // 服务器上和本机的MD5一致，则将数据删除
                        needDelList.add(newInfo);
                    } else {
                        // 提取解密前MD5值，再检查一次，如果相同，则从下载文件列表里删除
                        if (curInfo.getBeforeEncryptMd5().trim().equals(newInfo.getBeforeEncryptMd5().trim())) {
                            needDelList.add(newInfo);
                        }
                    }
                    // Only the first new entry with the same path is compared.
                    break;
                }
                // Every current entry with a non-zero size is carried into allList, changed or
                // not; changed ones are updated later when removeItemFromDiffList handles their
                // download.
                if (curList.get(i).getSize() != 0) {
                    allList.add(curList.get(i));
                }
            }

            list.removeAll(needDelList);
            needDelList.clear();
            curList.clear();
        }
        return list;
    }

    /**
     * Trimmed md5 of the head queued entry, or "" when nothing is queued.
     */
    public String getDiffFileMD5() {
        String md5 = "";
        if ((diffFileList != null) && (diffFileList.size() != 0)) {
            md5 = diffFileList.get(0).getMd5().trim();
        }
        return md5;
    }

    /**
     * 完全读取数据库内容到list中
     *
     * @return list 需要下载列表list
     */
    protected ArrayList<FileDetailInfo> getFileList(File file) {
        if (!file.exists()) { // 不存在数据库 or 新安装状态
            return null;
        }

        // 读取数据库
        ArrayList<FileDetailInfo> list = readFile(file);

        ArrayList<FileDetailInfo> needDelList = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).getSize() == 0) {
                needDelList.add(list.get(i));
            }
        }
        list.removeAll(needDelList);
        needDelList.clear();
        return list;
    }

    public FileDetailInfo getInfoFromDiffList() {
        if ((diffFileList != null) && (diffFileList.size() > 0)) {
            return diffFileList.get(0);
        }
        return null;
    }

    /**
     * An index at or past the end gives null.
     */
    public FileDetailInfo getInfoFromDiffList(int index) {
        if ((diffFileList != null) && (diffFileList.size() > index)) {
            return diffFileList.get(index);
        }
        return null;
    }

    public String getPath() {
        return mPath;
    }

    public int getUrlNum() {
        return urlList.size();
    }

    public boolean isDiffListEmpty() {
        return (diffFileList == null) || (diffFileList.size() == 0);
    }

    /**
     * Merges the head entry into allList, either by updating the entry with the same path (md5,
     * before-encrypt md5, size, status) or by appending it, then drops the head. Call it for each
     * finished entry before saveFullListFile.
     */
    public void removeItemFromDiffList() {
        if ((diffFileList != null) && (diffFileList.size() > 0)) {
            boolean isNewEntry = true;
            FileDetailInfo fInfo = getInfoFromDiffList(0);
            if (fInfo != null) {
                for (int i = 0; i < allList.size(); ++i) {
                    if (fInfo.getPath().equals(allList.get(i).getPath())) { // 发现同样的条目，更新list
                        allList.get(i).setBeforeEncryptMd5(fInfo.getBeforeEncryptMd5());
                        allList.get(i).setMd5(fInfo.getMd5());
                        allList.get(i).setSize(fInfo.getSize());
                        allList.get(i).setStatus(fInfo.getStatus());
                        isNewEntry = false;
                        break;
                    }
                }

                if (isNewEntry) {
                    allList.add(fInfo);
                }
            }

            diffFileList.remove(0);
        }
    }

    /**
     * Writes one CRLF-terminated line per allList entry: path, size, before-encrypt md5, status.
     * The md5 column holds the before-encrypt value, which readFile later loads as both md5s.
     */
    public void saveFullListFile(File fullListFile) {
        try (FileWriter writer = new FileWriter(fullListFile);
             BufferedWriter bWriter = new BufferedWriter(writer)) {

            for (int i = 0; i < allList.size(); ++i) {
                FileDetailInfo fInfo = allList.get(i);
                // The path is written from its first '/' onward, so "root/a/b.zip" is saved as
                // "/a/b.zip".
                bWriter.write(fInfo.getPath().substring(fInfo.getPath().indexOf('/')) + ","
                                + fInfo.getSize() + ","
                                + fInfo.getBeforeEncryptMd5() + ","
                                + fInfo.getStatus() + "\r\n");
                bWriter.flush();
            }
            bWriter.close();

            writer.close();
            // allList is cleared only after a successful write; an exception leaves it intact.
            allList.clear();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public void setURL(String url) {
        mURL = url;
    }
}
