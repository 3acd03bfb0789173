/*
 * A dialog whose views are set up by its nested Builder. The builder collects the title, message,
 * cancel settings and an optional custom view. build then inflates a layout, fills it and stores
 * the message view in the dialog. setMessage on the dialog works only after build has run, since
 * the message field is assigned there. build takes the layout id as a parameter, so subclasses can
 * reuse it with another layout holding the same ids.
 */
package com.evlevio.bestpayclientlite.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.R;

/** Waiting dialog: title, spinner and a message that can change while it shows. */
public class CustomProgressBarDialog extends Dialog {

	/**
	 * Assigned by Builder.build; it stays null for a dialog made with the public constructor
	 * alone.
	 */
	private TextView message;

	public CustomProgressBarDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setMessage(int text) {
		message.setText(text);
	}

	public static class Builder {

		protected Context context;
		private String title;
		private String message;
		/**
		 * Defaults to false, so the back key does not dismiss the dialog.
		 */
		private boolean cancel;
		private OnCancelListener cancelListener;
		private View contentView;

		/** Not cancelable unless setCancel(true) is called. */
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setCancel(boolean cancel) {
			this.cancel = cancel;
			return this;
		}

		public Builder setCancelListener(OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		/** Replaces the spinner and message with the given view. */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public CustomProgressBarDialog create() {
			return build(new CustomProgressBarDialog(context, R.style.Dialog), R.layout.progresslayout);
		}

		/** Fills the dialog from a layout holding progress_title, progress_message and content. */
		protected CustomProgressBarDialog build(CustomProgressBarDialog dialog, int layoutId) {
			View layout = LayoutInflater.from(context).inflate(layoutId, null);
			TextView titleView = (TextView) layout.findViewById(R.id.progress_title);
			if (title == null) {
				// A null title hides the title view rather than leaving an empty line.
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
			}
			dialog.message = (TextView) layout.findViewById(R.id.progress_message);
			dialog.message.setText(message);
			if (contentView != null) {
				LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
				// The message view is removed together with the spinner, but dialog.message still
				// points to it, so a later setMessage changes a view that is not shown.
				content.removeAllViews();
				content.addView(contentView);
			}
			dialog.setCancelable(cancel);
			dialog.setOnCancelListener(cancelListener);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
