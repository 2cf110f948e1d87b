/*
 * Draws one bitmap centred in the view, scaled to a fixed fraction of the space inside the padding
 * with its aspect ratio kept, then shifted by the swipe offsets. The setters only store values and
 * do not redraw, so changes appear on the next draw; reset zeroes both offsets and requests one.
 */
package com.cyvevia.walkerschoice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SwipeView extends View {
	/**
	 * Share of the limiting padded dimension that the bitmap fills.
	 */
	private static float SIZE_FRACTION = 0.7f;

	private Bitmap bmSwipe = null;
	/**
	 * Pixel offsets added to the centred position; positive values move the bitmap right or down.
	 */
	private int swipeLeft = 0, swipeTop = 0;
	private Paint drawBitmapPaint = new Paint();

	public SwipeView(Context context) {
		super(context);
		init(null, 0);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.SwipeView, defStyle, 0);

		a.recycle();
	}

	public int getSwipeLeft() {
		return swipeLeft;
	}

	public void setSwipeLeft(int swipeLeft) {
		this.swipeLeft = swipeLeft;
	}

	public int getSwipeTop() {
		return swipeTop;
	}

	public void setSwipeTop(int swipeTop) {
		this.swipeTop = swipeTop;
	}

	public void setBitmap(Bitmap bm) {
		this.bmSwipe = bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bmSwipe != null && bmSwipe.getHeight() > 0) {
			// Calculate the Bitmap aspect ratio.
			float aspectRatio = ((float) bmSwipe.getHeight())
					/ ((float) bmSwipe.getWidth());

			// Space available inside the padding.
			int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
			int drawableW = getWidth() - left - right;
			int drawableH = getHeight() - top - bottom;

			// Scale to a fixed fraction of the available space, keeping the aspect ratio.
			int scaleW = 0, scaleH = 0;
			// A taller box than the bitmap fits it by width: a 100x200 area and 50x50 bitmap give
			// 2.0 < 1.0 false, so scaleW = scaleH = 70; a 200x100 area takes this branch and is
			// height-limited to 70x70.
			if (((float) drawableH) / drawableW < aspectRatio) {
				scaleW = (int) (((float) drawableH) / aspectRatio * SIZE_FRACTION);
				scaleH = (int) (((float) drawableH) * SIZE_FRACTION);
			} else {
				scaleH = (int) (((float) drawableW) * aspectRatio * SIZE_FRACTION);
				scaleW = (int) (((float) drawableW) * SIZE_FRACTION);
			}

			// The centre is the midpoint of the whole view, not of the padded area.
			int startSwipeLeft = getWidth() / 2 - scaleW / 2 + swipeLeft;
			int startSwipeTop = getHeight() / 2 - scaleH / 2 + swipeTop;
			int startSwipeRight = getWidth() / 2 + scaleW / 2 + swipeLeft;
			int startSwipeBottom = getHeight() / 2 + scaleH / 2 + swipeTop;
			Rect startSwipeRect = new Rect(startSwipeLeft, startSwipeTop,
					startSwipeRight, startSwipeBottom);
			canvas.drawBitmap(bmSwipe, null, startSwipeRect, drawBitmapPaint);
		}
	}

	/**
	 * Needs its own invalidate because the setters do not trigger a redraw.
	 */
	public void reset() {
		setSwipeLeft(0);
		setSwipeTop(0);
		invalidate();
	}
}
