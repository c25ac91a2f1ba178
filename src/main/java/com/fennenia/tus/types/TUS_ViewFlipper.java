package com.fennenia.tus.types;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the lines list switches between its empty text and its list.
 */
public class TUS_ViewFlipper extends ViewFlipper {

    public TUS_ViewFlipper(Context context) {
        super(context);
    }

    public TUS_ViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
