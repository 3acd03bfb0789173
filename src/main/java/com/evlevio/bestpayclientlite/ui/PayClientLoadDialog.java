package com.evlevio.bestpayclientlite.ui;

import android.content.Context;

import com.evlevio.bestpayclientlite.R;

/** The full loading box: CustomProgressBarDialog_1 on the layout loaddialoglayout. */
public class PayClientLoadDialog extends CustomProgressBarDialog_1 {

	public PayClientLoadDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder extends CustomProgressBarDialog_1.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public PayClientLoadDialog create() {
			return (PayClientLoadDialog) build(new PayClientLoadDialog(context, R.style.Dialog), R.layout.loaddialoglayout);
		}
	}
}
