/*
 * Grid of colour swatches built as a table. init must run first: it sets the column count, the
 * swatch size and margin (large when size is 1, small otherwise) and the listener every swatch
 * gets. drawPalette then rebuilds all rows from a colour array, filling rows in alternating
 * directions and padding the last row with blank cells.
 */
package com.fennenia.tus.colorPicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fennenia.tus.R;

public class ColorPickerPalette extends TableLayout {
    private ColorPickerSwatch.OnColorSelectedListener listener;

    private int columns;

    private int swatchSize;
    private int swatchMargin;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TableRow createRow() {
        final TableRow row = new TableRow(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Any swatch whose colour equals selectedColor shows the checkmark, so every duplicate of that
     * colour is checked.
     */
    private ColorPickerSwatch createSwatch(int color, int selectedColor) {
        ColorPickerSwatch swatch = new ColorPickerSwatch(getContext(), color,
                color == selectedColor, listener);

        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatch.setLayoutParams(params);
        return swatch;
    }

    /**
     * Empty cell with the swatch size and margins, used to keep a short last row as wide as the
     * others.
     */
    private ImageView createPlaceholder() {
        ImageView view = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        view.setLayoutParams(params);
        return view;
    }

    // Odd rows are filled from right to left
    private void addSwatchToRow(TableRow row, View swatch, int rowNumber) {
        // Even rows append; odd rows insert at the front, which reverses their order.
        if (rowNumber % 2 == 0) {
            row.addView(swatch);
        } else {
            row.addView(swatch, 0);
        }
    }

    public void drawPalette(int [] colors, int selectedColor) {
        // A null array leaves the current palette untouched.
        if (colors == null) {
            return;
        }

        // Clears any earlier drawing, so repeated calls don't stack rows.
        this.removeAllViews();
        int rowElements = 0;
        int rowNumber = 0;

        TableRow row = createRow();
        for (int color : colors) {
            View colorSwatch = createSwatch(color, selectedColor);
            addSwatchToRow(row, colorSwatch, rowNumber);
            rowElements++;

            if (rowElements == columns) {
                addView(row);
                row = createRow();
                rowElements = 0;
                rowNumber++;
            }
        }

        // Pads a partial last row. Example: 4 columns and 6 colours give row 0 as c0 c1 c2 c3 and
        // row 1 as blank blank c5 c4, since odd rows also insert the placeholders at the front.
        if(rowElements > 0) {
            while (rowElements != columns) {
                ImageView view = createPlaceholder();
                addSwatchToRow(row, view, rowNumber);
                rowElements++;
            }
            addView(row);

        }
    }

    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;
        Resources res = getResources();

        // Only 1 selects the large dimensions; every other value gets the small ones.
        if (size == 1) {
            this.swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            this.swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            this.swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            this.swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }

        this.listener = listener;
    }
}
