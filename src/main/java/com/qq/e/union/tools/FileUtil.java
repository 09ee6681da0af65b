/*
 * Small file helpers: UTF-8 text writing and reading that log errors instead of throwing, lookup
 * of a cache folder and a member-info file inside it, and recursive deletion of a directory tree.
 */
package com.qq.e.union.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil {
    /**
     * A null file is ignored. isAppend true adds to existing content, false overwrites it, and
     * write or close failures are only logged.
     */
    public static void writeStringToFile(File file, String value, boolean isAppend) {
        if (file == null) {
            return;
        }

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, isAppend), "UTF-8");
            writer.write(value);
        } catch (Exception e) {
            Log.e("FileUtil", "write to file fail");
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception e) {
                    Log.e("FileUtil", "close writer failed");
                }
            }
        }
    }

    public static String readStringFromFile(File file) {
        if (!file.exists()) {
            Log.e("FileUtil", "getConfig: file test is null");
            return null;
        }

        BufferedReader bufferReader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            bufferReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            // readLine strips line terminators, so the lines are joined without separators: a file
            // holding a, newline, b comes back as ab.
            while ((line = bufferReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != bufferReader) {
                try {
                    bufferReader.close();
                } catch (Exception e) {
                    Log.e("FileUtil", "readStringFromFile: Exception while close bufferReader");
                }
            }
        }

        // Reached only when reading failed with an IOException; a missing file returns null
        // earlier.
        return null;
    }

    private static File getCacheFolderDir(Context ctx) {
        // Prefers the external cache directory and falls back to the internal cache when
        // getExternalCacheDir returns null because external storage is unavailable.
        File cacheFolder = ctx.getExternalCacheDir();
        if (cacheFolder == null)
            cacheFolder = ctx.getCacheDir();

        if (!cacheFolder.exists())
            cacheFolder.mkdir();

        return cacheFolder;
    }


    // 获取MemberInfoFile
    public static File getMemberInfoFile(Context ctx) {

        File memberInfoFile = new File(getCacheFolderDir(ctx), "gdt_member_info.txt");
        // Creates an empty file on first use and returns null if creation fails, so callers must
        // handle null.
        if (!memberInfoFile.exists()) {
            try {
                memberInfoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }
        return memberInfoFile;
    }

    // 删除文件夹
    public static void deleteRecursively(File fileOrDirectory) {
        // Anything that is not a directory, including null, is left untouched. Children are
        // deleted depth-first before their parent, because File.delete fails on a non-empty
        // directory.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
            fileOrDirectory.delete();
        }
    }
}
