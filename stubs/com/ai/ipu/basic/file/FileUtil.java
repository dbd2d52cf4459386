package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the com.ai.ipu.basic library's file helper.
 */
public class FileUtil {

    /**
     * 以"/"连接路径的各部分，去掉连接处多余的分隔符
     */
    public static String connectFilePath(String... paths) {
        StringBuilder path = new StringBuilder();
        for (String part : paths) {
            if (path.length() == 0) {
                path.append(part);
                continue;
            }
            while (path.charAt(path.length() - 1) == '/') {
                path.setLength(path.length() - 1);
            }
            path.append('/').append(part.startsWith("/") ? part.substring(1) : part);
        }
        return path.toString();
    }

    public static boolean checkDir(String dirPath) {
        return new File(dirPath).isDirectory();
    }

    public static boolean createDir(String dirPath) {
        return new File(dirPath).mkdirs();
    }

    /**
     * 将输入流写入文件，写完后关闭输入流
     */
    public static void writeFile(InputStream input, String filePath) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(filePath)) {
            in.transferTo(out);
        }
    }
}
