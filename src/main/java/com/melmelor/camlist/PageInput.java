/*
 * A form that collects a Wi-Fi network name and password, inflating lyt_addwifi into itself. The
 * name comes from an editable field, or from a read-only text view once pi_fixedSSID or
 * setFixedSSID fixes it, and getSSID reads whichever is in use. A button toggles the password
 * between shown and masked.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iv.imageview.R;

public class PageInput extends FrameLayout {
    private final EditText mEditTextSSID;
    private final EditText mEditTextPassword;

    private final TextView mTextViewSSID;
    /**
     * Set from pi_fixedSSID at construction; afterwards only setFixedSSID changes it, and only to
     * true.
     */
    private boolean mFixSSID;

    /**
     * Each shorter constructor passes null or 0 for the rest and ends in the four-argument one.
     */
    public PageInput(@NonNull Context context) {
        this(context, null);
    }

    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PageInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lyt_addwifi, this, true);

        mEditTextSSID = view.findViewById(R.id.input_ssid);
        mEditTextPassword = view.findViewById(R.id.input_password);
        mTextViewSSID = view.findViewById(R.id.text_ssid);
        ImageButton btnShow = view.findViewById(R.id.btn_showpassword);

        // Attributes come from the toupview styleable; a missing attribute leaves the name
        // editable.
        final TypedArray array = context.obtainStyledAttributes(attrs, com.melmelor.toupview.R.styleable.PageInput);
        mFixSSID = array.getBoolean(com.melmelor.toupview.R.styleable.PageInput_pi_fixedSSID, false);
        array.recycle();

        if(mFixSSID){
            mTextViewSSID.setVisibility(VISIBLE);
            mEditTextSSID.setVisibility(GONE);
            // While pressed, the fixed name takes focus and scrolls as a marquee so a long name
            // can be read; on release it stops. Returning false lets the event continue to other
            // handlers.
            mTextViewSSID.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            mTextViewSSID.requestFocus();
                            mTextViewSSID.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            break;
                        case MotionEvent.ACTION_UP:
                            mTextViewSSID.clearFocus();
                            mTextViewSSID.setEllipsize(null);
                            break;
                    }

                    return false;
                }
            });
        }else{
            mTextViewSSID.setVisibility(GONE);
            mEditTextSSID.setVisibility(VISIBLE);
        }

        btnShow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The button's activated state records whether the password is shown.
                 v.setActivated(!v.isActivated());
                 mEditTextPassword.setInputType(v.isActivated() ?
                         InputType.TYPE_CLASS_TEXT :                            //激活时显示明文，否则隐藏密码
                         InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                 // Changing the input type can move the cursor, so it is put back at the end of
                 // the text.
                 mEditTextPassword.setSelection(mEditTextPassword.getText().length());
            }
        });
    }

    public String getSSID(){
        return mFixSSID? mTextViewSSID.getText().toString(): mEditTextSSID.getText().toString();
    }

    public String getPassword(){
        return mEditTextPassword.getText().toString();
    }

    /**
     * Switches to the fixed name view for good and clears the password field.
     */
    public void setFixedSSID(String ssid){
        if(!mFixSSID){
            mFixSSID = true;
            mEditTextSSID.setVisibility(GONE);
            mTextViewSSID.setVisibility(VISIBLE);
        }
        mTextViewSSID.setText(ssid);
        mEditTextPassword.setText("");
    }
}
