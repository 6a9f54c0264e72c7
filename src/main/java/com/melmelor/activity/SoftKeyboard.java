/*
 * Provides the base for a twelve-key on-screen keypad: layout constants, styling, touch tracking
 * and the click callback. A subclass supplies drawing and geometry through getClickIndex and
 * getRegion. A touch picks a key on down, cancels when the finger leaves that key, and on up goes
 * to performClick. performClick turns it into onNumberClick or onDeleteClick on the registered
 * listener. mClickIndex carries the pressed key between touch events and the subclass's onDraw,
 * and calcTextSize finds a font size that fills a box.
 */
package com.melmelor.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melmelor.toupview.R;

public abstract class SoftKeyboard extends View {
	/**
	 * Indices 0 to 10 carry the labels in KEYBOARD_NUMBER. Index 9 is the dot key, labelled "./"
	 * but reported as DOT, and index 11, past the labels, is delete.
	 */
	protected  static final int NUMBER_COUNT = 11;
	protected static final int KEYBOARD_COUNT = 12;
	protected static final int DOT_INDEX = 9;
	protected static final int DELETE_INDEX = 11;
	protected static final String[] KEYBOARD_NUMBER = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "./", "0" };
	/**
	 * Sent instead of a character for the dot key, so the listener decides between "." and "/".
	 */
	public static final String DOT = "DOT";
	// click
	protected int mClickIndex = -1;
	
	protected int mDividerSize;
	protected float mKeyboardTextSize;
	
	protected int mBackgroundColor;
	protected int mPressColor;
	protected int mDividerColor;
	protected int mTextColor;
	
	// call back
	protected OnKeyboardClickListener mListener = null;

	public interface OnKeyboardClickListener {
		void onNumberClick(String number);
		void onDeleteClick();
	}

	public SoftKeyboard(Context context) {
		this(context, null);
	}
	public SoftKeyboard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SoftKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}
	
	public SoftKeyboard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		// Each attribute falls back to an app resource value, and the TypedArray is recycled only
		// after all six are read.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SoftKeyboard);
		// The second argument applies when an attribute is absent.
		mDividerSize = ta.getDimensionPixelSize(R.styleable.SoftKeyboard_dividerSize,
				getResources().getDimensionPixelSize(com.iv.imageview.R.dimen.icon_gap));
		mKeyboardTextSize = ta.getDimension(R.styleable.SoftKeyboard_textSize,
				getResources().getDimension(com.iv.imageview.R.dimen.popWindow_textSizeSmall));
		mBackgroundColor = ta.getColor(R.styleable.SoftKeyboard_backgroundColor, 
				getResources().getColor(com.iv.imageview.R.color.btn_background));
		mPressColor = ta.getColor(R.styleable.SoftKeyboard_pressColor,
				getResources().getColor(com.iv.imageview.R.color.btn_pressed));
		mDividerColor = ta.getColor(R.styleable.SoftKeyboard_dividerColor,
				getResources().getColor(com.iv.imageview.R.color.transparent));
		mTextColor = ta.getColor(R.styleable.SoftKeyboard_textColor,
				getResources().getColor(com.iv.imageview.R.color.text));
		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true below keeps this view receiving the rest of the gesture, which the move
		// and up cases depend on.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mClickIndex = getClickIndex(event.getX(), event.getY());
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed key cancels it. Sliding back does not re-select it, since
			// only down sets an index.
			if (getClickIndex(event.getX(), event.getY()) != mClickIndex) {
				mClickIndex = -1;
				invalidate();
			}
			break;

		case MotionEvent.ACTION_UP:
			// Falls through to default so the highlight is cleared after the click is delivered,
			// as for cancel and other actions.
			if (mClickIndex != -1) {
				performClick(mClickIndex);
			}
		default:
			mClickIndex = -1;
			invalidate();
			break;
		}
		return true;
	}
	
	/**
	 * fit font size according to param
	 * @param text fit string
	 * @param width view width
	 * @param height view height
	 * @param padding if fit, should minus padding first
	 * @return suitable font size
	 */
	protected static float calcTextSize(String text, int width, int height, int padding) {
		// Padding comes off both sides first; if nothing is left the size is 0. For example, a
		// width of 20 with padding 10 returns 0.
		width -= (padding * 2);
		height -= (padding * 2);
		
		if (width <= 0 || height <= 0) {
			return 0f;
		}
		
		Rect rect = new Rect();
		float baseSize = 1f;
		TextPaint textPaint = new TextPaint();
		// double the size until the text exceeds both dimensions
		while (true) {
			textPaint.setTextSize(baseSize);
			textPaint.getTextBounds(text, 0, text.length(), rect);
			if (rect.width() > width && rect.height() > height) {
				break;
			}
			baseSize *= 2f;
		}
			
		// binary search between the lower and upper size
		float upperSize = baseSize;
		float lowerSize = 2f;
		baseSize = (baseSize + 2f) / 2f;
		while (true) {
			textPaint.setTextSize(baseSize);
			textPaint.getTextBounds(text, 0, text.length(), rect);
			// A size is accepted once the text fits, allowing 5 px extra height, with at least one
			// dimension within 5 px of the box. Otherwise a bound moves and the midpoint is taken
			// again.
			if (rect.width() > width || rect.height() > height + 5f) {
				upperSize = baseSize;
				baseSize = (lowerSize + baseSize) / 2f;
			} else {
				if (rect.width() < width - 5 && rect.height() < height - 5) {
					lowerSize = baseSize;
					baseSize = (baseSize + upperSize) / 2f;
				} else {
					break;
				}
			}
		}
		
		return baseSize;
	}

	public void setKeyboardClickListener(OnKeyboardClickListener listener) {
		mListener = listener;
	}

	protected void performClick(int index) {
		// This overload is separate from View.performClick(), and out-of-range indices or a
		// missing listener are ignored. Index 9 is checked before the label range so it reports
		// DOT rather than "./".
		if (mListener != null && index >= 0 && index < KEYBOARD_COUNT) {
			if (index == DOT_INDEX) {
				mListener.onNumberClick(DOT);
			} else if (index < NUMBER_COUNT) {
				mListener.onNumberClick(KEYBOARD_NUMBER[index]);
			} else if (index == DELETE_INDEX) {
				mListener.onDeleteClick();
			}
		}
	}

	protected abstract int getClickIndex(float x, float y);
	protected abstract Rect getRegion(int index);
}
