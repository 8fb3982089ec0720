/*
 * Computes a directory fingerprint and prunes cache folders. doMd5ByDict clears the shared
 * fileList, lets SearchFile fill it recursively with paths relative to the root, sorts them, then
 * hashes each file through MD5Util and hashes the joined digests. DeleteCache keeps one version
 * entry and removes the rest through the recursive Delete.
 */
package com.solririo.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CheckMD5 {
    /**
     * Shared by doMd5ByDict and SearchFile across calls; cleared at the start of each hash so
     * earlier results don't leak in.
     */
    private static ArrayList<String> fileList = new ArrayList<>(10);

    /**
     * Hashes a directory as the MD5 of the concatenated per-file MD5s, taken in sorted
     * relative-path order, so the result is independent of listing order. Returns "" when the path
     * is missing or not a directory, or no file hashed.
     */
    public static String doMd5ByDict(String destArg) {
        String FileMD5 = "";
        fileList.clear();
        // 递归解析目录中的文件
        File file = new File(destArg);
        if (!file.isDirectory()) {
            return FileMD5;
        }
        // file.listFiles()为遍历目录
        SearchFile(file.listFiles(), destArg);
        // 排序
        Collections.sort(fileList, new Realize_Comparator());

        // 处理文件列表
        String allMd5 = "";
        // 依次处理各文件，直至全部遍历完毕
        for (int i = 0; i < fileList.size(); i++) {
            // Rebuilds the absolute path by prefixing the root that SearchFile stripped.
            String curFile = destArg + fileList.get(i);
            File curF = new File(curFile);
            try {
                String temp = MD5Util.getFileMD5String(curF);
                if (!temp.equals("")) {
                    allMd5 += temp;
                }
            } catch (IOException e) {
                // A file that fails to read is skipped, and the digest covers the others.
                e.printStackTrace();
            }
        }
        // 生成MD5
        if (allMd5 != "") {
            FileMD5 = MD5Util.getMD5String(allMd5);
        }
        return FileMD5;
    }

    /**
     * 处理文件列表，获取所有文件相对路径
     *
     * @param files 要遍历的文件
     * @param destArg 目录
     */
    public static void SearchFile(File[] files, String destArg) {
        for (File f : files) {
            if (f.isDirectory()) {
                SearchFile(f.listFiles(), destArg);
            } else if (f.isFile()) {
                // 保存其相对路径
                String relativePath = f.getPath().replace(destArg, "");
                fileList.add(relativePath);
            }
        }
    }

    /**
     * Deletes each entry of cachePath whose name is not ver, so only that version's folder or file
     * stays; a missing or unreadable directory does nothing.
     */
    public static void DeleteCache(String cachePath, String ver) {
        File file = new File(cachePath);
        File files[] = file.listFiles();
        if (files == null) {
            return;
        }
        int files_len = files.length;
        for (int i = 0; i < files_len; i++) {
            if (!files[i].getName().equals(ver)) {
                Delete(files[i]);
            }
        }
    }

    public static void Delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            // Children go first because File.delete fails on a directory that still has entries.
            for (int i = 0; i < childFiles.length; i++) {
                Delete(childFiles[i]);
            }
            file.delete();
        }
    }

    public static void DeleteByPath(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        file.delete();
    }
}
