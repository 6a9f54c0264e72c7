/*
 * Hosts the app's pages (camera list, live preview, file browser, info) as fragments in one
 * container, and setFragment switches between them so that only the current page is shown and its
 * tab button is activated. The camera list calls back through startToupView to build a preview
 * fragment for the chosen item. USB detach events from the app-wide monitor, or a lost-connection
 * callback from the preview, tear that preview down and return to the camera list. Static fields
 * hold the screen metrics, storage directories, library handle and current page, and the static
 * dialog helpers here read the metrics. onCreate measures the screen and builds the views before
 * it requests permissions.
 */
package com.melmelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.iv.imageview.R;
import com.melmelor.activity.InfoPage;
import com.melmelor.activity.ScanActivity;
import com.melmelor.camlist.CamListItem;
import com.melmelor.camlist.CamListPage;
import com.melmelor.camlist.USBMonitor;
import com.melmelor.file.BrowserActivity;
import com.melmelor.file.FilePage;
import com.melmelor.toupview.ToupView;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpConst.ePage;
import com.melmelor.toupview.TpLib;
import com.melmelor.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements CamListPage.CamListListener, View.OnClickListener, ToupView.ToupViewListener, FilePage.fileActivityListener{

	/**
	 * Limit in dp, compared with ScreenHeightInDp: above it, dialogs take a quarter of
	 * ScreenWidth; otherwise their width comes from their height.
	 */
	public static final int SmallScreenLimit = 500;
	/**
	 * Request code that onActivityResult matches to pick out the QR scanner's result.
	 */
	private static final int REQUEST_SCANQRCODE = 1;

	/**
	 * Static, so it outlives one activity instance: it is created only if null, initialised in
	 * every onCreate and finished in every onDestroy.
	 */
	public static TpLib mLib;
	/**
	 * ScreenWidth holds the longer display side and ScreenHeight the shorter, whatever the
	 * orientation.
	 */
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
	public static int ScreenHeightInDp = 0;
	public static float ScaleDensity = 0.0f;
	/**
	 * Callback for the dialog helpers: onAccept runs on OK; onReject runs on Cancel, which only
	 * Alert2 shows.
	 */
	public interface OnWarnCallback{
		void onAccept();
		@SuppressWarnings("UnusedParameters")
		void onReject();
	}

	private ImageView btnCamList;
	private ImageView btnMainView;
	private ImageView btnFileList;
	private ImageView btnInfo;
	/**
	 * Item now previewed, or null when there is none; startToupView and finishTouView compare
	 * against it with equals.
	 */
	private CamListItem activeItem = null;

	public static String mStrDefaultDir;
	public static String mStrCacheDir;
	/**
	 * Static current page; setFragment returns early when asked for this page, so it must be
	 * PAGE_NONE before a new instance shows its first page.
	 */
	public static ePage mEPage = TpConst.ePage.PAGE_NONE;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// While the preview is showing, multi-pointer events, or any event when the preview asks
		// for it, go straight to the preview's onTouch and skip normal view dispatch.
		if((mEPage == TpConst.ePage.PAGE_TOUPVIEW) && (mainPage.mDispatchEvent || ev.getPointerCount() > 1)){
			return mainPage.onTouch(mainPage.getView(),ev);
		}else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// 添加Flag把状态栏设为可绘制模式
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setStatusBarColor(getResources().getColor(R.color.theme_background));
		setContentView(R.layout.lyt_main);

		//获取屏幕尺寸信息
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Example: a 1080x2340 portrait display at density 2.75 gives ScreenWidth 2340,
		// ScreenHeight 1080 and ScreenHeightInDp (int)(1080/2.75) = 392.
		ScreenWidth = Math.max(dm.widthPixels, dm.heightPixels);
		ScreenHeight = Math.min(dm.widthPixels, dm.heightPixels);
		ScaleDensity = dm.scaledDensity;
		ScreenHeightInDp = (int)(ScreenHeight / dm.density);

		// The instance is reused across activity instances, but Init runs on every create so that
		// it pairs with Fini in onDestroy.
		if(mLib == null)mLib = TpLib.getInstance();
		mLib.Init(this.getAssets());
		// Must run before anything that uses mFragmentManager or the tab buttons, because
		// findViews sets them up.
		findViews();
		mStrDefaultDir = this.getPrivatePath();
		mStrCacheDir = this.getPrivateCachePath();
		// The listener is kept in a field so that onDestroy can remove this exact instance from
		// the shared monitor.
		MyApp.mUSBMonitor.addDeviceListener(mDeviceListener = new USBMonitor.SimpleOnDeviceListner() {
			@Override
			public void onDettach(UsbDevice device) {
				finishTouView(device);
			}
		});
		requestPermission();
	}


	private USBMonitor.OnDeviceListener mDeviceListener;
	private FragmentManager mFragmentManager;
	/**
	 * Null until the first startToupView, and again after finishTouView removes the preview.
	 */
	private ToupView mainPage = null;
	private FilePage filePage   = null;
	private CamListPage camlistPage = null;
	private InfoPage infoPage = null;
	private void findViews()
	{
		btnCamList = findViewById(R.id.btn_camlist);
		btnCamList.setOnClickListener(this);

		btnMainView = findViewById(R.id.btn_mainview);
		// Stays disabled until startToupView enables it, since the preview page needs mainPage to
		// exist.
		btnMainView.setEnabled(false);
		btnMainView.setOnClickListener(this);
		// The long press opens the preview's resolution panel and passes the button's width; this
		// assumes mainPage is set.
		btnMainView.setOnLongClickListener(view -> {
			mainPage.showResolutionPanel(btnMainView.getWidth());
			return true;
		});

		btnFileList = findViewById(R.id.btn_filelist);
		btnFileList.setOnClickListener(this);

		btnInfo = findViewById(R.id.btn_info);
		btnInfo.setOnClickListener(this);
		mFragmentManager = getSupportFragmentManager();
        // mEPage is PAGE_NONE here, so the camera list page is created and added.
        setFragment(ePage.PAGE_CAMLIST);
	}

	@Override
	protected void onResume() {
		// Falls back to the camera list if the preview page is current but no camera is being
		// previewed.
		if((mEPage == TpConst.ePage.PAGE_TOUPVIEW) && (activeItem == null))
			setFragment(ePage.PAGE_CAMLIST);
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Resets the static page so that the next instance's first setFragment call is not
		// skipped.
		mEPage = TpConst.ePage.PAGE_NONE;
		if(mLib != null){
			// mLib is left non-null; the next onCreate reuses it and calls Init again.
			mLib.Fini();

		}
		// The monitor is app-wide (MyApp.onCreate) and serves the next instance too, so only this
		// activity's listener leaves it.
		MyApp.mUSBMonitor.removeDeviceListener(mDeviceListener);
		super.onDestroy();
	}
	private void setFragment(ePage page)
	{
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// A request for the current page does nothing; the transaction begun above is dropped
		// without being committed.
		if(page == mEPage)return;
		// Hides the outgoing page while mEPage still names it.
		hideFragment(ft);
		switch(page)
		{
			case PAGE_CAMLIST:
				// Each page fragment is created and added once, then only hidden and shown, so it
				// keeps its state between tab switches.
				if(camlistPage == null)
				{
					camlistPage = new CamListPage();
					ft.add(R.id.main_container,camlistPage);
				}else{
					ft.show(camlistPage);
				}
				btnCamList.setActivated(true);
				mEPage = page;
				break;
			case PAGE_TOUPVIEW:
				// There is no null check here: mainPage must already have been added by
				// startToupView.
				ft.show(mainPage);
				btnMainView.setActivated(true);
				mEPage = page;
				break;
			case PAGE_BROWSER:
				if(filePage == null)
				{
					filePage = new FilePage();
					ft.add(R.id.main_container,filePage);
				}else
					ft.show(filePage);
				btnFileList.setActivated(true);
				mEPage = page;
				break;
			case PAGE_INFO:
				if(infoPage == null){
					infoPage = new InfoPage();
					ft.add(R.id.main_container,infoPage);
				}else{
					ft.show(infoPage);
				}
				btnInfo.setActivated(true);
				mEPage = page;
				break;
			// An unknown page leaves mEPage unchanged, even though the old page was already
			// hidden.
			default:
				break;
		}

		// The info tab appears only while the camera list or the info page is current.
		if((mEPage == TpConst.ePage.PAGE_CAMLIST) || (mEPage == TpConst.ePage.PAGE_INFO)){
			btnInfo.setVisibility(View.VISIBLE);
		}else{
			btnInfo.setVisibility(View.GONE);
		}
		// finishTouView may switch pages after the activity has saved its state, in the background.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Collects only the permissions not yet granted and asks for them in one request with code
	 * 100; nothing is asked when all are granted.
	 */
	private void requestPermission() {
		List<String> permissions = new ArrayList<String>();
		if(!haveReadAndWritePermission()) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(!haveCameraPermission()) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (!haveLocationPermission()){
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		}
		if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if(PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
		}
		if(PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
		}
		if(permissions.size()>0) {
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);
		}
	}
	@SuppressWarnings("RedundantIfStatement")
	boolean haveReadAndWritePermission(){
		// Returns true only when both storage permissions are granted; on M and later it checks
		// through the activity, and below M through PermissionChecker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		}else{
			return PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}
	private boolean haveLocationPermission(){
		if (PermissionChecker.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}else{
			return true;
		}
	}
	private boolean haveCameraPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		}else{
			if (PermissionChecker.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}else{
				return true;
			}
		}
	}
	@SuppressWarnings("unused")
	private boolean reCheckPermission(){
		File directory = new File(mStrDefaultDir);
		if(!directory.exists()) {
			if(!directory.mkdir())
				return false;
		}
		File tempFile;
		try {
			tempFile = File.createTempFile("permission", ".tmp", directory);
		} catch (IOException e) {
			return false;
		}
		if(tempFile == null)return false;
		return tempFile.delete();
	}
	/**
	 * One-button alert with a fixed title and the message strId; OK calls onAccept, if a callback
	 * is given, and then dismisses. The dialog is shown only if its owner activity is not
	 * finishing, but it is sized either way.
	 */
	public static void Tip(Activity act,int strId,final OnWarnCallback hdl)
	{
		View panelView = View.inflate(act, R.layout.panel_edit,null);
		if(panelView == null)return;
		final Dialog dialog = new Dialog(act,R.style.dialog);
		dialog.setContentView(panelView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOwnerActivity(act);

		TextView titleTv = panelView.findViewById(R.id.editTitle_text);
		TextView tipTv = panelView.findViewById(R.id.editNote_text);
		Button bt_OK = panelView.findViewById(R.id.btn_ok);
		Button bt_Cancel = panelView.findViewById(R.id.btn_cancel);
		titleTv.setText(act.getResources().getString(R.string.str_alert));
		titleTv.setMinHeight(act.getResources().getDimensionPixelSize(R.dimen.popWindow_titleHeight));
		tipTv.setText(strId);
		tipTv.setVisibility(View.VISIBLE);
		bt_OK.setBackground(act.getDrawable(R.drawable.dialog_mainbtn_background));

		bt_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hdl!=null)hdl.onAccept();
				dialog.dismiss();
			}
		});

		bt_Cancel.setVisibility(View.GONE);

		Activity sub_act = dialog.getOwnerActivity();
		if(sub_act != null) {
			if (!sub_act.isFinishing())
				dialog.show();
		}

		//设置对话框的大小
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		// Example: a 48 px network_btn_size gives a height of 192; a small screen then gets width
		// 192*3/2 = 288, and a large one gets ScreenWidth/4, such as 2340/4 = 585.
		wlp.height = act.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
		if(ScreenHeightInDp > SmallScreenLimit){
			wlp.width = ScreenWidth / 4;
		}else{
			wlp.width = wlp.height * 3 / 2;
		}
		dialog.getWindow().setAttributes(wlp);
	}
	/**
	 * Two-button confirm dialog with the text input hidden; a null strOK or strCancel keeps the
	 * layout's default label. Unlike Tip, it is shown without checking whether the activity is
	 * finishing.
	 */
	public static void Alert2(Context ctx, String strTitle,String strTip,String strOK,String strCancel,final OnWarnCallback hdl)
	{
		View panelView = View.inflate(ctx, R.layout.panel_edit,null);
		final Dialog dialog = new Dialog(ctx,R.style.dialog);
		EditText edt = panelView.findViewById(R.id.edt_input);
		dialog.setContentView(panelView);
		dialog.setCanceledOnTouchOutside(false);
		TextView titleTv = panelView.findViewById(R.id.editTitle_text);
		TextView tipTv = panelView.findViewById(R.id.editNote_text);
		tipTv.setText(strTip);
		titleTv.setText(strTitle);
		edt.setVisibility(View.GONE);
		tipTv.setVisibility(View.VISIBLE);
		titleTv.setVisibility(View.VISIBLE);
		Button bt_OK = panelView.findViewById(R.id.btn_ok);
		Button bt_Cancel = panelView.findViewById(R.id.btn_cancel);
		if(strOK != null){
			bt_OK.setText(strOK);
		}
		if(strCancel != null){
			bt_Cancel.setText(strCancel);
		}
		bt_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hdl!=null)hdl.onAccept();
				dialog.dismiss();
			}
		});
		bt_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hdl!=null)hdl.onReject();
				dialog.dismiss();
			}
		});
		dialog.show();

		//设置对话框的大小
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		wlp.height = ctx.getResources().getDimensionPixelSize(R.dimen.network_btn_size) * 4;
		if(ScreenHeightInDp > SmallScreenLimit){
			wlp.width = ScreenWidth / 4;
		}else{
			wlp.width = wlp.height * 3 / 2;
		}
		dialog.getWindow().setAttributes(wlp);
	}

	@Override
	public void onClick(View v) {
		// Maps each tab button to its page; tapping the current tab is ignored by setFragment.
		switch(v.getId()){
		case R.id.btn_camlist:	
			setFragment(ePage.PAGE_CAMLIST);
			break;
		case R.id.btn_mainview:
			setFragment(ePage.PAGE_TOUPVIEW);
			break;
		case R.id.btn_filelist:
			setFragment(ePage.PAGE_BROWSER);
			break;
		case R.id.btn_info:
			setFragment(ePage.PAGE_INFO);
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// On the file page, back is swallowed while isQuitEditState returns false. Otherwise back
		// opens the home screen instead of finishing this activity.
		if(mEPage == ePage.PAGE_BROWSER && !filePage.isQuitEditState())return;
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}
	private void hideFragment(FragmentTransaction ft)
	{
		switch(mEPage)
		{
			case PAGE_CAMLIST:
				btnCamList.setActivated(false);
				if(camlistPage != null && camlistPage.isAdded())
					ft.hide(camlistPage);
				break;
			case PAGE_TOUPVIEW:
				btnMainView.setActivated(false);
				if(mainPage != null && mainPage.isAdded())
					ft.hide(mainPage);
				break;
			case PAGE_BROWSER:
				btnFileList.setActivated(false);
				if(filePage != null && filePage.isAdded())
					ft.hide(filePage);
				break;
			case PAGE_INFO:
				btnInfo.setActivated(false);
				if(infoPage != null && infoPage.isAdded())
					ft.hide(infoPage);
				break;
			default:
				break;
		}
	}

	@Override
	public void startScanQRcode() {
		// Without camera permission it asks again for everything missing and does not open the
		// scanner; the user has to start the scan again.
		if(!haveCameraPermission()){
			requestPermission();
			return;
		}
		Intent intent = new Intent(this,ScanActivity.class);
		startActivityForResult(intent,REQUEST_SCANQRCODE);
	}
	/**
	 * 以下是相机预览事件的处理
	 */
	@Override
	public void startToupView(CamListItem item) {
		btnMainView.setEnabled(true);
		// Choosing the camera already previewed only brings its page back, without rebuilding the
		// fragment.
		if(item.equals(activeItem)){
			setFragment(ePage.PAGE_TOUPVIEW);
			return;
		}
		// The old preview is removed and the new one added in separate commits, both queued before
		// setFragment's commit shows the page.
		if(mainPage != null && mainPage.isAdded()){
			getSupportFragmentManager().beginTransaction().remove(mainPage).commit();
		}
		mainPage = ToupView.newInstance(item);
		getSupportFragmentManager().beginTransaction().add(R.id.main_container,mainPage).commit();
		activeItem = item.clone();
		setFragment(ePage.PAGE_TOUPVIEW);
	}

	public void finishTouView(UsbDevice device){
		// Acts only when activeItem.equals reports a match with the detached device; other
		// detaches are ignored.
		if(activeItem != null && activeItem.equals(device)){

			// The fragment is removed only when the preview is showing or the activity is resumed.
			// Otherwise mainPage stays attached, and the next startToupView replaces it, because
			// activeItem is then null. On the preview page this runs in the background too, after
			// the state was saved, so the removal allows state loss.
			boolean isResumed = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
			if((mEPage == ePage.PAGE_TOUPVIEW) || isResumed){
				Logger.INSTANCE().toast(getString(R.string.str_error_connect));
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(mainPage);
				ft.commitAllowingStateLoss();
				mainPage = null;
				if(mEPage == ePage.PAGE_TOUPVIEW){
					setFragment(ePage.PAGE_CAMLIST);
				}
			}
			// Cleared in every matching case, so the next startToupView builds a fresh preview.
			activeItem = null;
			btnMainView.setEnabled(false);
		}
	}
	@Override
	public void handleLostEvent() {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.remove(mainPage);
		ft.commit();
		btnMainView.setEnabled(false);
		setFragment(ePage.PAGE_CAMLIST);
		activeItem = null;
		
	}
	@Override
	public void startBrowserActivity(int index) {
		Intent intent = new Intent(this,BrowserActivity.class);
		intent.putExtra("index", index);
		startActivity(intent);
		
	}
	@Override
	public void hideTab(boolean show) {
		// The flag is true to show the tab bar and false to hide it.
		findViewById(R.id.tab_menu).setVisibility(show?View.VISIBLE:View.GONE);
		
	}

	@Override
	public void switchToLongClickMode(boolean enabled) {
		// The selected state marks long-click mode on the preview tab, and long clicks are enabled
		// or disabled to match.
		btnMainView.setSelected(enabled);
		btnMainView.setLongClickable(enabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scan result carries a network name and password; an empty name is ignored, and
		// otherwise the user confirms before ConnectWifiManager connects.
		if(requestCode == REQUEST_SCANQRCODE && resultCode == RESULT_OK){
			final String SSID = data.getStringExtra("SSID");
			final String Password = data.getStringExtra("Password");
			if(SSID.isEmpty())return;
			String str_tip = getResources().getString(R.string.str_alert_connectwlan)+" ' "+SSID+" ' ?";
			OnWarnCallback hdl = new OnWarnCallback() {
				@Override
				public void onAccept() {
					ConnectWifiManager connectWifiManager = new ConnectWifiManager(MainActivity.this);
					connectWifiManager.connectWifi(SSID,Password);
				}

				@Override
				public void onReject() {
				}
			};
			MainActivity.Alert2(this,getResources().getString(R.string.str_warn), str_tip, null, null, hdl);
		}
		// Called for every result, so that FragmentActivity can pass results on to its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getPrivatePath() {
		// With emulated external storage the app-specific external directory is used; otherwise
		// the internal files directory is used.
		if (Environment.isExternalStorageEmulated()) {
			return getExternalFilesDir(null).toString();
		} else {
			return getFilesDir().toString();
		}
	}
	private String getPrivateCachePath() {
		if (Environment.isExternalStorageEmulated()) {
			return getExternalCacheDir().toString();
		} else {
			return getCacheDir().toString();
		}
	}
}
