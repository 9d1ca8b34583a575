package com.zalvidor.shentu.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具。任何条目都不能写到目标目录之外(zip-slip): 这样的条目会使整个解压失败。
 * Unzip helpers. No entry may be written outside the destination folder (zip-slip): such an
 * entry fails the whole unzip.
 */
public class UnzipUtil {

    /**
     * 异步解压完成时发给 Handler 的 what, obj 为压缩包名
     * The what sent to the handler when an unzip on the worker thread succeeded; obj is the zip
     * name.
     */
    public static final int MSG_UNZIP_SUCCESS = 1;

    /**
     * 异步解压失败时发给 Handler 的 what, obj 为压缩包名
     * The what sent when it failed; obj is the zip name.
     */
    private static final int MSG_UNZIP_FAILURE = 0;

    /**
     * 解压文件到目标目录
     * Unpacks the zip file at zipPath into destDir.
     *
     * @param createDir 目标目录不存在时是否创建; 为 false 且目录不存在则解压失败
     *                  whether destDir is created when missing; when false and it is missing,
     *                  the unzip fails
     * @return 是否成功 whether every entry was unpacked
     */
    public static boolean unZip(String zipPath, String destDir, boolean createDir) {
        File dir = new File(destDir);
        if (!dir.isDirectory()) {
            if (!createDir) {
                Tools.log("unzip dest dir not exist = " + destDir);
                return false;
            }
            dir.mkdirs();
        }

        try {
            InputStream in = new FileInputStream(zipPath);
            try {
                unZipStream(in, dir);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Tools.log("unzip failure = " + zipPath);
            Tools.printExceptionInfo(e);
            return false;
        }
    }

    /**
     * 在工作线程中解压流(例如assets中的压缩包)到目标目录(不存在则创建), 完成后向 handler 发送
     * what 为 1、obj 为 zipName 的消息; 失败时发送 what 为 0 的消息。流在解压后关闭。
     * Unpacks the stream (e.g. a zip from assets) into destDir, created when missing, on a worker
     * thread. Afterwards the handler gets a Message with what 1 and obj zipName; on failure what
     * is 0 instead. The stream is closed when done.
     */
    public static void unZip(final InputStream inputStream, final String destDir, final String zipName, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    try {
                        File dir = new File(destDir);
                        if (!dir.isDirectory()) {
                            dir.mkdirs();
                        }
                        unZipStream(inputStream, dir);
                        success = true;
                    } finally {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Tools.log("unzip failure = " + zipName);
                    Tools.printExceptionInfo(e);
                    success = false;
                }

                Message msg = handler.obtainMessage();
                msg.what = success ? MSG_UNZIP_SUCCESS : MSG_UNZIP_FAILURE;
                msg.obj = zipName;
                handler.sendMessage(msg);
            }
        }, "unzip-" + zipName).start();
    }

    /**
     * 下载后是否需要解压: 所有 .zip 文件都解压, 其他文件不解压
     * Whether a downloaded file is unpacked: every ".zip" file is, nothing else is.
     */
    public static boolean isNeedUnzip(String fileName) {
        return fileName.endsWith(".zip");
    }

    /**
     * 解压的目标目录不存在时是否创建: 有名字的目录(不是 ""、"."、"..")就创建
     * Whether a missing destination folder of this name is created: any real folder name is;
     * "", "." and ".." are not.
     */
    public static boolean isCreateDir(String dirName) {
        return !dirName.isEmpty() && !dirName.equals(".") && !dirName.equals("..");
    }

    /**
     * 逐条解压; 条目的规范路径不在 destDir 之内时抛出 IOException
     * Unpacks entry by entry; an entry whose canonical path leaves destDir throws IOException.
     */
    private static void unZipStream(InputStream inputStream, File destDir) throws IOException {
        String basePath = destDir.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        ZipInputStream zis = new ZipInputStream(inputStream);
        byte[] buf = new byte[8192];
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File target = new File(destDir, entry.getName());
            String targetPath = target.getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
                throw new IOException("zip entry outside dest dir: " + entry.getName());
            }

            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
            zis.closeEntry();
        }
    }
}
