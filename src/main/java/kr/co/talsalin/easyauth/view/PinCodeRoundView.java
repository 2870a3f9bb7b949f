/*
 * Draws pinLength dots in a row, each centred in a cell two dot-sizes wide, filling the first
 * filledCount and outlining the rest. setPinLength asks for a new layout as well as a redraw
 * because the measured width depends on the count, while refresh only redraws.
 */
package kr.co.talsalin.easyauth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import kr.co.talsalin.easyauth.R;

/**
 * One round dot per PIN digit: filled for each digit entered, an outline for the rest.
 */
public class PinCodeRoundView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private int pinLength;
    private int filledCount;

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 24 dp converted to pixels; the stroke, radius, cell size and measured size all derive
        // from it.
        dotSize = 24 * context.getResources().getDisplayMetrics().density;
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        paint.setStrokeWidth(dotSize / 8);
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        requestLayout();
        invalidate();
    }

    public void refresh(int filledCount) {
        this.filledCount = filledCount;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 2 × dotSize per dot and 2 × dotSize in height; at density 2, dotSize is 48 px,
        // so 4 dots want 384 × 96 px, which resolveSize may cut to the parent's limit.
        setMeasuredDimension(resolveSize((int) (dotSize * 2 * pinLength), widthMeasureSpec),
                resolveSize((int) (dotSize * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotSize / 2;
        for (int i = 0; i < pinLength; i++) {
            paint.setStyle(i < filledCount ? Paint.Style.FILL : Paint.Style.STROKE);
            // Dot i is centred at dotSize·(2i+1) across, the middle of its cell, and at dotSize
            // down; a filledCount above pinLength just fills every dot.
            canvas.drawCircle(dotSize * (2 * i + 1), dotSize, radius, paint);
        }
    }
}
