/*
 * Draws a numeric keypad of three columns by four rows and maps touches and key indices to its
 * cells for SoftKeyboard. Cell size is the view size minus two vertical and three horizontal
 * divider widths, split evenly. onDraw, getClickIndex and getRegion each repeat that calculation,
 * so drawing and hit-testing agree. Index i sits in row i / 3 and column i % 3.
 */
package com.melmelor.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.iv.imageview.R;

public class NumberSoftKeyBoard extends SoftKeyboard {
	// draw
	Paint mPaint = new Paint();
	TextPaint mTextPaint = new TextPaint();
	Rect mTextRect = new Rect();

	public NumberSoftKeyBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public NumberSoftKeyBoard(Context context) {
		this(context, null);
	}

	public NumberSoftKeyBoard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberSoftKeyBoard(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int w = getWidth();
		final int h = getHeight();
		
		// Example: a 300 px wide view with 3 px dividers gives cells (300 - 6) / 3 = 98 px wide;
		// integer division can leave a few pixels unused at the right and bottom.
		final int itemWidth = (w - 2 * mDividerSize) / 3;
		final int itemHeight = (h - 3 * mDividerSize) / 4;
		
		// draw backgroud
		canvas.drawColor(mBackgroundColor);
		
		// draw divider line
		mPaint.setColor(mDividerColor);
		mPaint.setStrokeWidth(mDividerSize);
		for (int i = 0; i < 2; i++) {
			// Each line sits just after a cell, one stride (divider plus cell) apart: at 98 and
			// 199 px in that example.
			float x = (mDividerSize + itemWidth) * i + itemWidth;
			canvas.drawLine(x, 0, x, h, mPaint);
		}
		for (int i = 0; i < 3; i++) {
			float y = (mDividerSize + itemHeight) * i + itemHeight;
			canvas.drawLine(0, y, w, y, mPaint);
		}
		
		// if in click, draw click rect
		if (mClickIndex != -1) {
			// getRegion returns null for an index outside the twelve keys, so such a press gets no
			// highlight.
			Rect rectClick = getRegion(mClickIndex);
			if (rectClick != null) {
				mPaint.setColor(mPressColor);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rectClick, mPaint);
			}
		}

		// draw digit
		mTextPaint.setColor(mTextColor);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mKeyboardTextSize);
		
		int popWindow_marginLarge = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
		// The size is set once before this loop, so a size shrunk by calcTextSize for one label
		// stays in effect for the labels drawn after it.
		for (int i = 0; i < NUMBER_COUNT; i++) {
			Rect rect = getRegion(i);
			String number = KEYBOARD_NUMBER[i];
			mTextPaint.getTextBounds(number, 0, number.length(), mTextRect);
			if (mTextRect.width() > rect.width() || mTextRect.height() > rect.height()) {
				mTextPaint.setTextSize(calcTextSize(number, rect.width(), rect.height(), popWindow_marginLarge));
				mTextPaint.getTextBounds(number, 0, number.length(), mTextRect);
			}
			// Puts the baseline at the bottom of a text-height box centred in the cell; for a 100
			// px cell and 40 px text it lands 30 px above the cell bottom.
			canvas.drawText(number, rect.centerX(), rect.bottom - (rect.height() - mTextRect.height()) / 2f, mTextPaint);
		}
		
		// draw delete
		Rect rectDelete = getRegion(DELETE_INDEX);
		String strDelete = getResources().getString(R.string.str_file_delete);
		// Reset to the configured size because the digit loop may have shrunk it.
		mTextPaint.setTextSize(mKeyboardTextSize);
		mTextPaint.getTextBounds(strDelete, 0, strDelete.length(), mTextRect);
		if (mTextRect.width() > rectDelete.width() || mTextRect.height() > rectDelete.height()) {
			mTextPaint.setTextSize(calcTextSize(strDelete, rectDelete.width(), rectDelete.height(), popWindow_marginLarge));
			mTextPaint.getTextBounds(strDelete, 0, strDelete.length(), mTextRect);
		}
		canvas.drawText(strDelete, rectDelete.centerX(),
				rectDelete.bottom - (rectDelete.height() - mTextRect.height()) / 2f, mTextPaint);
	}

	/**
	 * Fits a box with frame's aspect ratio, centred inside rect, and writes it back into frame.
	 * Example: a 200x100 frame in a 100x100 rect gets percentH = 0.5 and becomes 100x50, centred
	 * in rect.
	 */
	private void shrinkRect(Rect frame, Rect rect) {
		// fit frame's aspect ratio into rect
		float percentW = 1f;
		float percentH = 1f;
		float percentDraw;
		float percentView;
		
		percentDraw = (float) frame.width() / (float) frame.height();
		percentView = (float) rect.width() / (float) rect.height();
		
		if (percentDraw > percentView) {
			percentH = percentView / percentDraw;
		} else {
			percentW = percentDraw / percentView;
		}
		
		int halfWidth = (int) (rect.width() * percentW) / 2;
		int halfHeight = (int) (rect.height() * percentH) / 2;
		frame.set(rect.centerX() - halfWidth,
				rect.centerY() - halfHeight,
				rect.centerX() + halfWidth,
				rect.centerY() + halfHeight);
	}
	
	@Override
	protected int getClickIndex(float x, float y) {
		// Touches outside the view map to no key. Because coordinates are divided by the full
		// stride, a divider strip counts toward the cell before it.
		if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
			return -1;
		}

		final int w = getWidth();
		final int h = getHeight();
		
		final int itemWidth = (w - 2 * mDividerSize) / 3;
		final int itemHeight = (h - 3 * mDividerSize) / 4;
		
		// Example: with the 101 px stride above, x = 150 gives column 1; in row 2 that is index 2
		// * 3 + 1 = 7, the "8" key.
		int col = (int) (x / (mDividerSize + itemWidth));
		int row = (int) (y / (mDividerSize +  itemHeight));
		return row * 3 + col;
	}

	@Override
	protected Rect getRegion(int index) {
		// Outside 0 to 11 there is no cell. For example, index 4 is row 1, column 1, whose left
		// edge is one stride in: 101 px above.
		if (index < 0 || index >= KEYBOARD_COUNT) {
			return null;
		}
		Point pointLeftTop = new Point();
		Point pointRightBottom = new Point();
		
		final int w = getWidth();
		final int h = getHeight();
		
		final int itemWidth = (w - 2 * mDividerSize) / 3;
		final int itemHeight = (h - 3 * mDividerSize) / 4;
		
		int row = index / 3;
		pointLeftTop.x = (index % 3) * (mDividerSize + itemWidth);
		pointLeftTop.y = row * (mDividerSize + itemHeight);
		pointRightBottom.x = pointLeftTop.x + itemWidth;
		pointRightBottom.y = pointLeftTop.y + itemHeight;
		return new Rect(pointLeftTop.x, pointLeftTop.y, pointRightBottom.x, pointRightBottom.y);
	}
}
