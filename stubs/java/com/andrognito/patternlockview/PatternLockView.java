/*
 * Stand-in for PatternLockView (com.andrognito.patternlockview, not served by a registry here), with the members that
 * the app calls: a grid of dots; a touch path joins the dots it passes, each dot once. The listeners, added by
 * addPatternLockListener, hear the start, each dot added, the pattern when the finger lifts, and the clearing,
 * clearPattern().
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    public static class Dot {
        final int row;
        final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotCount = 3;
    private int dotNormalSize = 10;
    private int dotSelectedSize = 24;
    private int pathWidth = 4;
    private boolean aspectRatioEnabled;
    private int aspectRatio;
    private int viewMode;
    private int correctStateColor = Color.WHITE;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean inputEnabled = true;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        clearPattern();
    }

    public void setDotNormalSize(int size) {
        this.dotNormalSize = size;
        invalidate();
    }

    public void setDotSelectedSize(int size) {
        this.dotSelectedSize = size;
        invalidate();
    }

    public void setPathWidth(int width) {
        this.pathWidth = width;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean enabled) {
        this.aspectRatioEnabled = enabled;
        requestLayout();
    }

    /** 0: square, 1: width bounds the height, 2: height bounds the width. */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    /**
     * This stub ignores the duration and animates nothing, unlike the library's PatternLockView,
     * which animates each dot as it is selected.
     */
    public void setDotAnimationDuration(int duration) {
    }

    /**
     * This stub also ignores this duration, while the library animates the end of the path toward
     * the finger.
     */
    public void setPathEndAnimationDuration(int duration) {
    }

    public void setCorrectStateColor(int color) {
        this.correctStateColor = color;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedbackEnabled = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener l : listeners) l.onCleared();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!aspectRatioEnabled) return;
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        int side = aspectRatio == 1 ? w : aspectRatio == 2 ? h : Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (PatternLockViewListener l : listeners) l.onStarted();
                hit(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                hit(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                hit(event.getX(), event.getY());
                List<Dot> done = new ArrayList<>(pattern);
                for (PatternLockViewListener l : listeners) l.onComplete(done);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Adds the dot under (x, y), if the point lies within the inner half of its cell and the dot is not taken. */
    private void hit(float x, float y) {
        float cw = cellWidth(), ch = cellHeight();
        if (cw <= 0 || ch <= 0) return;
        int column = (int) ((x - getPaddingLeft()) / cw);
        int row = (int) ((y - getPaddingTop()) / ch);
        if (column < 0 || row < 0 || column >= dotCount || row >= dotCount) return;
        if (Math.abs(x - centerX(column)) > cw / 4 || Math.abs(y - centerY(row)) > ch / 4) return;
        for (Dot d : pattern) {
            if (d.row == row && d.column == column) return;
        }
        pattern.add(new Dot(row, column));
        if (tactileFeedbackEnabled) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        invalidate();
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener l : listeners) l.onProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = viewMode == 2 ? Color.RED : correctStateColor;
        paint.setColor(color);
        if (!inStealthMode) {
            paint.setStrokeWidth(pathWidth);
            for (int i = 1; i < pattern.size(); i++) {
                Dot a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
            }
        }
        for (int row = 0; row < dotCount; row++) {
            for (int column = 0; column < dotCount; column++) {
                boolean selected = false;
                for (Dot d : pattern) selected |= d.row == row && d.column == column;
                float size = selected && !inStealthMode ? dotSelectedSize : dotNormalSize;
                canvas.drawCircle(centerX(column), centerY(row), size / 2f, paint);
            }
        }
    }
}
