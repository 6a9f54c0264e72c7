/*
 * Lets the user choose a listed network, or type one in, and send its SSID and password for
 * station-mode setup. When built, it asks TpLib for the network list, and TpLib's list handler
 * later fills the ListView. Tapping an entry or the footer slides mHContainer to the password page
 * or the add page and shows the title buttons. Cancel slides back, or on the list page tells the
 * listener. A 100 ms timer checks the shown page's fields and enables OK. OK builds a WiFiData,
 * hands it to TpLib and tells the listener. The host must call onDismiss to stop the timer and
 * drop the list handler.
 */
package com.melmelor.camlist;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iv.imageview.R;
import com.melmelor.ConnectWifiManager;
import com.melmelor.toupview.TpLib;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//STA mode wifi配置界面
public class SetSTAModeView extends LinearLayout {

    private final View mViewBase;
    private final TpLib mLib;
    private HorizonContainer mHContainer;

    private Button mBtnCancel;
    private Button mBtnOk;
    private TextView mTvTitle;
    private ListView mLvWiFiList;
    private View mViewBar;
    private CheckBox mCbConnect;
    private View mViewFooter;
    private ArrayAdapter<String> mAdapter;

    private PageInput mPageEnterPassword;
    private PageInput mPageAddWifi;

    /**
     * These values are compared with mHContainer.getChildIndex() and passed to scrollSwitch, so
     * they must follow the order of the container's pages.
     */
    private static final int PAGE_INPUTPASSWORD = 0;
    private static final int PAGE_WIFILIST = 1;
    private static final int PAGE_ADDWIFI = 2;

    private TitleButtonListener mListener;
    /**
     * mAdapter reads this list itself, so the list is changed in place and each change is followed
     * by notifyDataSetChanged, never swapped for a new list.
     */
    private final ArrayList<String> mWiFiDataList = new ArrayList<>();
    /**
     * The TimerTask runs on the Timer's own thread, so it posts 0 (disable) or 1 (enable) here,
     * and the OK button is changed on the thread that built this view.
     */
    private Handler mBtnStateHandler = null;
    private Timer mTimer;

    public SetSTAModeView(Context context) {
        this(context, null);
    }

    public SetSTAModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetSTAModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetSTAModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // With attachToRoot true, inflate returns this view, so mViewBase is this layout holding
        // the inflated children.
        this.mViewBase = LayoutInflater.from(context).inflate(R.layout.lyt_setstamode, this, true);
        this.mLib = TpLib.getInstance();
        findViews();
        setListener();
        // findViews must run before setListener, whose listeners use the fields it sets, and
        // setListener before this call, so the list handler is registered before the list is
        // requested.
        requestWiFiList();
    }

    private void findViews() {
        mBtnCancel = mViewBase.findViewById(R.id.Title_LeftBtn);
        mBtnCancel.setText(getContext().getString(R.string.str_btn_cancel));
        mBtnOk = mViewBase.findViewById(R.id.Title_RightBtn);
        mBtnOk.setText(getContext().getString(R.string.str_btn_ok));
        // On the list page both title buttons are hidden; they appear only when an input page is
        // shown.
        mBtnCancel.setVisibility(GONE);
        mBtnOk.setVisibility(GONE);
        mTvTitle = mViewBase.findViewById(R.id.Title_CenterText);
        mTvTitle.setText(R.string.str_wifi_available);

        mHContainer = mViewBase.findViewById(R.id.container);
        mLvWiFiList = mViewBase.findViewById(R.id.list_wifi);
        mViewBar = mViewBase.findViewById(R.id.bar_connect);
        mCbConnect = mViewBase.findViewById(R.id.cb_connect);
        mViewFooter = mViewBase.findViewById(R.id.footer_wifilist);

        mAdapter = new ArrayAdapter<>(getContext(), R.layout.wifi_item, R.id.text_ssid, mWiFiDataList);
        View footerView = new View(getContext());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        footerView.setBackgroundColor(Color.TRANSPARENT);

        mLvWiFiList.setAdapter(mAdapter);
        // Not selectable: it is no network, so a tap on it opens nothing.
        mLvWiFiList.addFooterView(footerView, null, false);
        mLvWiFiList.setScrollbarFadingEnabled(false);

        mPageAddWifi = mViewBase.findViewById(R.id.page_addwifi);
        mPageEnterPassword = mViewBase.findViewById(R.id.page_enterpassword);

        mHContainer.setStartPage(PAGE_WIFILIST);
        // OK stays disabled until the timer finds both fields of the shown input page non-empty.
        mBtnOk.setEnabled(false);

        mBtnStateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // The timer sends a message every 100 ms, so the button and its colour
                        // change only when the state actually flips, not on each repeated message.
                        if (mBtnOk.isEnabled()) {
                            mBtnOk.setEnabled(false);
                            mBtnOk.setTextColor(getResources().getColor(R.color.btn_disabled_text));
                        }
                        break;
                    case 1:
                        if (!mBtnOk.isEnabled()) {
                            mBtnOk.setEnabled(true);
                            mBtnOk.setTextColor(getResources().getColor(R.color.btn_pressed));
                        }
                        break;
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // On the list page no case matches and state stays 0, so OK is disabled there; for
                // example SSID "Lab" with an empty password gives 0, and both filled gives 1.
                int state = 0;
                switch (mHContainer.getChildIndex()) {
                    case PAGE_INPUTPASSWORD:
                        String ssid1 = mPageEnterPassword.getSSID();
                        String password1 = mPageEnterPassword.getPassword();
                        state = (ssid1.isEmpty() || password1.isEmpty()) ? 0 : 1;

                        break;
                    case PAGE_ADDWIFI:
                        String ssid2 = mPageAddWifi.getSSID();
                        String password2 = mPageAddWifi.getPassword();
                        state = (ssid2.isEmpty() || password2.isEmpty()) ? 0 : 1;
                        break;
                }
                mBtnStateHandler.sendEmptyMessage(state);
            }
        }, 100, 100);
    }

    private void setListener() {
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel on the list page is passed to the listener, which closes the host; on an
                // input page it only goes back to the list and restores the list title and hidden
                // buttons.
                if (mHContainer.getChildIndex() == PAGE_WIFILIST) {
                    if (mListener != null) {
                        mListener.onBtnCancelClick();
                    }
                } else {
                    mHContainer.scrollSwitch(PAGE_WIFILIST);
                    mViewBar.setVisibility(GONE);
                    mBtnCancel.setVisibility(GONE);
                    mBtnOk.setVisibility(GONE);
                    mTvTitle.setText(getResources().getString(R.string.str_wifi_available));

                    //隐藏输入法
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    PageInput page = (mHContainer.getChildIndex() == PAGE_ADDWIFI) ? mPageAddWifi : mPageEnterPassword;
                    imm.hideSoftInputFromWindow(page.getWindowToken(), 0);
                }
            }
        });
        mBtnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WiFiData wiFiData;
                switch (mHContainer.getChildIndex()) {
                    case PAGE_INPUTPASSWORD:
                        wiFiData = new WiFiData(mPageEnterPassword.getSSID(),
                                mPageEnterPassword.getPassword());
                        break;
                    case PAGE_ADDWIFI:
                        wiFiData = new WiFiData(mPageAddWifi.getSSID(),
                                mPageAddWifi.getPassword());
                        break;
                    // Reached on the list page, where there is no input page to read.
                    default:
                        Toast.makeText(getContext(), "please choose a wifi or in putwifi", Toast.LENGTH_SHORT).show();
                        return;
                }
                // Only the SSID is checked here; the timer keeps OK disabled while either field is
                // empty.
                if (wiFiData.ssid.isEmpty()) {
                    Toast.makeText(getContext(), "enter ssid ", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The data is sent before the listener runs, because the listener may dismiss the
                // host.
                sendWiFiData(wiFiData);
                if (mListener != null) {
                    mListener.onBtnOkClick();
                }
            }
        });
        mViewFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHContainer.scrollSwitch(PAGE_ADDWIFI);
                mViewBar.setVisibility(VISIBLE);
                mBtnCancel.setVisibility(VISIBLE);
                mBtnOk.setVisibility(VISIBLE);
                mTvTitle.setText(getResources().getString(R.string.str_wifi_configure));
            }
        });

        // TpLib hands over the networks as a string array under "data" in the message Bundle; each
        // message replaces the whole list and drops one trailing newline, so "Office\n" shows as
        // "Office".
        mLib.setWifiListHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mWiFiDataList.clear();
                String[] wiFIs = msg.getData().getStringArray("data");
                for (String s : wiFIs) {
                    String ssid = s;
                    if (ssid.endsWith("\n")) ssid = ssid.substring(0, ssid.length() - 1);
                    mWiFiDataList.add(ssid);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mLvWiFiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mHContainer.scrollSwitch(PAGE_INPUTPASSWORD);
                mViewBar.setVisibility(VISIBLE);
                mBtnCancel.setVisibility(VISIBLE);
                mBtnOk.setVisibility(VISIBLE);
                // The footer is added as not selectable and there is no header, so i is always an
                // index into mWiFiDataList.
                mPageEnterPassword.setFixedSSID(mAdapter.getItem(i));
                mTvTitle.setText(getResources().getString(R.string.str_wifi_configure));
            }
        });
        // A tap anywhere on the bar toggles the checkbox, not just on the box.
        mViewBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbConnect.setChecked(!mCbConnect.isChecked());
            }
        });
    }

    private void connectToWiFi(String ssid, String psw) {
        ConnectWifiManager connectWifiManager = new ConnectWifiManager(getContext());
        connectWifiManager.connectWifi(ssid, psw);
    }

    private void sendWiFiData(WiFiData data) {
        // When the box is checked, the phone also joins the network through ConnectWifiManager; in
        // every case the SSID and password then go to TpLib, followed by setting parameter 23 to
        // 1.
        if (mCbConnect.isChecked()) {
            connectToWiFi(data.ssid, data.password);
        }
        mLib.PutWiFi(data.ssid, data.password);
        mLib.SetParamValueByID(23, 1);
    }


    public void setTitleButtonListener(TitleButtonListener l) {
        this.mListener = l;
    }

    public void requestWiFiList() {
        if (mLib != null) {
            mLib.GetWifiList();
        }
    }

    /**
     * Stops the timer thread and unregisters the handler, so TpLib stops posting list messages
     * into this view.
     */
    public void onDismiss() {
        mTimer.cancel();
        mLib.setWifiListHandler(null);
    }

    public interface TitleButtonListener {
        void onBtnCancelClick();

        void onBtnOkClick();
    }

    /**
     * isInit is false after the SSID-only constructor, which leaves the password "", and true
     * after the two-argument one.
     */
    public static class WiFiData {
        public String ssid;
        public String password;
        public boolean isInit;

        public WiFiData(String ssid) {
            this.isInit = false;
            this.ssid = "";
            this.password = "";
            this.ssid = ssid;
        }

        public WiFiData(String ssid, String password) {
            this(ssid);
            this.password = password;
            isInit = true;
        }
    }
}
