/*
 * Compound view inflated from edittext_clear and created from XML through the two-argument
 * constructor. A text watcher recomputes the clear button's visibility after every change,
 * including programmatic setText. Clicking the button empties the field, which in turn hides the
 * button. The setters pass straight through to the inner EditText. showDel gates the button
 * independently of the text.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evlevio.bestpayclientlite.R;

/** Text field with a clear button that shows while the field holds text. */
public class EditText_Clear extends LinearLayout {

	private EditText edit;
	private View del;
	/**
	 * When false the button stays hidden even while the field holds text.
	 */
	private boolean showDel = true;

	public EditText_Clear(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.edittext_clear, this, true);
		edit = (EditText) findViewById(R.id.payment_content_edit);
		del = findViewById(R.id.del_content);
		del.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				edit.setText("");
			}
		});
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateDel();
			}
		});
		// Sets the starting state, hidden for an empty field, because the watcher only reacts to
		// later changes.
		updateDel();
	}

	private void updateDel() {
		del.setVisibility(showDel && edit.length() > 0 ? View.VISIBLE : View.GONE);
	}

	public void setHint(String hint) {
		edit.setHint(hint);
	}

	public void setInputType(int type) {
		edit.setInputType(type);
	}

	public void setMaxLength(int length) {
		// Replaces every filter set earlier, including any from the layout, with the single length
		// limit.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	/** false masks the text as a password. */
	public void setViewPassword(boolean view) {
		edit.setTransformationMethod(view ? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance());
	}

	public String getText() {
		return edit.getText().toString();
	}

	public void setText(String text) {
		edit.setText(text);
	}

	/** color as "#RRGGBB". */
	public void setTextColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		edit.setTextColor(Color.parseColor(color));
	}

	/** Callers pass (true, TYPE_CLASS_TEXT) to allow typing, (false, TYPE_NULL) to lock the field. */
	public void setEditText(boolean enabled, int inputType) {
		edit.setEnabled(enabled);
		// TYPE_NULL also stops the soft keyboard from opening for the field.
		edit.setInputType(inputType);
	}

	public void setShowDelButton(boolean show) {
		showDel = show;
		updateDel();
	}
}
