/*
 * Login container that embeds either TelecomLogin or OthersLogin inside login_body_layout and
 * switches between them with two tab buttons. The first form shown depends on the SIM subscriber
 * id: a match on one of the listed prefixes opens OthersLogin, while any other id or a null id
 * opens TelecomLogin. The login_type extra is passed to the embedded activity and also decides the
 * result code set in finish, which BaseActivity.onActivityResult reads. Key events go to the
 * embedded activity.
 */
package com.evlevio.bestpayclientlite;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class LoginActivity extends ActivityGroup {
	/**
	 * 普通登陆
	 */
	public static final int LOGIN_RESULT_CODE_NORMAL = 1022;
	/**
	 * 验证码登陆
	 */
	public static final int LOGIN_RESULT_CODE_SESSIONKEY = 1023;
	
	/**
	 * Stays 0 when there are no extras or no login_type key, and finish maps 0 to
	 * LOGIN_RESULT_CODE_NORMAL.
	 */
	protected int mLoginType;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_parent_old);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null) {
			mLoginType = b.getInt("login_type");

		}
		init();

	}
	private void init() {
		final LinearLayout mainLayout = (LinearLayout) this
		.findViewById(R.id.login_body_layout);
		final Button mLoginC = (Button) this.findViewById(R.id.login_c);
		final Button mLoginG = (Button) this.findViewById(R.id.login_g);

		mLoginC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The old embedded view is removed first, so only one login form is in the layout
				// at a time.
				mainLayout.removeAllViews();
				Intent intent = new Intent(LoginActivity.this,
						TelecomLogin.class);
				intent.putExtra("login_type", mLoginType);
				// Both tabs start their activity under the id "telecom", so getCurrentActivity in
				// onKeyDown refers to the one started last.
				View view = getLocalActivityManager().startActivity(
						"telecom", intent).getDecorView();
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				mainLayout.addView(view);

				// The shown form's tab gets the pressed background and the other tab gets the
				// normal one.
				mLoginC
				.setBackgroundResource(R.drawable.title_top_pressed_c);
				mLoginG
				.setBackgroundResource(R.drawable.title_top_normal_g);
			}
		});

		mLoginG.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainLayout.removeAllViews();
				Intent intent = new Intent(LoginActivity.this,
						OthersLogin.class);
				intent.putExtra("login_type", mLoginType);
				View view = getLocalActivityManager().startActivity(
						"telecom", intent).getDecorView();
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				mainLayout.addView(view);

				mLoginC
				.setBackgroundResource(R.drawable.title_top_normal_c);
				mLoginG
				.setBackgroundResource(R.drawable.title_top_pressed_g);
			}
		});

		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId can return null, which falls through to the TelecomLogin branch.
		String IMSI = phoneMgr.getSubscriberId();
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46001")
					|| IMSI.startsWith("46002") || IMSI.startsWith("46007")) {
				mainLayout.removeAllViews();
				Intent intent = new Intent(LoginActivity.this,
						OthersLogin.class);
				intent.putExtra("login_type", mLoginType);
				View view = getLocalActivityManager().startActivity(
						"telecom", intent).getDecorView();
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				mainLayout.addView(view);

				mLoginC
				.setBackgroundResource(R.drawable.title_top_normal_c);
				mLoginG
				.setBackgroundResource(R.drawable.title_top_pressed_g);
			} else {
				mainLayout.removeAllViews();
				Intent intent = new Intent(LoginActivity.this,
						TelecomLogin.class);
				intent.putExtra("login_type", mLoginType);
				View view = getLocalActivityManager().startActivity(
						"telecom", intent).getDecorView();
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				mainLayout.addView(view);

				mLoginC
				.setBackgroundResource(R.drawable.title_top_pressed_c);
				mLoginG
				.setBackgroundResource(R.drawable.title_top_normal_g);

			}
		} else {
			mainLayout.removeAllViews();
			Intent intent = new Intent(LoginActivity.this,
					TelecomLogin.class);
			intent.putExtra("login_type", mLoginType);
			View view = getLocalActivityManager()
			.startActivity("telecom", intent).getDecorView();
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mainLayout.addView(view);

			mLoginC
			.setBackgroundResource(R.drawable.title_top_pressed_c);
			mLoginG
			.setBackgroundResource(R.drawable.title_top_normal_g);

		}

	}
    
	@Override
	public void finish() {
		// Only types 0 and 1 set a result code. Any other value leaves the Activity default,
		// RESULT_CANCELED.
		if (mLoginType == 1) {
			setResult(LOGIN_RESULT_CODE_SESSIONKEY);
		} else if (mLoginType == 0) {
			setResult(LOGIN_RESULT_CODE_NORMAL);
		}
		super.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events go only to the embedded login activity, and super.onKeyDown is never called.
		return getCurrentActivity().onKeyDown(keyCode, event);
	}
    
}
