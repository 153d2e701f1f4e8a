/*
 * Handles incoming FCM data messages and shows each as a promo notification with a downloaded
 * image. onMessageReceived drops empty payloads and ids already recorded in shared preferences,
 * reads the payload fields, and starts a Glide bitmap load whose ImageLoadListener calls back into
 * showNotification. showNotification runs on the main looper, builds the tap intent through
 * createContentIntent, enqueues the notification, and only then records the message id, so a
 * redelivered message is skipped.
 */
package se.prirevo.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.dialog.NotificationAction;
import se.prirevo.app.dialog.NotificationDialog;
import se.prirevo.app.network.GlideHelper;
import se.prirevo.app.notification.NotificationHandler;
import se.prirevo.app.notification.NotificationHelper;
import se.prirevo.app.util.Logger;
import se.prirevo.app.util.StoreLinks;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * The service itself, package-private so ImageLoadListener can reach resources and analytics
     * through it.
     */
    final Context context = this;
    /**
     * Read by ImageLoadListener to decide whether a failed image load still shows a notification
     * with the launcher icon.
     */
    final boolean useFallbackIcon = false;
    
    /**
     * Copies the stored set before adding, because the set returned by getStringSet must not be
     * modified in place. For example, stored {"a"} plus "b" is saved as {"a","b"}; apply writes
     * asynchronously.
     */
    private static void markMessageHandled(Context context, String messageId)
    {
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	Set<String> messages = new HashSet<>(sharedPreferences.getStringSet("handledFmcMessages", new HashSet<String>()));
	messages.add(messageId);
	sharedPreferences.edit().putStringSet("handledFmcMessages", messages).apply();
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
	Logger.log("FCM From: " + remoteMessage.getFrom());

	PrireVoEvents.logPushReceived(context);

	// A message with no data keys is reported to Crashlytics and dropped.
	if (remoteMessage.getData().isEmpty())
	{
	    Crashlytics.logException(new IllegalAccessError("Remote message empty"));
	    return;
	}

	Logger.log("FCM Message path payload: " + remoteMessage.getData());

	Map<String, String> payload = remoteMessage.getData();
	// The id may be null. Then the contains check below is false and showNotification skips
	// marking, so id-less messages are never de-duplicated.
	final String messageId = payload.get("id");

	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	// Only read here, so the returned set is used without copying.
	Set<String> messages = sharedPreferences.getStringSet("handledFmcMessages", new HashSet<String>());

	if (messages.contains(messageId))
	{
	    PrireVoEvents.logPushAlreadyProcessed(context);
	    return;
	}

	final String title = payload.get("title");
	final String body = payload.get("body");
	final String imageUrl = payload.get("imageUrl");
	final NotificationAction action = NotificationAction.fromString(payload.get("action"));
	final String actionValue = payload.get("actionValue");
	final String actionText = payload.get("actionText");
	// Only the exact lowercase "true" enables the dialog; "True" or a missing key gives false.
	final boolean showDialog = "true".equals(payload.get("showDialog"));

	// A message without an image shows nothing and is not marked handled.
	if (TextUtils.isEmpty(imageUrl))
	{
	    return;
	}

	// The notification is shown once the image has been loaded
	GlideHelper.getRequestManager(context).asBitmap().load(imageUrl).withDefaultTransition()
		.withListener(new ImageLoadListener(this, action, showDialog, imageUrl, title, body, actionValue, actionText,
			messageId)).submit();

	// Logs the body only when the message also carries a notification part besides the data.
	if (remoteMessage.getNotification() != null) {
	    Logger.log("FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
	}
    }

    /**
     * Called from Glide callbacks, which may run off the main thread, so all work is posted to the
     * main looper. The message id is recorded only after the notification is enqueued.
     */
    final void showNotification(final NotificationAction action, final boolean showDialog, final String imageUrl,
				final String title, final String body, final String actionValue, final String actionText,
				final Bitmap icon, final String messageId)
    {
	new Handler(Looper.getMainLooper()).post(new Runnable()
	{
	    @Override
	    public void run() {
		NotificationHelper notificationHelper = NotificationHandler.getInstance(context);
		PendingIntent contentIntent = createContentIntent(action, showDialog, imageUrl, title, body,
			actionValue, actionText);
		final NotificationCompat.Builder promoBuilder = notificationHelper.createPromoBuilder(context,
			contentIntent, title, body, actionText, icon);

		notificationHelper.enqueue(context, notificationHelper.nextNotificationId(),
			promoBuilder, false);

		if (messageId != null) {
		    markMessageHandled(context, messageId);
		}
	    }
	});
    }

    /**
     * Chooses what tapping the notification opens. With showDialog, BROWSER and PRIREVO open the
     * app with dialog arguments instead of acting directly. A null action or an unlisted one opens
     * the app with no extras.
     */
    private PendingIntent createContentIntent(NotificationAction action, boolean showDialog, String imageUrl, String title,
					      String body, String actionValue, String actionText)
    {
	NotificationHelper notificationHelper = NotificationHandler.getInstance(context);

	if (action != null)
	{
	    switch (action)
	    {
		case BROWSER:
		    if (showDialog) {
			// The tap opens the app with the dialog arguments instead of the URL.
			Bundle bundle = NotificationDialog.createArguments(imageUrl, title, body, actionText, action, actionValue, true);
			return notificationHelper.createPendingIntentWithExtras(context, bundle, true);
		    }
		    // Without the dialog, actionValue is parsed as a URI and opened with ACTION_VIEW.
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue));
		    return PendingIntent.getActivity(context, 0, intent, 0);
		case GOOGLEPLAY:
		    // GOOGLEPLAY ignores showDialog and always opens the store intent built from
		    // actionValue.
		    intent = StoreLinks.getMarketIntent(actionValue);
		    return PendingIntent.getActivity(context, 0, intent, 0);
		case PRIREVO:
		    if (showDialog) {
			Bundle bundle = NotificationDialog.createArguments(imageUrl, title, body, actionText, action, actionValue, true);
			return notificationHelper.createPendingIntentWithExtras(context, bundle, true);
		    }
		    // actionValue is passed straight to the helper to choose the in-app destination.
		    return notificationHelper.createPendingIntent(context, actionValue, true);
	    }
	}

	Bundle bundle = null;

	return notificationHelper.createPendingIntentWithExtras(context, bundle, true);
    }
}
