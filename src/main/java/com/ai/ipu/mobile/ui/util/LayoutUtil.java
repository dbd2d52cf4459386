/*
 * Builds a vertical LinearLayout for the given context. Its layout params come from
 * ConstantParams.getFillParams, requested as LinearLayout.LayoutParams.
 */
package com.ai.ipu.mobile.ui.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.ai.ipu.mobile.ui.layout.ConstantParams;

/**
 * 布局工具
 */
public class LayoutUtil {

    /**
     * 创建填满父布局的纵向LinearLayout
     */
    public static LinearLayout createLinearLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class));
        return layout;
    }
}
