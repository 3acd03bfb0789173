/*
 * Builder.create passes the base builder's build a new instance styled R.style.Dialog together
 * with the loaddialoglayout layout, then returns the result cast to this class.
 */
package com.evlevio.bestpayclientlite.ui;

import android.content.Context;

import com.evlevio.bestpayclientlite.R;

/** The full loading box: CustomProgressBarDialog on the layout loaddialoglayout. */
public class PayClientLoadDialog extends CustomProgressBarDialog {

	public PayClientLoadDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder extends CustomProgressBarDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public PayClientLoadDialog create() {
			return (PayClientLoadDialog) build(new PayClientLoadDialog(context, R.style.Dialog), R.layout.loaddialoglayout);
		}
	}
}
