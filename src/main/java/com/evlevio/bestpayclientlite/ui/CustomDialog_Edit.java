/*
 * Builder subclass that adds nothing, so it behaves exactly as CustomDialog.Builder does.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.Context;

/** The update-note dialog: the same builder as CustomDialog. */
public class CustomDialog_Edit {

	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
