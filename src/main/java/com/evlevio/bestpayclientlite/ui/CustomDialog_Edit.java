package com.evlevio.bestpayclientlite.ui;

import android.content.Context;

/** The update-note dialog: the same dialog and builder as CustomDialog. */
public class CustomDialog_Edit extends CustomDialog {

	public CustomDialog_Edit(Context context) {
		super(context);
	}

	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
