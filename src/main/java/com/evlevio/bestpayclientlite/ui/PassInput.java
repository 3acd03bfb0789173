/*
 * Password entry box that ignores the soft keyboard and takes characters only from a popup keypad.
 * Touching the field shows the keypad at the bottom of the screen when the finger lifts
 * (ACTION_UP). The keypad view, its one shared click listener and the PopupWindow are built on the
 * first show and reused after that. Delete, finish and the other keys act directly on the
 * EditText, whose text the getters read back and setPasswordText replaces.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evlevio.bestpayclientlite.R;

/** Password field typed through its own keypad (dial_kayboard), shown in a popup when touched. */
public class PassInput extends LinearLayout {

	/**
	 * Each id here gets the same listener. The digit and dot keys append their own button text, so
	 * a key's label is exactly what gets typed.
	 */
	private static final int[] KEYS = { R.id.payment_dial_num0_btn, R.id.payment_dial_num1_btn,
			R.id.payment_dial_num2_btn, R.id.payment_dial_num3_btn, R.id.payment_dial_num4_btn,
			R.id.payment_dial_num5_btn, R.id.payment_dial_num6_btn, R.id.payment_dial_num7_btn,
			R.id.payment_dial_num8_btn, R.id.payment_dial_num9_btn, R.id.payment_dial_num_dot_btn,
			R.id.payment_dial_num_delete_btn, R.id.payment_dial_num_finish_btn };

	private EditText edit;
	private PopupWindow window;

	public PassInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.password_input, this, true);
		edit = (EditText) findViewById(R.id.payment_password_edit);
		// no soft keyboard: digits come from the keypad only
		edit.setInputType(InputType.TYPE_NULL);
		edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Returning true consumes every touch, so the field itself never handles one and only the
		// keypad changes its text.
		edit.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showWindow();
				}
				return true;
			}
		});
	}

	private void showWindow() {
		if (window == null) {
			View pad = LayoutInflater.from(getContext()).inflate(R.layout.dial_kayboard, null);
			OnClickListener key = new OnClickListener() {
				public void onClick(View v) {
					int n = edit.length();
					// Delete removes the last character only when there is one, so pressing it on
					// an empty field does nothing.
					if (v.getId() == R.id.payment_dial_num_delete_btn) {
						if (n > 0) {
							edit.getText().delete(n - 1, n);
						}
					} else if (v.getId() == R.id.payment_dial_num_finish_btn) {
						closeWindow();
					} else {
						edit.append(((Button) v).getText());
					}
				}
			};
			for (int id : KEYS) {
				pad.findViewById(id).setOnClickListener(key);
			}
			window = new PopupWindow(pad, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// Keeps the popup from being shown a second time when the field is tapped while the keypad
		// is already up.
		if (!window.isShowing()) {
			window.showAtLocation(this, Gravity.BOTTOM, 0, 0);
		}
	}

	public void closeWindow() {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}

	public void setPassWordHit(int hint) {
		edit.setHint(hint);
	}

	/**
	 * True only for an exact match: with length 6, both five and seven characters give false.
	 */
	public boolean checkPasslength(int length) {
		return edit.length() == length;
	}

	public String getPassword() {
		return edit.getText().toString();
	}

	public void setPasswordText(String text) {
		edit.setText(text);
	}
}
