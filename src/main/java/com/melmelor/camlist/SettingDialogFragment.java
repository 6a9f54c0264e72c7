/*
 * Shows the settings for one CamListItem as two tabs: a camera configuration view and the
 * SetSTAModeView network view. Two buttons switch between them by flipping their activated state
 * and the views' visibility. The network tab's button is shown only when the item supports STA. On
 * each resume the window is sized from dimension resources and the camera tab is chosen. Both
 * title buttons of the network view close the dialog.
 */
package com.melmelor.camlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.iv.imageview.R;

public class SettingDialogFragment extends DialogFragment {
    private CamListItem camListItem;
    private SetCamConfigView camSet;
    private SetSTAModeView wifiSet;
    private View setCam, setWifi;

    public SettingDialogFragment(CamListItem camListItem) {
        this.camListItem = camListItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lyt_setting, container, false);
        // The title is removed here, before this view is placed in the dialog window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        int btnSize = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.icon_size);
        int largeMargin = getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);
        int spacing = 3;
        int marginSmall = getResources().getDimensionPixelSize(R.dimen.popWindow_marginSmall);
        int iconGap = getResources().getDimensionPixelSize(R.dimen.icon_gap);

        // Height sums five button sizes, an icon, a fixed 3 px spacing, two margins and a gap, and
        // the width is 1.3 times that; with 40, 24, 16, 8 and 4 px it is 255 px high and 331 px
        // wide.
        int popupH = btnSize + iconSize + 4 * btnSize + spacing + largeMargin + marginSmall + iconGap;
        params.width = (int) (popupH * 1.3);
        params.height = popupH;
        getDialog().getWindow().setAttributes(params);
        // Every resume returns to the camera tab.
        setCam.callOnClick();

        super.onResume();
    }

    private void initView(View v) {
        wifiSet = v.findViewById(R.id.wifi_set);
        camSet = v.findViewById(R.id.cam_set);

        setCam = v.findViewById(R.id.bt_set_cam);
        setCam.setOnClickListener(v1 -> {
            setWifi.setActivated(false);
            setCam.setActivated(true);
            camSet.setVisibility(View.VISIBLE);
            wifiSet.setVisibility(View.GONE);
        });


        setWifi = v.findViewById(R.id.bt_set_wifi);
        // INVISIBLE rather than GONE keeps the button's space, so the camera button stays in
        // place.
        setWifi.setVisibility(camListItem.isSupportSTA() ? View.VISIBLE : View.INVISIBLE);
        setWifi.setOnClickListener(v12 -> {
            setWifi.setActivated(true);
            setCam.setActivated(false);
            camSet.setVisibility(View.GONE);
            wifiSet.setVisibility(View.VISIBLE);
        });

        camSet.setItem(camListItem);
        wifiSet.setTitleButtonListener(new SetSTAModeView.TitleButtonListener() {
            @Override
            public void onBtnCancelClick() {
                dismiss();
            }

            @Override
            public void onBtnOkClick() {
                dismiss();
            }
        });
    }

    // Cancels SetSTAModeView's polling timer and unregisters its list handler on every
    // dismissal, including the dismiss() calls from the title buttons. DialogFragment's own
    // dismiss listener stays, so a dialog closed by back is removed too.
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        wifiSet.onDismiss();
    }
}
