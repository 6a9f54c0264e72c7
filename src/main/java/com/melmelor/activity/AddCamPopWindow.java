/*
 * Shows a popup where the user types a camera's IPv4 address, with an optional /24 or /32 mask, on
 * a soft keyboard and asks TpLib to add it. Key presses build up mTextBuffer, which is mirrored
 * into the address TextView. The title's right button parses that text into a 32-bit address
 * packed in a long and calls AddIp. On success, a camera callback sets mSuccess when TpLib reports
 * contact, and a Timer task reads that flag five seconds later. The task posts the outcome to a UI
 * handler, which dismisses the popup or shows a not-found tip.
 */
package com.melmelor.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iv.imageview.R;
import com.melmelor.MainActivity;
import com.melmelor.toupview.TpLib;

import java.util.Timer;
import java.util.TimerTask;

public class AddCamPopWindow extends PopupWindow {
	/**
	 * Message codes the timer task sends to the UI handler built in handleIpInput; they are
	 * separate from TpLib's MSG_CAM_CONTACT.
	 */
	private final static int RESULT_CONTACTCAM = 1;
	private final static int RESULT_FAILED = 2;
	// message sent by TpLib when the camera has been contacted
	private final static int MSG_CAM_CONTACT = 1411;

	
	private final View mView;
	private final Context mContext;
	private Button mBtnCancel;
	private Button mBtnAdd;
	private SoftKeyboard mKeyboard;
	private TextView mTvIP;
	private ProgressBar mProgressbar;
	
	/**
	 * Holds what the user typed; updateTextView copies it into mTvIP, and handleIpInput parses the
	 * TextView text, so the two must stay in step.
	 */
	private final StringBuffer mTextBuffer = new StringBuffer();
	/**
	 * Set by the camera callback on contact, cleared before each timer is scheduled, and read once
	 * by the timer task.
	 */
	private boolean mSuccess = false;
	
	private TpLib mLib;
	
	public AddCamPopWindow(Context context, int width, int height) {
		mContext = context;
		mTvIP = null;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		mView = layoutInflater.inflate(R.layout.lyt_addcamera, null, false);
		
		setContentView(mView);
		setHeight(height);
		setWidth(width);
		setFocusable(true);
		setOutsideTouchable(true);
		
		this.setBackgroundDrawable(new BitmapDrawable());
		
		findViews();
		setListeners();
	}
	
	private void findViews() {
		mLib = TpLib.getInstance();

		TextView tvTitle = mView.findViewById(R.id.Title_CenterText);
		tvTitle.setText(mContext.getResources().getString(R.string.str_addcamera));
		
		mBtnCancel = mView.findViewById(R.id.Title_LeftBtn);
		mBtnCancel.setText(mContext.getResources().getString(R.string.str_btn_cancel));
		
		mBtnAdd = mView.findViewById(R.id.Title_RightBtn);
		mBtnAdd.setText(mContext.getResources().getString(R.string.str_title_add));
		
		mTvIP = mView.findViewById(R.id.tv_ipaddress);
		mKeyboard = mView.findViewById(R.id.keyboard);

		mProgressbar = mView.findViewById(R.id.ProgressBar);
		
		updateTextView();
	}

	private void setListeners() {
		mKeyboard.setKeyboardClickListener(onKeyboardClickListener);
		mBtnCancel.setOnClickListener(onTitleClick);
		mBtnAdd.setOnClickListener(onTitleClick);
	}
	
	private final View.OnClickListener onTitleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.Title_LeftBtn:
				dismiss();
				break;

			case R.id.Title_RightBtn:
				handleIpInput();
				break;
			}
		}
	};
	
	/**
	 * True right after a single dot, so the next dot key becomes the mask separator.
	 */
	private boolean mIsDotDoubleClicked = false;
	private final SoftKeyboard.OnKeyboardClickListener onKeyboardClickListener = new SoftKeyboard.OnKeyboardClickListener() {
		@Override
		public void onNumberClick(String number) {
			// a second dot in a row replaces the first one by the mask separator
			if (number.equals(SoftKeyboard.DOT)) {
				// Example: typing 1, 0, DOT gives "10."; a second DOT deletes that dot and appends
				// "/", giving "10/". A third DOT starts over with a plain ".".
				if (mIsDotDoubleClicked) {
					if (mTextBuffer.length() > 0) {
						mTextBuffer.deleteCharAt(mTextBuffer.length() - 1);
					}
					mIsDotDoubleClicked = false;
					number = "/";
				} else {
					mIsDotDoubleClicked = true;
					number = ".";
				}
				
			} else {
				mIsDotDoubleClicked = false;
			}
			mTextBuffer.append(number);
			updateTextView();
		}

		@Override
		public void onDeleteClick() {
			if (mTextBuffer.length() != 0) {
				mIsDotDoubleClicked = false;
				mTextBuffer.deleteCharAt(mTextBuffer.length() - 1);
				updateTextView();
			}
		}
	};
	
	private void updateTextView() {
		mTvIP.setText(mTextBuffer.toString());
	}
	
	private void handleIpInput() {
		if (mTextBuffer.length() == 0) {
			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
			return;
		}
		
		String strIP = mTvIP.getText().toString();
		String[] addr = strIP.split("/");
		if ((null == addr) || (addr.length > 2)) {
			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
			return;
		}
		// The same trailing-piece rule means "10.0.0." yields only three parts and is rejected.
		String[] parts = addr[0].split("\\.");

		if (parts.length != 4) {
			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
			mProgressbar.setVisibility(View.GONE);
			return;
		}
		
		// Without a mask the address is a single host (32); only 24 and 32 pass.
		int mask = 32;
		if (addr.length == 2) {
			try {
				mask = Integer.parseInt(addr[1]);
			} catch (NumberFormatException e) {
    			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
    			return;				
			}
		}
		if ((mask != 32) && (mask != 24)) {
			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
			return;
		}
		
		long ip = 0;
		for (int i = 0; i < 4; ++i) {
			try {
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255) {
        			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
        			return;
				}
				ip = (ip << 8) + part;
			} catch (NumberFormatException e) {
    			MainActivity.Tip((MainActivity)mContext, R.string.str_error_format, null);
    			return;				
			}
		}
		
		// If TpLib accepts the address, the add button stays disabled and the spinner shown until
		// the timer result arrives; a rejection shows the not-found tip at once.
		if (mLib.AddIp(ip, mask)) {
			mBtnAdd.setEnabled(false);
			mProgressbar.setVisibility(View.VISIBLE);
			
			// Both handlers are created on the UI thread handling the click, so their messages run
			// there. The callback only records contact and leaves the decision to the timer.
			mLib.setCamCallback(new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == MSG_CAM_CONTACT) {
						mSuccess = true;
					}
				}
			});
			
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					mProgressbar.setVisibility(View.INVISIBLE);
					mBtnAdd.setEnabled(true);
					if (msg.what == RESULT_CONTACTCAM) {
						dismiss();
					} else if (msg.what == RESULT_FAILED) {
						MainActivity.Tip((MainActivity)mContext, R.string.str_error_notfound, null);
					}
				}
			};

			// Runs on the Timer's own thread, so it only reads the flag and hands the result to
			// the UI handler instead of touching views.
			TimerTask timerTask = new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = mSuccess ? RESULT_CONTACTCAM : RESULT_FAILED;
					handler.sendMessage(message);
				}
			};

			// Clearing the flag first means only contact reported after this AddIp counts; the
			// check happens once, 5000 ms later.
			mSuccess = false;
			Timer timer = new Timer();
			timer.schedule(timerTask, 5000);
		} else {
			MainActivity.Tip((MainActivity)mContext, R.string.str_error_notfound, null);
		}
	}
}
