package com.zalnovio.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends text too long for its lines with an ellipsis.
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes effect only where the text is bounded, such as by maxLines or a single line.
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
