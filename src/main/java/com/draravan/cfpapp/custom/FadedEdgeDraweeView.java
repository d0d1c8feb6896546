package com.draravan.cfpapp.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco image view whose left and right edges fade. Written under the companies issue.
 */
public class FadedEdgeDraweeView extends SimpleDraweeView {

    public FadedEdgeDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
