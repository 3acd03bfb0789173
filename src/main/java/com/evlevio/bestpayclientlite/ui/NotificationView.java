/*
 * Drives one status-bar notification under a fixed id. init builds the remote views and the
 * notification at 0%, and showNotification posts it. setProgressBar updates and reposts it, and
 * downLoadOver switches it to the finished state. init must run first, since every other method
 * uses the views and notification it creates. Each update reposts the same object under the same
 * id, replacing the one shown.
 */
package com.evlevio.bestpayclientlite.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evlevio.bestpayclientlite.R;

/** Status-bar notification showing the progress of the client download. */
public class NotificationView {

	private static final int ID = 901;

	private Context context;
	private NotificationManager manager;
	private Notification notification;
	private RemoteViews views;

	public NotificationView(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void init() {
		views = new RemoteViews(context.getPackageName(), R.layout.notification);
		views.setImageViewResource(R.id.notification_image, R.drawable.download);
		views.setTextViewText(R.id.down_tv, context.getString(R.string.lite_download_text));
		notification = new Notification(R.drawable.download, context.getString(R.string.lite_download_text),
				System.currentTimeMillis());
		// Marked ongoing, so the user cannot swipe it away while the download runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.contentView = views;
		notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		views.setProgressBar(R.id.notification_pbar, 100, 0, false);
		views.setTextViewText(R.id.notification_progress_text, "0%");
	}

	public void showNotification() {
		manager.notify(ID, notification);
	}

	/** max and current in KB. */
	public void setProgressBar(double max, double current) {
		// Truncates, e.g. 1000 KB of 3000 gives 33%; a max of 0 shows 0% instead of dividing by
		// zero.
		int percent = max > 0 ? (int) (current * 100 / max) : 0;
		views.setProgressBar(R.id.notification_pbar, 100, percent, false);
		views.setTextViewText(R.id.notification_progress_text, percent + "%");
		manager.notify(ID, notification);
	}

	public void downLoadOver() {
		views.setImageViewResource(R.id.notification_image, R.drawable.down_over);
		views.setTextViewText(R.id.down_tv, context.getString(R.string.down_complete));
		views.setProgressBar(R.id.notification_pbar, 100, 100, false);
		views.setTextViewText(R.id.notification_progress_text, "100%");
		// Replaces the ongoing flag, so the finished notification can be swiped away and clears
		// when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		manager.notify(ID, notification);
	}

	public void cancel() {
		manager.cancel(ID);
	}
}
