package com.zalvidor.shentu.model;

import com.zalvidor.shentu.db.BaseFileItem;

/**
 * 文件列表(full.txt / filelist.txt)中的一条记录; 路径和MD5在 BaseFileItem 中
 * One entry of a file list (full.txt / filelist.txt); the path and MD5 live in BaseFileItem.
 */
public class FileDetailInfo extends BaseFileItem {
    private int size;                      // 文件大小(字节) / size in bytes
    private String oldMd5 = "";            // 本地旧版本的MD5 / MD5 of the installed version
    private String beforeEncryptMd5 = "";  // 加密前的MD5 / MD5 before encryption
    private int status;                    // 状态 / status column of the list

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOldMd5() {
        return oldMd5;
    }

    public void setOldMd5(String oldMd5) {
        this.oldMd5 = oldMd5;
    }

    public String getBeforeEncryptMd5() {
        return beforeEncryptMd5;
    }

    public void setBeforeEncryptMd5(String beforeEncryptMd5) {
        this.beforeEncryptMd5 = beforeEncryptMd5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
