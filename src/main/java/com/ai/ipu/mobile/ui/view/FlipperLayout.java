/*
 * A ViewFlipper subclass that only adds a context constructor and keeps every inherited behaviour.
 */
package com.ai.ipu.mobile.ui.view;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * 多WebView切换的布局层
 */
public class FlipperLayout extends ViewFlipper {

    public FlipperLayout(Context context) {
        super(context);
    }
}
