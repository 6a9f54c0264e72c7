/*
 * Shows cameras reported by TpLib and by the USB monitor as tiles in a grid, and hands a tapped
 * tile to the host activity through CamListListener. onShow and onHidden are driven by resume,
 * pause and onHiddenChanged. They start and stop a one-thread scheduler that each second makes the
 * next library camera active and asks it for a preview image. The library posts the image back
 * through a Handler, which stores it on the matching tile found in mCamListMap. EnumCameras must
 * run before updateList, which rebuilds the tiles from mCamNum and reuses known ones by ID so
 * their images survive.
 */
package com.melmelor.camlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.activity.AddCamPopWindow;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CamListPage extends Fragment { //相机列表页

    private View mCamListView;        //相机列表视图
    private CamListAdapter mCamListAdapter;
    private ImageButton mBtnScan;            //扫码按钮
    private ImageButton mBtnAdd;               //添加相机按钮
    /**
     * Count from the last EnumCams; updateList and the timer loop over indexes 0 to mCamNum-1, so
     * it must be refreshed before updateList whenever the library's list may have changed.
     */
    private int mCamNum = 0;                //相机数量,从TpLib中枚举得到
    private final ArrayList<CamListItem> mCamListData = new ArrayList<>();              //相机列表数据
    /**
     * Rebuilt at the end of each updateList from the final tile list; lets a camera seen again
     * keep its tile and image, and lets the preview handler find the tile for an incoming image.
     */
    private final LinkedHashMap<String, CamListItem> mCamListMap = new LinkedHashMap<>();              //相机ID到列表项的映射
    /**
     * While true the preview timer skips its turn, so it does not switch the active camera under
     * an open settings dialog or a pressed set button.
     */
    private boolean IsTouched = false;            //用户是否接触了屏幕

    /**
     * Static, so it is shared by every instance of the page; assigned in findViews.
     */
    public static TpLib mLib;                      //相机库实例
    /**
     * Decoded once and kept, then scaled to a tenth each time the list is empty.
     */
    public static Bitmap mBmpDemo;                 //原始Demo图
    /**
     * One thread, so preview captures never overlap; shut down in onDestroy, after which it takes
     * no new schedule.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1); //定时器
    private SwipeRefreshLayout mLytRefresh;        //下拉刷新


    private final String TAG = CamListPage.class.getSimpleName();

    private CamListListener mCamListListener;
    /**
     * Repeating preview task; cancelled on hide or when a preview opens, and replaced by onShow
     * when null or cancelled.
     */
    private Future<?> mFuture;
    /**
     * Starts uncertain so the first onShow or onHidden always runs; the guards in both keep
     * repeated calls from registering or unregistering the Wi-Fi receiver twice.
     */
    private TpConst.eState mViewState = TpConst.eState.STATE_UNCERTAIN;

    /**
     * Implemented by the host; startToupView gets the tapped tile, which is null when the list was
     * empty.
     */
    public interface CamListListener {
        void startToupView(CamListItem camListItem);
        void startScanQRcode();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mCamListView = inflater.inflate(R.layout.lyt_cameralist, container, false);

        // findViews must run first, because setListeners attaches to the buttons and refresh
        // layout it looks up.
        findViews();
        setListeners();

        return mCamListView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            // Casting here fails fast if the host does not implement the callbacks, rethrowing
            // with the context's description.
            mCamListListener = (CamListListener) context;
        } catch (ClassCastException error) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropped so scan and preview taps after detach do not reach the old host; those two paths
        // check for null.
        mCamListListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUSBMonitor.addDeviceListener(onDeviceListener);
        // A hidden fragment is shown later by onHiddenChanged instead.
        if(!isHidden()){
            onShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mUSBMonitor.removeDeviceListener(onDeviceListener);
        // A hidden fragment already went through onHidden from onHiddenChanged, so it is skipped
        // here.
        if(!isHidden()){
            onHidden();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScheduler.shutdown();
    }

    private void onHidden(){
        if(mViewState == TpConst.eState.STATE_HIDE)
            return;
        mViewState = TpConst.eState.STATE_HIDE;

        // cancel(true) may interrupt a capture that is running.
        if(!mFuture.isCancelled())          //关闭定时器
            mFuture.cancel(true);
        //停止监听网络切换
        getContext().unregisterReceiver(wifiBroadcastReceiver);
    }

    private void onShow(){
        if(mViewState == TpConst.eState.STATE_SHOW)
            return;
        mViewState = TpConst.eState.STATE_SHOW;

        // First capture after 2 s, then one camera per second; with three cameras each tile gets a
        // new image every 3 s.
        if(mFuture == null || mFuture.isCancelled()){           //打开定时器
            mFuture = null;
            mFuture = mScheduler.scheduleAtFixedRate(timer,2,1, TimeUnit.SECONDS);
        }

        // Bound to the Looper of the thread running onShow, so the enumeration and rebuild
        // triggered by the library run there too.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                EnumCameras();
                updateList();
            }
        };

        // Replaces the library's callback on each show; a 1411 message forwards to the handler
        // above for a re-enumeration, and a 1412 message carries image bytes stored in the Bundle
        // under the camera ID given in "CameraID".
        mLib.setCamCallback(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1411){
                    handler.sendMessage(new Message());
                }else if(msg.what == 1412){
                    Bundle bundle = msg.getData();
                    String cameraId = bundle.getString("CameraID");
                    byte[] bytes = bundle.getByteArray(cameraId);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);

                    if(mCamListMap == null)
                        return;
                    // A tile missing from the map, such as a camera gone since the capture, drops
                    // the image.
                    CamListItem item =  mCamListMap.get(cameraId);

                    if(item == null)
                        return;
                    item.setImage(bitmap);

                    if(mCamListAdapter == null)
                        return;
                    mCamListAdapter.notifyDataSetChanged();
                }
            }
        });
        ListenWiFiState();      //监听WiFi变化
        EnumCameras();
        updateList();
    }

    private void findViews(){
        mLib = TpLib.getInstance();
        mBtnScan = mCamListView.findViewById(R.id.btn_qr);
        mBtnAdd = mCamListView.findViewById(R.id.btn_add);
        mLytRefresh = mCamListView.findViewById(R.id.lyt_refresh);

        mCamListAdapter = new CamListAdapter(getContext(), mCamListData, gridViewHandler);
        GridView mGridView = mCamListView.findViewById(R.id.grid_camlist);

        // Must follow the adapter's creation, since it sets the child width and spacing on the
        // adapter.
        findSuitCamItemSize();

        mGridView.setAdapter(mCamListAdapter);
    }

    private void setListeners() {
        mBtnScan.setOnClickListener(onScanClicked);
        mBtnAdd.setOnClickListener(onAddClicked);
        mLytRefresh.setOnRefreshListener(onRefreshClicked);
    }

    private void EnumCameras(){
        mCamNum = mLib.EnumCams();
    }

    /**
     * Order of the rebuilt list: library cameras already known (reused, in library index order),
     * then USB devices, then library cameras new since the last rebuild. Example: known A, new B
     * and one USB device U give A, U, B.
     */
    private synchronized void updateList(){   //线程安全没考虑太多
        mCamListData.clear();

        /*--------------------处理网络和自带摄像头-------------------*/

        ArrayList<CamListItem> cams = new ArrayList<>();
        for (int i = 0; i < mCamNum; i++) {
            String cameraID =  mLib.GetCamID(i);
            String name = mLib.GetCamName(i);
            boolean supportSTA = mLib.GetSupportSTA(i);
            boolean isSupportPreview = mLib.GetSupportPreview(i);

            // A reused tile keeps its image and its hardware flag; only index, name and support
            // flags are refreshed.
            if(mCamListMap.containsKey(cameraID)){
                CamListItem item = mCamListMap.get(cameraID);
                item.setIndex(i);
                item.setName(name);
                item.setID(cameraID);
                item.setSupportSTA(supportSTA);
                item.setSupportPreview(isSupportPreview);
                mCamListData.add(item);

            }else{
                CamListItem item = new CamListItem(name, null);
                item.setIndex( i);
                item.setName(name);
                item.setID(cameraID);
                item.setImage(null);
                item.setSupportSTA(supportSTA);
                item.setSupportPreview(isSupportPreview);
                cams.add(item);
                // Flag read from the saved config under the camera ID, defaulting to true;
                // SetCamConfigView writes the same key.
                item.setEnableHW(MyApp.assistant.getConfig().getBoolean(item.getID(), true));
            }
        }

        /*--------------------处理USB摄像头------------------------*/
        List<UsbDevice>  deviceList = mUSBMonitor.getDeviceList();

        // USB tiles are created fresh on every rebuild.
        for (UsbDevice device : deviceList) {
            CamListItem item = new CamListItem(device);
            mCamListData.add(item);
        }

        // Cleared only after the lookups above are done, then refilled from the final list, so IDs
        // that disappeared drop out.
        mCamListMap.clear();
        mCamListData.addAll(cams);
        for (CamListItem item:
             mCamListData) {
            mCamListMap.put(item.getID(), item);
        }

        /*--------------------如果没摄像头,显示Demo-------------------*/
        if(mCamListData.size() == 0){
            if(mBmpDemo == null){
                int resID = getResources().getIdentifier("demo", "drawable", getContext().getPackageName());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                mBmpDemo = decodeFromResId(resID, dm.widthPixels, dm.heightPixels);
            }
            Matrix m = new Matrix();
            // Example: a 1080x1920 demo becomes a 108x192 tile image.
            m.postScale(1/10.0f, 1/10.0f);
            Bitmap scale = Bitmap.createBitmap(mBmpDemo, 0,0, mBmpDemo.getWidth(), mBmpDemo.getHeight(), m, true);
            CamListItem item = new CamListItem("CameraDemo",scale);
            item.setType(CamListItem.CameraType.NONE);
            item.setID("CameraDemo");
            mCamListData.add(item);
        }
        mCamListAdapter.notifyDataSetChanged();
    }

    /**
     * Receives taps from CamListAdapter; for the tile clicks arg1 is the position in mCamListData,
     * while for what 0 arg1 is the set button's press state.
     */
    private final Handler gridViewHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    onSetBtnClicked(msg.arg1);
                    break;
                case CamListAdapter.CLICK_BTN_STA:
                    // The dialog works on the active camera: the tile's library index, kept while
                    // the dialog is open (the preview timer pauses until it is destroyed).
                    CamListItem item = mCamListData.get(msg.arg1);
                    IsTouched = true;
                    mLib.ChangeActiveCamera(item.getIndex());
                    SettingDialogFragment dialog = new SettingDialogFragment(item);
                    dialog.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                        if (event == Lifecycle.Event.ON_DESTROY) IsTouched = false;
                    });
                    dialog.show(getFragmentManager(), "CamSettingDialogFragment");
                    break;
                case CamListAdapter.CLICK_IMG_PRE:
                    onPreviewImgClicked(msg.arg1);
            }
        }
    };

    //定期刷新摄像机画面
    private final Runnable timer = new Runnable() {
        // Kept between runs so each tick moves to the next camera and wraps to 0 at the end or
        // when the count shrinks; with mCamNum 3 the order is 0, 1, 2, 0. It advances even when
        // the switch fails.
        int index = 0;
        @Override
        public void run() {
            if(IsTouched)           //按下时停止画面循环刷新
                return;

            if(mCamNum > 0){
                if(index >= mCamNum) index = 0;
                if(mLib.ChangeActiveCamera(index)){          //切换到此摄像机
                    // The captured image arrives later through the library callback as a 1412
                    // message.
                    mLib.CapturePreviewImg();
                }
                index ++;
            }
        }
    };

    //捕获下拉刷新
    private final SwipeRefreshLayout.OnRefreshListener onRefreshClicked = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            EnumCameras();
            updateList();
            // Stops the pull-down spinner once the rebuild has run.
            mLytRefresh.setRefreshing(false);
        }
    };

    /**
     * 0 pauses the preview cycling; any other value resumes it.
     */
    private void onSetBtnClicked(int arg){
        if(arg == 0){
            IsTouched = true;
        }else{
            IsTouched = false;
        }
    }

    private void ListenWiFiState(){
        //注册WiFi连接状态变化广播
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the context; onHidden must unregister it.
        getContext().registerReceiver(wifiBroadcastReceiver,wifiFilter);
    }

    //网络状态监听
    private final BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only a connected state triggers a rebuild; a disconnect leaves the tiles as they
                // are until another event.
                if (networkInfo.isConnected()) {
                    EnumCameras();
                    updateList();
                }
            }
        }
    };

    //从资源中解码图片
    private Bitmap decodeFromResId(int resId, int dspWidth, int dspHeight){
        TypedValue value = new TypedValue();
        // Decoded with default options at full size; returns null when decodeStream throws, after
        // printing the trace.
        InputStream ins = getResources().openRawResource(resId, value);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(ins, null, opts);
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }
    /*
    *@describe 点击图片事件,开始预览
    */
    private void onPreviewImgClicked(int position){
        // Stops the cycling so the timer no longer switches the active camera during preview; the
        // next onShow restarts it.
        mFuture.cancel(true);
        CamListItem item = null;
        if(mCamListData != null && mCamListData.size() > 0){
            item  = mCamListData.get(position);
            if(item == null)
                return;

            if(item.getUsbDevice() != null){
                // A USB tile needs an open control block before preview; when openDevice returns
                // null the tap ends here.
                USBMonitor.UsbControlBlock ctrlBlock = mUSBMonitor.openDevice(item.getUsbDevice());
                if(ctrlBlock == null)
                    return;
                item.setUsbControlBlock(ctrlBlock);
            }
        }

        // item is still null when the list was empty.
        if(mCamListListener != null){
            mCamListListener.startToupView(item);
        }
    }

    private final View.OnClickListener onScanClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mCamListListener != null){
                mCamListListener.startScanQRcode();
            }
        }
    };

    private final View.OnClickListener onAddClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddBtnClick();
        }
    };

    private void onAddBtnClick(){
        // Popup side is 1.3 times popWindow_width plus arrow_size; e.g. 300 px and 20 px give 410,
        // falling back to 300 when 410 reaches the screen height.
        double h = getContext().getResources().getDimensionPixelSize(R.dimen.popWindow_width) * 1.3 + getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);
        if(h >= MainActivity.ScreenHeight){
            h = getResources().getDimensionPixelSize(R.dimen.popWindow_width);
        }
        AddCamPopWindow popWindow = new AddCamPopWindow(getContext(), (int) h, (int) h);
        // Places the square popup to the left of the add button, raised by half its height plus
        // half the button width.
        popWindow.showAsDropDown(mBtnAdd, -popWindow.getWidth(), -mBtnAdd.getWidth() / 2 - popWindow.getHeight() / 2);
        popWindow.setOutsideTouchable(false);
        // The popup takes the library's callback while it waits for the camera; once it closes,
        // the list takes the callback back and reads the cameras again.
        popWindow.setOnDismissListener(() -> {
            // Skipped when the page was hidden while the popup was open, since onShow will run on
            // its own then.
            if (mViewState == TpConst.eState.STATE_SHOW) { onHidden(); onShow(); }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            onShow();
        }else{
            onHidden();
        }
    }

    /**
     * Uses four columns when each can be at least camera_width wide after subtracting the two
     * network buttons and seven margins. Otherwise the column count is 4*itemWidth/camerawidth
     * rounded, at least 1. Example: screen 1000, buttons 100, margin 20 give (1000-200-140)/4 =
     * 165; with camera_width 200, 3.3 rounds to 3 columns of (1000-200-120)/3 = 226, capped by
     * screen height minus two margins.
     */
    private void findSuitCamItemSize(){
        //GridView参数
        int camerawidth = getResources().getDimensionPixelSize(R.dimen.camera_width);
        int btnWdith = getResources().getDimensionPixelSize(R.dimen.network_btn_size);
        // Screens under 600 dp high use the smaller item margin.
        int horizon_margin = MainActivity.ScreenHeightInDp < 600 ?
                getResources().getDimensionPixelSize(R.dimen.camItem_horizon_margin):
                getResources().getDimensionPixelSize(R.dimen.popWindow_marginLarge);

        int itemWidth = (MainActivity.ScreenWidth - 2 * btnWdith - horizon_margin * 7) / 4;
        GridView mGridView = mCamListView.findViewById(R.id.grid_camlist);

        if(itemWidth < camerawidth){           //屏幕较窄时减少列数
            int columNum = (int) (((float)4 * itemWidth / camerawidth) + 0.5);
            if(columNum < 1)
                columNum = 1;
            mGridView.setNumColumns(columNum);
            int horizontal = ( MainActivity.ScreenWidth - 2 * btnWdith - horizon_margin * (columNum + 3)) / columNum;
            itemWidth = Math.min(horizontal, MainActivity.ScreenHeight - 2 * horizon_margin);
            mCamListAdapter.setChildWidth(itemWidth);


            // When a tile takes at least half the usable height, the vertical spacing is set to
            // half the height left over.
            if(itemWidth >= (MainActivity.ScreenHeight - horizon_margin * 2 ) / 2){
                mCamListAdapter.setVerticalSpacing((MainActivity.ScreenHeight - itemWidth ) / 2);             //如果换行出现间隙不一致,把这个给关掉，随便设置一个值
            }
        }else{
            mCamListAdapter.setChildWidth(itemWidth);
            mGridView.setNumColumns(4);
        }
    }

    /**
     * Shared monitor from the application object; this page only adds and removes its listener.
     */
    private USBMonitor mUSBMonitor = MyApp.mUSBMonitor;

    private USBMonitor.OnDeviceListener onDeviceListener = new USBMonitor.SimpleOnDeviceListner(){

        @Override
        public void onAttach(UsbDevice device) {
            // An unsupported device shows a tip only while the list page is the current page.
            if(mUSBMonitor.isSupportDevice(device)) {
                updateList();
            } else if(MainActivity.mEPage == TpConst.ePage.PAGE_CAMLIST){
                MainActivity.Tip(getActivity(), R.string.str_not_cam_device, null);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            updateList();
        }

        @Override
        public void onPermission(UsbDevice device, boolean hasPermission) {
            // Finds the tile for the device through equals; with permission granted it opens the
            // device and starts preview, otherwise, including when no tile matches, it shows the
            // denial tip.
            CamListItem item = null;
            for (CamListItem it: mCamListData) {
                if(it.equals(device)){
                    item = it;
                    break;
                }
            }
            if(item != null && hasPermission) {
                item.setUsbControlBlock(mUSBMonitor.openDevice(device));
                mCamListListener.startToupView(item);
            } else {
                MainActivity.Tip(getActivity(), R.string.str_usb_permition_diny, null);
            }
        }
    };

}
