/*
 * Creates any LayoutParams subclass with width and height MATCH_PARENT through its public (int,
 * int) constructor. A class without such a constructor, or a constructor that fails, raises
 * IllegalArgumentException naming the class.
 */
package com.ai.ipu.mobile.ui.layout;

import android.view.ViewGroup;

/**
 * 常用布局参数
 */
public class ConstantParams {

    /**
     * 宽高均填满父布局的布局参数
     */
    public static <T extends ViewGroup.LayoutParams> T getFillParams(Class<T> paramsClass) {
        try {
            return paramsClass.getConstructor(int.class, int.class)
                    .newInstance(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            throw new IllegalArgumentException(paramsClass.getName(), e);
        }
    }
}
