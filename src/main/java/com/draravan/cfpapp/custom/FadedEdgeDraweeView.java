package com.draravan.cfpapp.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.draravan.cfpapp.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco image view whose left and right edges fade, so a banner blends into the background
 * colour behind it.
 */
public class FadedEdgeDraweeView extends SimpleDraweeView {

    public FadedEdgeDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(getResources().getDimensionPixelSize(R.dimen.banner_faded_edge_length));
    }

    // Both edges always fade fully; a plain view fades them only while scrolled
    @Override
    protected float getLeftFadingEdgeStrength() {
        return 1.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1.0f;
    }
}
