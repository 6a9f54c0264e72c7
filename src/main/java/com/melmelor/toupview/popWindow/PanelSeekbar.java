/*
 * Compound slider widget that inflates a title, a value label, a seek bar and minus/plus buttons,
 * and keeps an integer value clamped to minValue..maxValue. The bar's progress is the value minus
 * minValue, so dragging (through onProgressChanged) and setValue both refresh the label through
 * update. The label shows a plain number, hundredths or milliseconds. Button clicks step the value
 * and go through setValue for clamping. A PopPanel passed to attach receives start, change and
 * stop callbacks tagged with the key from setKey.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelor.toupview.R;

public class PanelSeekbar extends LinearLayout {

    /**
     * Display modes read by update(). SHOW_NORMAL prints the integer, SHWO_IN_DECIMAL divides by
     * 100 and SHOW_TIME divides by 1000 and appends ms. Any other mode falls through to the
     * integer form.
     */
    static final int SHOW_NORMAL = 0;
    static final int SHWO_IN_DECIMAL = 1;
    static final int SHOW_TIME = 2;

    private int maxValue = 100;
    private int minValue = 0;
    private int currentValue = 0;
    private int showMode = SHOW_NORMAL;
    /**
     * Caller-chosen tag returned unchanged in every listener callback, so one listener can tell
     * several sliders apart.
     */
    private int Key = 0;
    private boolean isEnable = true;
    /**
     * Resource id read from index 0 of the PanelSeekbar styleable. Zero means none was found, and
     * then onLanguageChanges does nothing.
     */
    private int titleResource = 0;

    private TextView mTitle;
    private TextView mValue;
    private SeekBar mSeekbar;
    private ImageButton btnMinus;
    private ImageButton btnPlus;

    private SeekbarListener mListener;

    public PanelSeekbar(Context context) {
        this(context, null);
    }

    public PanelSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PanelSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflating with attachToRoot true makes this layout the parent, so the findViewById calls
        // below search the inflated children. Any id missing from lyt_seekbar leaves its field
        // null.
        LayoutInflater.from(context).inflate(R.layout.lyt_seekbar, this, true);
        mTitle = findViewById(R.id.seekbar_title);
        mValue = findViewById(R.id.seekbar_value);
        mSeekbar = findViewById(R.id.seekbar_bar);
        btnMinus = findViewById(R.id.seekbar_minus);
        btnPlus = findViewById(R.id.seekbar_plus);

        TypedArray lytarr = context.obtainStyledAttributes(attrs, R.styleable.PanelSeekbar);
        if (null != lytarr) {
            String title = lytarr.getString(R.styleable.PanelSeekbar_ps_title);
            titleResource = lytarr.getResourceId(0, 0);
            if (!TextUtils.isEmpty(title))
                mTitle.setText(title);
            lytarr.recycle();
        }
        setListener();
    }

    private void setListener() {
        btnPlus.setOnClickListener(adjustClick);
        btnMinus.setOnClickListener(adjustClick);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts from zero, so the value is offset by minValue: with min 10, a
                // progress of 20 gives 30. fromUser is ignored, so a setProgress call from
                // setValue that changes the position also reaches onSeekbarChange.
                currentValue = minValue + progress;
                update();
                if (mListener != null)
                    mListener.onSeekbarChange(Key, currentValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onSeekbarStart(Key, currentValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null)
                    mListener.onSeekbarStop(Key, currentValue);
            }
        });

    }

    private OnClickListener adjustClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.seekbar_minus:
                    // In time mode a press moves by 100 units, which update shows as 0.1 ms: 1500
                    // becomes 1400, shown as "1.4 ms". Other modes step by 1.
                    if (showMode == SHOW_TIME)
                        currentValue -= 100;
                    else
                        currentValue -= 1;
                    // setValue clamps, so pressing minus at minValue leaves the value at minValue.
                    setValue(currentValue);
                    break;
                case R.id.seekbar_plus:
                    if (showMode == SHOW_TIME)
                        currentValue += 100;
                    else
                        currentValue += 1;
                    setValue(currentValue);
                    break;
            }
        }
    };

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // The bar spans only the width of the range: min 10 and max 60 give a bar max of 50. Both
        // setters recompute it, so they can be called in either order.
        mSeekbar.setMax(maxValue - minValue);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        mSeekbar.setMax(maxValue - minValue);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public int getCurrentValue() {
        return currentValue;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Skips work when the state is unchanged. isEnabled reports this flag rather than the
        // View's own enabled state.
        if (isEnable == enable)
            return;
        btnMinus.setEnabled(enable);
        btnPlus.setEnabled(enable);
        mSeekbar.setEnabled(enable);
        isEnable = enable;
    }

    public void setValue(int value) {
        // Out-of-range input is clamped before the bar position (value minus minValue) is set. For
        // example, 120 with max 100 becomes 100 and progress 100.
        if (value > maxValue)
            value = maxValue;
        if (value < minValue)
            value = minValue;
        currentValue = value;
        mSeekbar.setProgress(value - minValue);
        update();
    }

    private void update() {
        switch (this.showMode) {
            case SHOW_TIME:
                // String.format uses the default locale, so the decimal separator follows the
                // device. 1500 shows as "1.5 ms", and 250 in decimal mode shows as "2.50".
                float exptime = (float) currentValue / 1000;
                mValue.setText(String.format("%.1f", exptime) + " ms");
                break;
            case SHWO_IN_DECIMAL:
                float value = (float) currentValue / 100;
                mValue.setText(String.format("%.2f", value));
                break;
            default:
                mValue.setText(String.valueOf(currentValue));
                break;
        }
    }

    public void setKey(int key) {
        Key = key;
    }

    public void attach(PopPanel pop) {
        // Any non-null PopPanel passes this check, because PopPanel implements SeekbarListener. A
        // null argument leaves the current listener in place.
        if (pop instanceof SeekbarListener) {
            mListener = pop;
        }
    }

    @Override
    public boolean isEnabled() {
        return isEnable;
    }

    public void showmode(int mode) {
        // Only stores the mode. The label keeps its old format until the next setValue, button
        // press or progress change calls update.
        showMode = mode;
    }

    public void onLanguageChanges() {
        // Reloads the title from the stored resource so it follows the current locale. Nothing
        // happens when no resource id was found.
        if (titleResource != 0)
            mTitle.setText(titleResource);
    }

    /**
     * value carries currentValue, the clamped value in minValue..maxValue, not the raw bar
     * position. key is the value given to setKey.
     */
    interface SeekbarListener {
        /**
         * Sent from onStartTrackingTouch when a drag begins, with the value before the drag moves
         * it. Change fires on each progress change, and stop fires when the finger lifts.
         */
        void onSeekbarStart(int key, int value);

        void onSeekbarChange(int key, int value);

        void onSeekbarStop(int key, int value);
    }
}
