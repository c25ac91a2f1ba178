/*
 * A text view that cuts its text to the current maximum line count and ends it with "...", while
 * keeping the full text so it can be measured again later. onTextChanged records text set from
 * outside and marks the view stale. The next onDraw picks the ellipsize mode and runs resetText,
 * which measures with a StaticLayout matching the view's width, paint and line spacing and writes
 * the shortened text back. Registered listeners hear each change between the ellipsized and full
 * states.
 */
package com.fennenia.tus.types;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends AppCompatTextView {

    private static final String ELLIPSIS = "...";
    /**
     * A listener is called only when the ellipsized state changes.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private boolean isEllipsized;
    /**
     * Set by text changes and by setMaxLines; cleared once resetText has run.
     */
    private boolean isStale;
    /**
     * True only while resetText writes the shortened text, so onTextChanged doesn't take it as new
     * full text.
     */
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 or Integer.MAX_VALUE means no limit. getMaxLines is overridden to return this field. The
     * initializers run after the superclass constructor, so they read back what a layout's
     * maxLines and line spacing set there.
     */
    private int maxLines = super.getMaxLines();
    private float lineSpacingMultiplier = getLineSpacingMultiplier();
    private float lineAdditionalVerticalPadding = getLineSpacingExtra();

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private StaticLayout createWorkingLayout(String workingText) {
        // The width is the view width minus horizontal padding, so it only means something after
        // layout, which has happened by the time onDraw runs.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        // With no limit the full text is kept; Integer.MAX_VALUE also never trims, since no layout
        // has that many lines.
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Example: with maxLines 2 and text that wraps to 4 lines, the cut lands at the
                // end of line index 1, the second line, and surrounding spaces are trimmed before
                // shrinking.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drop one character at a time until the text plus the ellipsis fits
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    workingText = workingText.substring(0, workingText.length() - 1);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }
        // setText is skipped when the text is already right, which avoids a needless relayout.
        if (!workingText.contentEquals(getText())) {
            try {
                programmaticChange = true;
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners are notified only when the state flips, not on every redraw.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Ellipsize settings from callers or XML are ignored, because onDraw sets the superclass mode
     * itself.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Multi-line text relies only on the cut made by resetText, so the built-in ellipsize
            // is switched off; a single line also gets the platform MARQUEE mode.
            if(getMaxLines() != 1)
                super.setEllipsize(null);
            else
                super.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // The new text is stored as the full text only when resetText is not the one changing it.
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Kept so the working layout measures with the same spacing the view draws with.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);

        this.maxLines = maxLines;
        // A new limit forces the full text to be cut again on the next draw.
        isStale = true;
    }

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }
}
