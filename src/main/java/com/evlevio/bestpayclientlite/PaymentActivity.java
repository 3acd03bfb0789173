/*
 * Shows a loading screen with three animated dots while it asks a server whether a newer build of
 * the package exists, then reacts on the main thread. CheckUpdateThread and UpdateClientThread run
 * in the background and post numeric message codes to the single handler. The handler parses the
 * check response, saves its key values in ApplicationVar and the default preferences, and does one
 * of three things: shows an update prompt, downloads and installs the package, or forwards the
 * launch extras to PaymentActivityReal. The result that PaymentActivityReal returns is passed back
 * to this activity's caller.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.CheckUpdateThread;
import com.evlevio.bestpayclientlite.service.UpdateClientThread;
import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.ui.CustomDialog_Edit;
import com.evlevio.bestpayclientlite.ui.CustomProgressBarDialog;
import com.evlevio.bestpayclientlite.ui.CustomToast;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.ParamsList;
import com.evlevio.bestpayclientlite.util.SdCard;
import com.evlevio.bestpayclientlite.util.Util;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
	/**
	 * The three dot views, indexed by count % 3 when the handler redraws them.
	 */
	private ImageView[] imgs;
	private Timer timer;
	/**
	 * Incremented on the timer thread and read by the handler on the main thread.
	 */
	private int count;
	private final int MSG_NETWORK_SETTING = 0x01;
	private final int MSG_DOT_CHANGE = 0x02;
	/**
	 * Kept as the fallback when the package lookup fails, and sent to the server as the current
	 * version.
	 */
	private String curVersion = "0.0.0";
	/**
	 * "0" selects the forced path: forced wording, a back button that finishes, and a progress
	 * dialog that can't be cancelled. It is set from ISOPTIONAL and overwritten with "0" when
	 * FORCEUPGRADE is "1".
	 */
	private String isoptional = "";
	private String updateUrl = "";
	private String updateContent;
	private String newVersion;
	/**
	 * mCurrentN only moves when the downloaded amount grows by more than this. For example, 50 to
	 * 180 moves it to 180, while 180 to 250 leaves it.
	 */
	private static final int NOTIFICATION_NUMBER = 100;
	/**
	 * While this is 0, each progress message calls showDialog, which creates the managed progress
	 * dialog on the first call.
	 */
	private double mCurrentN = 0;
	/**
	 * Starts at 1, so two download retries happen before the failure dialog.
	 */
	private int mFailedCount = 1;
	private String productno = "";
	private int[] imgsDrawId;
	private final int REQUEST_CODE_NETWOR_SETTING = 27;
	private final int DIALOG_SET_NETWORK = 1105;
	private final int DIALOG_UPDATE_NOTE = 1106;
	private final int DIALOG_UPDATE_JSON_ERROR = 1107;
	private final int DIALOG_SDCARD = 1108;
	private final int DIALOG_UPDATE_PROGRESS = 1109;
	private final int DIALOG_DOWLOAD_FAILED = 1110;

	/**
	 * Assigned only when onCreateDialog builds DIALOG_UPDATE_PROGRESS. The progress and failure
	 * cases write their messages to it.
	 */
	private CustomProgressBarDialog downLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);

		// Requires the launching intent to carry extras. The same bundle is forwarded later by
		// goToLite.
		Bundle b = this.getIntent().getExtras();
		productno = b.getString("PRODUCTNO");

		// The update check and the dot animation start together, and both report through the
		// handler.
		checkUpdate("https://203.0.113.10:7091/MEPF_INF2/httppost");
		imageViewSwitch();
	}

	/** 检测更新 */
	private void checkUpdate(String url) {
		// A positive state counts as connected. Otherwise the handler shows the network dialog,
		// whose settings button returns through onActivityResult.
		if (NetworkState.getState_Bestpay(this) > 0) {
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						"com.evlevio.bestpayclientlite",
						PackageManager.GET_CONFIGURATIONS);
				// Compared later with the server's VERSION in Util.comparePuginVersion.
				curVersion = info.versionName.toString();
			} catch (NameNotFoundException e) {
				curVersion = "0.0.0";
				e.printStackTrace();
			}

			// 联网取数据
			ParamsList param = new ParamsList();
            // Built with the product number taken from the extras, so checkUpdate must run after
            // productno is set in onCreate.
            List<NameValuePair> loginUpdateParam = param
                    .CheckUpdatePluginParams(this, productno, "", "01",
                            curVersion);

            // 获取更新信息
			Thread lnThread = new Thread(new CheckUpdateThread(this, handler,
					loginUpdateParam, url));
			lnThread.start();
		} else {
			handler.sendEmptyMessage(MSG_NETWORK_SETTING);
		}
	}

	/** 点击插件更新 */
	public void updateClient(String url, String fileName) {
		// Downloading needs external storage. If there is none, the SD card dialog's only button
		// finishes the activity.
		if (SdCard.isSdCardExist()) {
			Thread updateClientThread = new Thread(new UpdateClientThread(this,
					handler, url, fileName));
			updateClientThread.start();
		} else {
			showDialog(DIALOG_SDCARD);
		}
	}

	/** 跳转到lite版 */
	private void goToLite() {
		// Forwards the original extras unchanged. The result comes back to onActivityResult under
		// request code 20131105.
		Bundle b = this.getIntent().getExtras(); 
		
		Intent intent = new Intent(PaymentActivity.this,
		PaymentActivityReal.class); intent.putExtras(b);
		startActivityForResult(intent, 20131105);
	}

	/**
	 * Starts at 1, allowing two more checks before the error dialog.
	 */
	private int timeoutCount = 1;
	/** 更新插件用到的一个了handler */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_SETTING:
				showDialog(DIALOG_SET_NETWORK);
				break;
			case MSG_DOT_CHANGE:
				// For count 4, mod is 1: dot 1 gets imgsDrawId[2] and dots 0 and 2 get
				// imgsDrawId[0]. imgsDrawId[1] holds the same drawable as [0].
				int mod = count % 3;
				imgs[mod].setImageResource(imgsDrawId[2]);
				for (int i = 0; i < 3; i++) {
					if (i != mod) {
						imgs[i].setImageResource(imgsDrawId[0]);
					}
				}
				break;
			case 901001: /** 下载中 */
				if (mCurrentN == 0) {
					System.out.println("download begin");
					showDialog(DIALOG_UPDATE_PROGRESS);
				}
				System.out.println("downloading....");
				downLoadDialog.setMessage((String) msg.obj);
				String progress = (String) msg.obj;
				progress.substring(progress.indexOf(":") + 1,
						progress.indexOf("k"));
				// Takes the text between the last ':' and the last 'k'. For "a:10k/b:250k" current
				// is "250". Text without those characters, or with a non-number there, throws
				// here.
				String current = progress.substring(progress.lastIndexOf(":") + 1,
						progress.lastIndexOf("k"));
				double dCurrent = Double.valueOf(current);
				if (dCurrent - mCurrentN > NOTIFICATION_NUMBER) {
					mCurrentN = dCurrent;
				}
				break;
			case 901002: // 下载完毕
				System.out.println("download end");
				// finish only schedules teardown, so openFile still starts the installer
				// afterwards.
				removeDialog(DIALOG_UPDATE_PROGRESS);
				setResult(RESULT_OK);
				finish();
				openFile((String) msg.obj);
				break;
			case 901003: /** 下载失败 */
				// Retries reuse the stored updateUrl and the same file name.
				if (mFailedCount < 3) {
					downLoadDialog.setMessage(R.string.msg_update_error);
					updateClient(updateUrl, "bestpay");
					mFailedCount++;
				} else {
					showDialog(DIALOG_DOWLOAD_FAILED);
				}
				break;
			case 9052701: /** 检测更新返回 */
				try {
					// Each getString throws JSONException if its key is missing, and every such
					// case ends in the error dialog.
					JSONObject json = new JSONObject(msg.obj.toString());
					String errorCode = json.getString("ERRORCODE");
					json.getString("ERRORMSG");
					// Only "000000" counts as success. Any other code shows the error dialog.
					if (errorCode.equals("000000")) {
						String forceUpdate = json.getString("FORCEUPGRADE");
						isoptional = json.getString("ISOPTIONAL");
						updateUrl = json.getString("URL");
						newVersion = json.getString("VERSION");
						updateContent = json.getString("VERDESC");
						ApplicationVar av = (ApplicationVar) PaymentActivity.this
								.getApplication();
						// The same values held in ApplicationVar are also committed to the default
						// preferences under lowercase keys. commit writes them synchronously
						// before the decision below.
						av.setKid(json.getString("KID"));
						av.setKeymod(json.getString("KEYMOD"));
						av.setLocation(json.getString("LOCATION"));
						av.setProductno(json.getString("PRODUCTNO"));
						av.setClientProductno(json.getString("PRODUCTNO"));
						av.setPublickey(json.getString("PUBLICEKEY"));

						SharedPreferences mPreference = PreferenceManager
								.getDefaultSharedPreferences(PaymentActivity.this);
						SharedPreferences.Editor mEditor = mPreference.edit();
						mEditor.putString("publickey",
								json.getString("PUBLICEKEY"));
						mEditor.putString("keymod", json.getString("KEYMOD"));
						mEditor.putString("kid", json.getString("KID"));
						mEditor.commit();
						boolean isUpdate = Util.comparePuginVersion(
								PaymentActivity.this, newVersion, curVersion);
						// A forced upgrade always shows the prompt. Otherwise the prompt appears
						// only if Util reports a newer version, with its wording taken from
						// isoptional; with no newer version the activity goes straight to
						// PaymentActivityReal.
						if (forceUpdate.equals("1")) {
							isoptional = "0";
							showDialog(DIALOG_UPDATE_NOTE);
						} else {
							if (isUpdate) {
								if (isoptional.equals("0")) {
									showDialog(DIALOG_UPDATE_NOTE);
								} else {
									showDialog(DIALOG_UPDATE_NOTE);
								}						
							} else {
								goToLite();
							}
						}
					} else {
						showDialog(DIALOG_UPDATE_JSON_ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showDialog(DIALOG_UPDATE_JSON_ERROR);
				}
				break;
			case 9052702:
			case 9052703:
			case 9052704:
				// Codes 9052702 to 9052704 share this path. The check is repeated up to twice,
				// then the error dialog ends the activity.
				if(timeoutCount<3){
                    if(timeoutCount==1)
                    checkUpdate("https://203.0.113.10:7091/MEPF_INF2/httppost");
                    else if(timeoutCount==2)
                    checkUpdate("https://203.0.113.10:7091/MEPF_INF2/httppost");
                    timeoutCount++;
                }else{
                    showDialog(DIALOG_UPDATE_JSON_ERROR);
                }
			}		
		}
	};

	/** 创建对话框 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id until removeDialog. The update text is therefore
		// fixed by the isoptional and updateContent values at the first show.
		Dialog dialog = null;
		new CustomDialog.Builder(this);
		CustomDialog.Builder customBuilder;
		switch (id) {
		case DIALOG_SET_NETWORK:
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.network_error)
					.setMessage(R.string.network_error_message_new)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(RESULT_OK);
									finish();
									finish();
								}
							})
					.setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									// The return from the settings screen is handled in
									// onActivityResult.
									startActivityForResult(intent,
											REQUEST_CODE_NETWOR_SETTING);
								}
							}).setCancel(true);
			dialog = customBuilder.create();
			break;
		case DIALOG_UPDATE_NOTE:
			int msg_id;// 是否强制更新
			if (isoptional.equals("0")) {
				msg_id = R.string.update_message_force;
			} else {
				msg_id = R.string.update_message_unforce;
			}

			LayoutInflater layout = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layout.inflate(R.layout.custemdialog_update, null);
			TextView message = (TextView) view.findViewById(R.id.message);
			// replaceBlank removes all whitespace. The text is then split on the full-width
			// semicolon and rejoined with ";" plus a newline, so "a；b" becomes "a;\nb".
			String desc = replaceBlank(updateContent);
			String[] descItems = desc.split("；");
			String content = "";
			for (int i = 0, len = descItems.length; i < len; i++) {
				if (i == len - 1) {
					content += descItems[i];
				} else {
					content += descItems[i] + ";" + "\n";
				}
			}
			// An empty description shows a fixed placeholder instead.
			if (desc.equals("") || desc == null) {
				content = "无。";
			}
			message.setText(getString(msg_id) + "\n" + getString(R.string.new_version)
			+ newVersion + "\n" + getString(R.string.new_version_con)
			+ content);

			CustomDialog_Edit.Builder custom = new CustomDialog_Edit.Builder(
					this);
			custom.setTitle(R.string.update_title)
					.setContentView(view)
					.setPositiveButton(R.string.update_sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									updateClient(updateUrl, "bestpay");
									dialog.dismiss();
								}
							})
					.setCancel(true)
					.setCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling does the same as the negative button for the same
							// isoptional value.
							if (isoptional.equals("0")) {
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							} else {
								dialog.dismiss();
								goToLite();
							}
							
							
						}
					});

			// On the forced path the negative button leaves with RESULT_OK. Otherwise it skips the
			// update and opens PaymentActivityReal.
			if (isoptional.equals("0")) {
				custom.setNegativeButton(R.string.update_back,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						});
			} else {
				custom.setNegativeButton(R.string.update_cancer,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								goToLite();
							}
						});
			}
			dialog = custom.create();
			break;
		case DIALOG_UPDATE_JSON_ERROR:
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.note)
					.setMessage(getString(R.string.timeout_note))
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(RESULT_OK);
									finish();
								}
							});
			dialog = customBuilder.create();
			break;
		case DIALOG_SDCARD:
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.sdcard_note)
					.setMessage(R.string.sdcard_message)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									setResult(RESULT_OK);
									finish();
								}
							});
			dialog = customBuilder.create();
			break;
		case DIALOG_UPDATE_PROGRESS:
			CustomProgressBarDialog.Builder versonNote = new CustomProgressBarDialog.Builder(
					this);
			versonNote.setMessage(R.string.downing);
			// Only an optional update's download can be cancelled. On the forced path the dialog
			// ignores cancel.
			if (!isoptional.equals("0")) {
				versonNote.setCancel(true);
				versonNote.setCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								dismissDialog(DIALOG_UPDATE_PROGRESS);
							}
						});	
			}
			downLoadDialog = versonNote.create();
			dialog = downLoadDialog;
			break;
		/** 下载信息出错提示确认窗口 */
		case DIALOG_DOWLOAD_FAILED:
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(getString(R.string.note))
					.setMessage(
							getString(R.string.dowload_failed))
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_OK);
									finish();
									removeDialog(DIALOG_DOWLOAD_FAILED);
								}
							});
			dialog = customBuilder.create();
			break;
		}
		return dialog;
	}

	/** 打开文件 */
	private void openFile(String filePath) {
		// 安装文件
		File myTempFile = new File(filePath);
		// Asks the system package installer to open the downloaded file. FLAG_ACTIVITY_NEW_TASK
		// lets it start as the activity finishes.
		Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(myTempFile), type);
        startActivity(intent);
        
	}

	/** 页面的白点变化 */
	private void imageViewSwitch() {
		ImageView guideuser_initdot1 = (ImageView) findViewById(R.id.initdot1);
		ImageView guideuser_initdot2 = (ImageView) findViewById(R.id.initdot2);
		ImageView guideuser_initdot3 = (ImageView) findViewById(R.id.initdot3);

		imgs = new ImageView[3];
		imgs[0] = guideuser_initdot1;
		imgs[1] = guideuser_initdot2;
		imgs[2] = guideuser_initdot3;

		imgsDrawId = new int[3];
		imgsDrawId[0] = R.drawable.initdot1;
		imgsDrawId[1] = R.drawable.initdot1;
		imgsDrawId[2] = R.drawable.initdot3;

		timer = new Timer();

		// First tick after 1000 ms, then every 500 ms. The task runs on the Timer thread, so it
		// posts to the handler instead of touching views.
		timer.schedule(new MyTask(), 1000, 500);
	}

	class MyTask extends TimerTask {
		@Override
		public void run() {
			// 在此我们应该更改显示图片
			count++;
			Message message = new Message();
			message.what = MSG_DOT_CHANGE;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the ticks so no dot messages arrive after destruction.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_NETWOR_SETTING) {
			// Rechecks only if the network is now up. Otherwise the network dialog stays open.
			if (NetworkState.getState_Bestpay(this) > 0) { // 网络设置完毕回来之后
				dismissDialog(DIALOG_SET_NETWORK);
				checkUpdate("https://203.0.113.10:7091/MEPF_INF2/httppost");
			}
		}else if(requestCode==20131105){
			// 0 is RESULT_CANCELED and is relayed as such. Any other code is relayed as RESULT_OK.
			if(resultCode==0){
				this.setResult(RESULT_CANCELED);
			}else{
				this.setResult(RESULT_OK);
			}
			finish();
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed while the check runs, and a toast is shown instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomToast toast = new CustomToast(this, "正在检测更新，请稍候。。。");
			toast.show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	public static String replaceBlank(String str) {
		Pattern p;
     	Matcher m;
        String dest = "";
        if (str != null) {
        	// The "\s*" branch covers tab and CR too and also matches empty strings, so replaceAll
        	// removes every whitespace run. For example, "a b\n" becomes "ab", and null gives "".
        	String regEx = "\\s*|\t|\r";
        	p = Pattern.compile(regEx);
        	m = p.matcher(str);
        	dest = m.replaceAll("");
        }
        return dest;
    }
}
