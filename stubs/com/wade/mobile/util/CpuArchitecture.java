package com.wade.mobile.util;

import android.content.Context;
import android.os.Build;

import com.ai.ipu.basic.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the com.wade.mobile library's CPU architecture helper: the resource paths of
 * native libraries, and copying a library from the app's assets into files/libs.
 */
public class CpuArchitecture {

    /**
     * 库文件资源目录
     */
    public static final String LIBS_PATH = "libs/";

    /**
     * 当前CPU架构的库文件资源目录
     */
    public static final String CPU_ARCHITECTURE_PATH = LIBS_PATH + Build.SUPPORTED_ABIS[0] + "/";

    public static void copyAssetsLib(Context context, String assetName, String libPath) throws IOException {
        File libFile = new File(new File(context.getFilesDir(), "libs"), libPath);
        libFile.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName)) {
            FileUtil.writeFile(in, libFile.getAbsolutePath());
        }
    }
}
