package com.zalvidor.shentu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 文件和路径工具。路径一律使用 "/" 分隔。
 * File and path helpers. Paths are always separated by "/".
 */
public class FileUtil {

    /**
     * 创建文件(上级目录一并创建), 已存在的文件保留不动
     * Creates the file and its parent folders; an existing file is kept as it is.
     *
     * @return 对应的文件对象 the File for path, even when creating it failed
     */
    public static File createFile(String path) {
        return createFile(path, true);
    }

    /**
     * 创建文件(上级目录一并创建)
     * Creates the file and its parent folders.
     *
     * @param keepExisting true: 已存在的文件保留不动; false: 先删除已存在的文件, 再新建一个空文件
     *                     (用于重写列表文件)
     *                     true keeps an existing file as it is; false deletes it first and creates
     *                     a new empty one (used before a list file is written again)
     * @return 对应的文件对象 the File for path, even when creating it failed
     */
    public static File createFile(String path, boolean keepExisting) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!keepExisting && file.exists()) {
                deleteFile(file);
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
        }
        return file;
    }

    /**
     * 创建目录(包括所有上级目录)
     * Creates the folder and all missing parent folders.
     *
     * @return 目录是否存在 whether the folder exists afterwards
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    /**
     * 复制文件到目标路径, 目标的上级目录一并创建
     * Copies a file to destPath, creating the destination's parent folders.
     */
    public static boolean saveFile(String srcPath, String destPath) {
        return saveFile(new File(srcPath), destPath);
    }

    /**
     * 复制文件到目标路径, 目标的上级目录一并创建。源和目标是同一个文件时不做任何操作
     * (例如从缓存加载 UpdateInfo.xml 后又保存回缓存)。
     * Copies src to destPath, creating the destination's parent folders. When both name the same
     * file nothing is done, so the file is not truncated (this happens when the cached
     * UpdateInfo.xml is loaded and then saved back to the cache).
     *
     * @return 是否复制成功 whether the copy succeeded
     */
    public static boolean saveFile(File src, String destPath) {
        File dest = new File(destPath);
        try {
            if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
                return src.isFile();
            }

            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }

    /**
     * 删除文件或目录(连同目录中的全部内容)
     * Deletes a file, or a folder with everything it holds.
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * 删除文件或目录(连同目录中的全部内容)
     * Deletes a file, or a folder with everything it holds.
     *
     * @return 是否已不存在 whether it is gone afterwards
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * 取路径或URL的最后一段(带扩展名), URL中 "?" 之后的查询部分去掉,
     * 例如 "http://h/res/a.zip?123" -> "a.zip"
     * The last segment of a path or URL, with any "?query" removed, e.g.
     * "http://h/res/a.zip?123" gives "a.zip".
     */
    public static String getFileNameWithSuffix(String path) {
        String name = path;
        int queryIndex = name.indexOf('?');
        if (queryIndex >= 0) {
            name = name.substring(0, queryIndex);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * 文件扩展名(不含"."), 例如 "a/b.zip" -> "zip"; 没有扩展名时返回 ""
     * The file's extension without the dot, e.g. "a/b.zip" gives "zip"; "" when there is none.
     */
    public static String getFileSuffix(String path) {
        String name = getFileNameWithSuffix(path);
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }
        return name.substring(dotIndex + 1);
    }

    /**
     * 文件所在目录的路径, 例如 "/x/res/a.zip" -> "/x/res"; 没有 "/" 时返回 ""
     * The path of the folder holding the file, e.g. "/x/res/a.zip" gives "/x/res"; "" when the
     * path has no "/".
     */
    public static String getLastFileDir(String filePath) {
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        return filePath.substring(0, index);
    }

    /**
     * 目录路径的最后一级目录名, 例如 "/x/res/GUIRes" 或 "/x/res/GUIRes/" -> "GUIRes"
     * The last folder name of a folder path, e.g. "/x/res/GUIRes" or "/x/res/GUIRes/" gives
     * "GUIRes".
     */
    public static String getLastFileDirName(String dirPath) {
        String dir = dirPath;
        while (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir.substring(dir.lastIndexOf('/') + 1);
    }

    /**
     * 目录下(含子目录)所有文件的绝对路径; 目录不存在时返回空列表
     * Absolute paths of every file under the folder, subfolders included; an empty list when the
     * folder does not exist.
     */
    public static ArrayList<String> getDirSubFileAbsolutPath(String dirPath) {
        ArrayList<String> list = new ArrayList<String>();
        addSubFiles(new File(dirPath), list);
        return list;
    }

    private static void addSubFiles(File dir, ArrayList<String> list) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addSubFiles(child, list);
            } else {
                list.add(child.getAbsolutePath());
            }
        }
    }
}
