/*
 * Wraps one Toast built at construction; show can be called again to show the same text.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevio.bestpayclientlite.R;

/** Toast whose view is the layout toast, holding the message in toast_text1. */
public class CustomToast {

	private Toast toast;

	public CustomToast(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		((TextView) view.findViewById(R.id.toast_text1)).setText(text);
		// makeText supplies a toast with a duration and position, then setView swaps in the custom
		// layout, so the text passed to makeText is not what is shown.
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setView(view);
	}

	public void show() {
		toast.show();
	}

	public void show(int duration) {
		// The new duration also applies to later show() calls.
		toast.setDuration(duration);
		toast.show();
	}
}
