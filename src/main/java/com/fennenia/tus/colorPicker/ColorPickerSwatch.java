/*
 * One tappable colour cell: it inflates its layout into itself, paints its colour through a
 * ColorSwatchDrawable built on the swatch drawable, shows a checkmark when selected, and reports
 * its colour to the listener on click.
 */
package com.fennenia.tus.colorPicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fennenia.tus.R;

import utils.AppUtils;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {
    private final int color;
    private final ImageView colorView;
    private final ImageView checkView;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;

        // Inflated with this as root, so the lookups below find the views inside this swatch.
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        colorView = findViewById(R.id.color_picker_swatch_color);
        checkView = findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkView.setVisibility(View.VISIBLE);

        } else {
            // GONE rather than INVISIBLE, so the hidden checkmark takes no layout space.
            checkView.setVisibility(View.GONE);
        }
    }

    private void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[] {
                AppUtils.getDrawable(getContext(), R.drawable.color_picker_swatch)
        };
        colorView.setImageDrawable(new ColorSwatchDrawable(colorDrawable, color));
    }

    @Override
    public void onClick(View v) {
        // Without a listener a tap does nothing.
        if (this.listener != null) {
            listener.onColorSelected(this.color);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a color swatch is tapped.
     */
    public interface OnColorSelectedListener {


        /**
         * Called when a specific color has been selected.
         */
        void onColorSelected(int color);
    }
}
