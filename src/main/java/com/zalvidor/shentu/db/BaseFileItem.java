package com.zalvidor.shentu.db;

/**
 * 文件列表条目的基本信息: 路径和MD5 (FileDetailInfo 在此基础上加上大小、状态等)
 * The basic part of a file list entry: its path and MD5 (FileDetailInfo adds size, status and
 * the other MD5s).
 */
public class BaseFileItem {
    private String path = ""; // 相对路径, 例如 "/res/a.zip" / relative path, e.g. "/res/a.zip"
    private String md5 = "";  // 文件MD5 / file MD5

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
