/*
 * Draws a horizontal row of equal dots centred in the view, taking both colours by key from the
 * injected IAppData on every draw. Each setter stores its value and calls invalidate, so any
 * change is repainted on the next frame.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

/**
 * A row of dots centred in the view, one a page, the selected page's dot in the link colour and
 * the others in the secondary text colour.
 */
public class DotsPositionView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes and spacing are in pixels. A selected position outside 0 to count minus one leaves
     * every dot in the secondary colour.
     */
    private int mDotSize, mDotsSpacing, mDotsCount, mSelectedPosition;

    public DotsPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotSize(int px) {
        mDotSize = px;
        invalidate();
    }

    public void setDotsSpacing(int px) {
        mDotsSpacing = px;
        invalidate();
    }

    public void setDotsCount(int count) {
        mDotsCount = count;
        invalidate();
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        float radius = mDotSize / 2f;
        // The row is count dots plus one spacing fewer than dots, and it is centred. For example,
        // width 100, size 10, spacing 5 and 3 dots: the row is 3×15−5 = 40 wide, so left is 30 and
        // the centres fall at 35, 50 and 65.
        float left = (getWidth() - mDotsCount * (mDotSize + mDotsSpacing) + mDotsSpacing) / 2f;
        for (int i = 0; i < mDotsCount; i++) {
            mPaint.setColor(appData.getColor(i == mSelectedPosition ? "contTypeA_lnkTxt" : "contTypeA_subTxt"));
            // Every dot is centred vertically, and each one lies one dot plus one spacing to the
            // right of the one before.
            canvas.drawCircle(left + radius + i * (mDotSize + mDotsSpacing), getHeight() / 2f, radius, mPaint);
        }
    }
}
