package com.melvofen.nonsmokingonline.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A part of a horizontal bar. setProgress sets the layout weight of this view inside its parent
 * LinearLayout, so the parts of one bar share its width in proportion to their values.
 */
public class ProgressLayout extends LinearLayout {

    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the weight of this view in its parent LinearLayout. Does nothing while the view has no
     * LinearLayout.LayoutParams.
     */
    public void setProgress(float progress) {
        setWeight(this, progress);
    }

    /** The setProgress of both bar parts, this and {@link ProgressImageView}. */
    static void setWeight(View view, float weight) {
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = weight;
            // setLayoutParams also requests a new layout.
            view.setLayoutParams(params);
        }
    }
}
