/*
 * Base activity that the app's screens extend to share dialogs, network checks and a message
 * handler. onCreate must run first: it caches the ApplicationVar in av, sets a default result of
 * -999 and installs an uncaught exception handler. Network listeners post to the Handler returned
 * by getH, which subclasses may swap with setH, and the default MyHandle handles message 1015 by
 * opening a file and finishing. The progress and loading dialogs share the single processDialog
 * slot, so showing one closes the other, and showAlertDialog closes it as well.
 */
package com.evlevio.bestpayclientlite.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evlevio.bestpayclientlite.LoginActivity;
import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.UpdateClientThread;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.ui.NotificationView;
import com.evlevio.bestpayclientlite.ui.PayClientLoadDialog;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.CommonUtil;
import com.evlevio.bestpayclientlite.util.Log;
import com.evlevio.bestpayclientlite.util.SdCard;
import com.evlevio.bestpayclientlite.util.UncaughtExceptionHandler;

public abstract class ActivityImpl extends Activity {

	/**
	 * Assigned in onCreate from the application context; null before that.
	 */
	public ApplicationVar av;

	public CustomProgressBarDialog progressLoaddialog;

	public Dialog processDialog;// 进度条对话框

	public CustomDialog alertDoalog;

	public CustomDialog setDialog;

	protected NotificationView mNotificationView;

	/**
	 * getH reads this field each time a listener posts, so a handler swapped in with setH receives
	 * every message sent after the swap.
	 */
	public Handler h = new MyHandle();

	/**
	 * Result codes and the request code used with LoginActivity; startLoginActivity passes
	 * LOGIN_REQUEST_CODE.
	 */
	public static final int LOGIN_RESULT_CODE_NORMAL = 1022;
	public static final int LOGIN_RESULT_CODE_SESSIONKEY = 1023;
	public final int LOGIN_REQUEST_CODE = 1021;
	
	/**
	 * Posts message 1020 when mobile data connects and NetworkState reports the ctwap type; every
	 * other state is ignored.
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
		public void onDataConnectionStateChanged(int state) {
			switch (state) {
			case TelephonyManager.DATA_CONNECTED:
				if (NetworkState.getCtType(ActivityImpl.this).equals("ctwap")) {
					getH().sendEmptyMessage(1020);

				}
				break;
			}
		}
	}

	public Handler getH() {
		return h;
	}

	public void setH(Handler h) {
		this.h = h;
	}

	public Boolean isnedChangeNet = false;
	public Boolean changeNetok = false;

	/**
	 * Only broadcasts whose network info is of mobile type are handled. CONNECTED with the ctwap
	 * type posts 1020, as the phone listener does; the other states are only logged.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				NetworkInfo.State state = info.getState();
				Log.d("State", "xyz_NetInfo:" + info.getExtraInfo());
				Log.d("State", "xyz_NetInfo:" + info.getSubtype() + "|" + info.getSubtypeName() + "|" + info.getReason());
				switch (state) {
				case CONNECTED: // 已连接
					if (NetworkState.getCtType(ActivityImpl.this).equals("ctwap")) {
						getH().sendEmptyMessage(1020);
					}
					Log.d("xyz_xyz_", "xyz_xyz_:CONNECTED");

					break;
				case CONNECTING: // 连接中
					Log.d("xyz_xyz_", "xyz_xyz_:CONNECTING");
					break;
				case DISCONNECTED: // 已断开
					Log.d("xyz_xyz_", "xyz_xyz_:DISCONNECTED" + NetworkState.getCtType(ActivityImpl.this));
					break;
				case DISCONNECTING: // 断开中
					Log.d("xyz_xyz_", "xyz_xyz_:DISCONNECTING");
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * 显示带自定义的消息字符串进度条对话框
	 * 
	 * @param message
	 *            显示的字符串
	 * */
	public void showProcessDialog(String message) {
		// Any dialog already in the shared slot is dismissed before the new one replaces it, so
		// the older dialog is not left on screen untracked.
		if (processDialog != null) {
			processDialog.dismiss();
		}
		CustomProgressBarDialog.Builder updatePro = new CustomProgressBarDialog.Builder(
				ActivityImpl.this);
		updatePro.setMessage(message);
		processDialog = updatePro.create();
		processDialog.show();
		
	}

	/**等待框**/
	public void showLoaddingDialog(String message){
		// Uses the same slot as showProcessDialog, so dismissProcessDialog closes either kind.
		if (processDialog != null) {
			processDialog.dismiss();
		}
		PayClientLoadDialog.Builder updatePro = new PayClientLoadDialog.Builder(
				ActivityImpl.this);
		updatePro.setMessage(message);
		processDialog = updatePro.create();
		processDialog.show();
	}
	public void showProcessDialog(int id) {
		String message = getString(id);
		showProcessDialog(message);
	}

	public void dismissProcessDialog() { // 关闭滚动条
		if (processDialog != null) {
			processDialog.dismiss();
		}
	}

	/**
	 * 显示自定义确定对话框
	 * 
	 * @param message
	 *            显示的字符串
	 * @param listener
	 *            事件监听
	 * */
	public void showAlertDialog(String message, android.content.DialogInterface.OnClickListener listener) {
		// 显示对话框
		dismissProcessDialog();
		// A null listener gets a default positive button that only dismisses. A listener that is
		// given must dismiss the dialog itself, as the callers in this class do.
		if (listener == null) {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.note).setMessage(message).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDoalog = customBuilder.create();
			alertDoalog.show();
		} else {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.note).setMessage(message).setPositiveButton(R.string.sure, listener);
			alertDoalog = customBuilder.create();
			alertDoalog.show();
		}

	}

	public void showAlertDialog(String message) {
		showAlertDialog(message, null);
	}

	/**
	 * Only one set dialog is kept; a previous one is dismissed before it is replaced.
	 */
	public void showSetDialog(String message, String title, String positiveButtontitle, String negativeButtonTitle,
			android.content.DialogInterface.OnClickListener positiveButtonListener,
			android.content.DialogInterface.OnClickListener negativeButtonListener) {
		// 显示对话框
		if (setDialog != null) {
			setDialog.dismiss();
		}
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle(title).setMessage(message).setNegativeButton(negativeButtonTitle, negativeButtonListener).setPositiveButton(
				positiveButtontitle, positiveButtonListener);
		setDialog = customBuilder.create();
		setDialog.show();
	}

	/**
	 * Id 1102 gives a no-network dialog whose two buttons both set result 2 and finish, with the
	 * positive one opening wireless settings first; any other id falls back to
	 * Activity.onCreateDialog.
	 */
	protected Dialog fDialog(int id) {
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		switch (id) {

		case 1102:// 无网络连接
			dismissProcessDialog();
			customBuilder.setTitle(R.string.network_error).setMessage(
					R.string.lite_network_wifi_message).setNegativeButton(
					R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent();
							setResult(2, i);
							finish();
						}
					});
			customBuilder.setPositiveButton(R.string.setting,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent();
							setResult(2, i);
							Intent intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
							finish();
						}
					});
			dialog = customBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * 显示Bundle消息包的错误信息
	 * 
	 * @param bundle
	 *            含错误信息和错误码的消息包
	 * */
	public void showBundleErrorMessage(Bundle bundle) {
		// Formats the message followed by the code in brackets, so ERRORMSG "Timeout" with
		// ERRORCODE "123456" shows "Timeout(123456)"; a missing key is joined as the text null.
		showAlertDialog(bundle.getString("ERRORMSG") + "("
				+ bundle.getString("ERRORCODE") + ")");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		av = (ApplicationVar) getApplicationContext();
		// An activity that finishes without setting a result of its own returns -999 with an empty
		// intent.
		setResult(-999, new Intent());
		/* 未知错误捕捉 */
		ApplicationVar appVar = (ApplicationVar) getApplication();
		// This is set process-wide on each onCreate, so the most recently created activity's
		// handler replaces earlier ones.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this, appVar));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Saves the current preferred APN id in av before switching, then makes the ctwap APN the
	 * default, inserting one when no ctwap APN id above 0 is found.
	 */
	protected void ctnetToCtwap() {
		int old_apnid = NetworkState.getPreferApnId(this);
		av.setDefaultApn(old_apnid);
		int apnid = NetworkState.getApnId_ctwap(this);
		if (apnid > 0) {
			NetworkState.SetDefaultAPN(this, apnid);
		} else {
			int id = NetworkState.InsertCtawpAPN(this);
			NetworkState.SetDefaultAPN(this, id);
		}
	}

	public void showToast(String message) {
		CustomToast c = new CustomToast(this, message);
		c.show();
	}

	/**
	 * Type 2 returns true. Type 1 returns true for any carrier type and also turns on the proxy
	 * flag in av for ctwap. Any other type shows a no-network alert whose button sets result 2 and
	 * finishes, and returns false at once, before the user answers.
	 */
	protected Boolean checkNet() {
		// 检测是否有网络
		int nettype = CommonUtil.checkNetType(this);
		System.out.println(nettype + "====");
		if (nettype == 2) {
			return true;
		} else if (nettype == 1) {
			if (NetworkState.getCtType(this).equals("ctnet")) {
				return true;
			} else if (NetworkState.getCtType(this).equals("ctwap")) {
				av.setIsProxy(true);
				return true;
			} else {
				return true;
			}

		} else {// no
			showAlertDialog(getString(R.string.pay_lite_net_no_net),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(2, new Intent());
							finish();
						}
					});
			return false;
		}

	}

	/**
	 * With an SD card, the update thread is given the current handler h, and mNotificationView has
	 * to be assigned by the subclass before this call. Without a card, an alert finishes the
	 * screen with result 2.
	 */
	public void updateClient(String url, String fileName) {
		if (SdCard.isSdCardExist()) {
			Thread updateClientThread = new Thread(new UpdateClientThread(this,
					h, url, fileName));
			updateClientThread.start();
			mNotificationView.init();
			mNotificationView.showNotification();
		} else {
			showAlertDialog(getString(R.string.lite_pay_checkupdate_sderror),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(2, new Intent());
							finish();
						}
					});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * 启动登录页面
	 * 
	 * @param loginType
	 */
	public void startLoginActivity(int loginType) {
		// Results arrive in onActivityResult with request code 1021; the base override only passes
		// them to super, so a subclass has to override it to react.
		Intent login = new Intent(this, LoginActivity.class);
		login.putExtra("login_type", loginType);
		startActivityForResult(login, LOGIN_REQUEST_CODE);
	}
	
	
	/**
	 * Logged in means the application's login type is above 0; zero or a negative value counts as
	 * logged out.
	 */
	public boolean checkIsLogin(){
		ApplicationVar appvar = (ApplicationVar) this.getApplication();
		Log.d("login","loginType:"+appvar.getLoginType());
				return appvar.getLoginType() > 0;
	}

	public class MyHandle extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages are dropped once the activity is finishing, so no dialog change or file
			// opening runs on a closing screen.
			if (!ActivityImpl.this.isFinishing()) {
				switch (msg.what) {
				case 1015:
					dismissProcessDialog();
					// msg.obj is turned into a path string by concatenation, so a null obj becomes
					// the text null.
					CommonUtil.openFile("" + msg.obj, ActivityImpl.this);
					setResult(2, new Intent());
					finish();
					break;
				}
			}
		}
	}

}
