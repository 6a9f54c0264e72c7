/*
 * Pop-up panel for choosing one of three light-source frequency modes. The mode is stored in the
 * inherited mIFrequence, and a check image marks the active row. init hides every check and shows
 * the one matching mIFrequence, or disables all rows when nothing is playing. Row clicks write the
 * chosen mode to TOUPNAM_PARA_HZ and redraw through init. The handler installed as mNotifyHandler
 * applies mode messages 1399, 1400 and 1401, and redraws from stored state for any other message.
 */
package com.melmelor.toupview.popWindow;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelor.toupview.R;

public class LightPanel extends PopPanel {

    /**
     * The layouts take the clicks, the check images show which mode is selected, and the text
     * views hold the labels that onLanguageChanges reloads.
     */
    private LinearLayout btnAc50, btnAc60, btnDc;
    private ImageButton checkAc50, checkAc60, checkDc;
    private TextView textAc50, textAc60, textDc;
    private Handler mHandler;

    private View panelLight;

    public LightPanel() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panelLight = inflater.inflate(R.layout.panel_light, container, false);
        btnAc50 = panelLight.findViewById(R.id.btn_AC50);
        btnAc60 = panelLight.findViewById(R.id.btn_AC60);
        btnDc = panelLight.findViewById(R.id.btn_DC);
        checkAc50 = panelLight.findViewById(R.id.check_ac50);
        checkAc60 = panelLight.findViewById(R.id.check_ac60);
        checkDc = panelLight.findViewById(R.id.check_dc);
        textAc50 = panelLight.findViewById(R.id.text_ac50);
        textAc60 = panelLight.findViewById(R.id.text_ac60);
        textDc = panelLight.findViewById(R.id.text_dc);

        init();
        setHandler();
        setListener();

        return panelLight;
    }


    /**
     * All checks are hidden first, so at most one shows; a value of mIFrequence outside 0 to 2
     * leaves none visible. When nothing is playing, the rows stay disabled and unchecked.
     */
    @Override
    public void init() {
        checkDc.setVisibility(View.INVISIBLE);
        checkAc60.setVisibility(View.INVISIBLE);
        checkAc50.setVisibility(View.INVISIBLE);
        if (isPlaying()) {
            btnAc60.setEnabled(true);
            btnAc50.setEnabled(true);
            btnDc.setEnabled(true);
            // 0: AC 60Hz, 1: AC 50Hz, 2: DC
            switch (mIFrequence) {
                case 0:
                    checkAc60.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    checkAc50.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    checkDc.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            btnAc60.setEnabled(false);
            btnAc50.setEnabled(false);
            btnDc.setEnabled(false);
        }
    }

    /**
     * Built once and reused; later calls only re-point mNotifyHandler at the existing instance.
     */
    private void setHandler() {
        if (mHandler != null) {
            mNotifyHandler = mHandler;
            return;
        }
        mNotifyHandler = mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Clears all checks before the switch so a mode message leaves exactly one
                // visible, and stores the matching mode code; for example, what 1401 shows the DC
                // check and sets 2. Any other message falls to init, which redraws from the stored
                // mIFrequence.
                checkAc60.setVisibility(View.INVISIBLE);
                checkAc50.setVisibility(View.INVISIBLE);
                checkDc.setVisibility(View.INVISIBLE);
                switch (msg.what) {
                    case 1399:
                        checkAc60.setVisibility(View.VISIBLE);
                        mIFrequence = 0;
                        break;
                    case 1400:
                        checkAc50.setVisibility(View.VISIBLE);
                        mIFrequence = 1;
                        break;
                    case 1401:
                        checkDc.setVisibility(View.VISIBLE);
                        mIFrequence = 2;
                        break;
                    default:
                        init();
                        break;
                }
            }
        };
    }

    private void setListener() {
        // A click on the row that is already checked returns early, so the library is not written
        // again. Otherwise mIFrequence is set before init so the redraw shows the new check. For
        // example, tapping AC 50Hz while DC is shown stores 1, writes 1 and moves the check. The
        // other two rows follow the same steps.
        btnAc50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAc50.getVisibility() == View.VISIBLE) {
                    return;
                }
                mIFrequence = 1;
                mLib.SetValue(TOUPNAM_PARA_HZ, 1);
                init();
            }
        });

        btnAc60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAc60.getVisibility() == View.VISIBLE) {
                    return;
                }
                mIFrequence = 0;
                mLib.SetValue(TOUPNAM_PARA_HZ, 0);
                init();
            }
        });

        btnDc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDc.getVisibility() == View.VISIBLE) {
                    return;
                }
                mIFrequence = 2;
                mLib.SetValue(TOUPNAM_PARA_HZ, 2);
                init();
            }
        });
    }

    /**
     * Re-points mNotifyHandler at this panel each time it is shown.
     */
    @Override
    protected void onShow() {
        setHandler();
    }

    /**
     * Reloads the three label strings so they follow the new language.
     */
    @Override
    public void onLanguageChanges() {
        super.onLanguageChanges();
        textAc60.setText(R.string.str_lbl_ac60);
        textAc50.setText(R.string.str_lbl_ac50);
        textDc.setText(R.string.str_lbl_dc);
    }
}
