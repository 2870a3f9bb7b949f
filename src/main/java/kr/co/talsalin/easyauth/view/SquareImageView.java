/*
 * Forces the measured size to a square whose side is the smaller of the two sizes the parent image
 * view measured.
 */
package kr.co.talsalin.easyauth.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// For example, 300 wide by 200 high becomes 200 by 200; equal sides go to the else branch
		// and stay as they are.
		if (height > width) {
			setMeasuredDimension(width, width);
		} else {
			setMeasuredDimension(height, height);
		}
	}
}
