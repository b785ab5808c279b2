package com.melvofen.nonsmokingonline.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that is a part of a horizontal bar, like {@link ProgressLayout}: setProgress sets the
 * layout weight of this view inside its parent LinearLayout.
 */
public class ProgressImageView extends AppCompatImageView {

    public ProgressImageView(Context context) {
        super(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the weight of this view in its parent LinearLayout. Does nothing while the view has no
     * LinearLayout.LayoutParams.
     */
    public void setProgress(float progress) {
        ProgressLayout.setWeight(this, progress);
    }
}
