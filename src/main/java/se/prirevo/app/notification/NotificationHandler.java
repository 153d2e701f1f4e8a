/*
 * Holds one NotificationHelper for the process, created on the first getInstance call. The
 * subclass is chosen by OS version, and only the Context passed on that first call is used.
 */
package se.prirevo.app.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import se.prirevo.app.util.Logger;

public class NotificationHandler {

	private static NotificationHelper instance;

	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			Logger.debug("static factory is null");
			initialize(context);
		}

		return instance;
	}

	private static void initialize(Context context) {
		// SDK 26 and above gets channels plus groups, SDK 24–25 gets groups only, and older
		// versions get the base helper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.debug("Init: " + ChannelNotificationHelper.class.getSimpleName());
			instance = new ChannelNotificationHelper(context);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Logger.debug("Init: " + GroupedNotificationHelper.class.getSimpleName());
			instance = new GroupedNotificationHelper(context);
		} else {
			Logger.debug("Init: " + NotificationHelper.class.getSimpleName());
			instance = new NotificationHelper(NotificationManagerCompat.from(context));
		}
	}
}
