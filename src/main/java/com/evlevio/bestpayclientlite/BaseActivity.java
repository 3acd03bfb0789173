/*
 * Base for screens that need a login. A not-logged-in dialog can start LoginActivity for a result.
 * When it returns, onActivityResult checks the login type in ApplicationVar and calls one of the
 * empty hook methods, which subclasses override. Result codes 1022 and 1023 must match the ones
 * LoginActivity.finish sets from its login_type extra.
 */
package com.evlevio.bestpayclientlite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evlevio.bestpayclientlite.ui.CustomDialog;
import com.evlevio.bestpayclientlite.util.ApplicationVar;

public class BaseActivity extends Activity {
	public final int LOGIN_REQUEST_CODE = 1021;
	/**
	 * 普通登陆
	 */
	public static final int LOGIN_RESULT_CODE_NORMAL = 1022;
	/**
	 * 验证码登陆
	 */
	public static final int LOGIN_RESULT_CODE_SESSIONKEY = 1023;
	
	public final int DIALOG_NOT_LOGIN = 9005;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Success is judged by checkIsLogin, not by resultCode. So if the user is logged in but
		// the result code is neither 1022 nor 1023, no hook is called.
		switch (requestCode) {
		case LOGIN_REQUEST_CODE:
			if(checkIsLogin()){
				if(resultCode == LOGIN_RESULT_CODE_NORMAL )
					loginSucessNormal();
				else if(resultCode == LOGIN_RESULT_CODE_SESSIONKEY)
					loginSucessSession();
			}else {
				loginFailed();
			}
			break;

		}
	}
	
	public boolean checkIsLogin(){
		ApplicationVar appvar = (ApplicationVar) getApplication();
		Log.d("login", "loginType:"+appvar.getLoginType());
		// Any positive login type counts as logged in; zero or a negative value does not.
		if (appvar.getLoginType() > 0)
			return true;
		else {
			return false;

		}
	}
	
	public void startLoginActivity(int loginType) {
		// 跳转到登陆界面
		Intent login = new Intent(BaseActivity.this, LoginActivity.class);
		// Type 0 makes LoginActivity.finish return LOGIN_RESULT_CODE_NORMAL, and type 1 makes it
		// return LOGIN_RESULT_CODE_SESSIONKEY.
		login.putExtra("login_type", loginType);
		startActivityForResult(login, LOGIN_REQUEST_CODE);

	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NOT_LOGIN: {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.note_1).setMessage(
					R.string.not_login_msg).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							loginDialogCancel();
						}
					}).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming starts login with type 0, so a successful login from this
							// dialog reaches loginSucessNormal.
							startLoginActivity(0);
						}
					}).setCancel(true).setCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							loginDialogCancel();
						}
					});
			dialog = customBuilder.create();
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}
	
	/**
	 * These hooks do nothing here; subclasses override the ones they need.
	 */
	void loginDialogCancel() {
	}
	
	void handleHasLogin(){
		
	}
	
	void loginSucessNormal(){
		
	}
	
	void loginSucessSession(){
		
	}
	
	void loginFailed(){
		
	}
}
