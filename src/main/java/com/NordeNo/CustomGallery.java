/*
 * Used from XML through the two-argument constructor. onFling returns false without calling
 * Gallery's version, so the built-in fling scroll is skipped.
 */
package com.NordeNo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that ignores fling gestures.
 */
public class CustomGallery extends Gallery {

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

}
