/*
 * A settings panel for one camera tile with a single checkbox for its EnableHW flag. setItem must
 * be called before the box is toggled, since the listener writes through item. Each change is
 * saved in the app config under the camera ID, the key CamListPage reads when it creates a tile,
 * and also set on the item.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iv.imageview.R;
import com.melmelor.MyApp;

public class SetCamConfigView extends LinearLayout {

    private View mViewBase;
    private CamListItem item;
    private CheckBox switchBt;

    public SetCamConfigView(@NonNull Context context) {
        this(context, null);
    }

    public SetCamConfigView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetCamConfigView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetCamConfigView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);

        mViewBase = inflater.inflate(R.layout.lyt_cam_setting, this, true);

        init();
    }

    public void setItem(CamListItem item){
        this.item = item;
        // setChecked fires the listener when the state changes, which writes the same value back
        // to the config.
        switchBt.setChecked(item.isEnableHW());
    }

    private void init(){
        ((TextView)mViewBase.findViewById(R.id.Title_CenterText)).setText(R.string.str_cam_set);
        ((TextView)mViewBase.findViewById(R.id.text_name)).setText(R.string.str_cam_hw);

        switchBt = mViewBase.findViewById(R.id.bt_switch);
        switchBt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MyApp.assistant.getEditor().putBoolean(item.getID(), isChecked).apply();
            item.setEnableHW(isChecked);
        });
    }
}
