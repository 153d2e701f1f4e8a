/*
 * Receives the outcome of the Glide bitmap request started for a push message and turns it into a
 * showNotification call. The fields hold the message's payload values so either callback can
 * forward them to the service. On success the bitmap is posted to the main looper inside a
 * BitmapReadyRunnable. On failure a notification with the launcher icon is shown only when the
 * service's useFallbackIcon is true.
 */
package se.prirevo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import se.prirevo.app.analytics.PrireVoEvents;
import se.prirevo.app.dialog.NotificationAction;

/**
 * Show notification using the result of image loading and pending intent and other parameters.
 */
class ImageLoadListener implements RequestListener<Bitmap>
{
    final MyFirebaseMessagingService service;
    final NotificationAction action;
    final boolean showDialog;
    final String imageUrl;
    final String title;
    final String body;
    final String actionValue;
    final String actionText;
    final String messageId;

    ImageLoadListener(MyFirebaseMessagingService service, NotificationAction action, boolean showDialog,
		      String imageUrl, String title, String body, String actionValue, String actionText, String messageId)
    {
	this.service = service;
	this.action = action;
	this.showDialog = showDialog;
	this.imageUrl = imageUrl;
	this.title = title;
	this.body = body;
	this.actionValue = actionValue;
	this.actionText = actionText;
	this.messageId = messageId;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
    {
	// A push failure is logged only when Glide supplies an exception.
	if (e != null) {
	    PrireVoEvents.logFcmPushFailed(service.context, "loading image");
	}

	if (service.useFallbackIcon)
	{
	    final Bitmap icon = BitmapFactory.decodeResource(service.context.getResources(),
		    R.mipmap.ic_launcher_icon);
	    service.showNotification(action, showDialog, imageUrl, title, body, actionValue, actionText, icon, messageId);
	}
	// Returning false lets Glide go on to notify the request's target as usual.
	return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
				   DataSource dataSource, boolean isFirstResource)
    {
	// showNotification posts to the main looper again, so the notification is built two posts
	// after the bitmap arrives.
	new Handler(Looper.getMainLooper()).post(new BitmapReadyRunnable(this, resource));
	return false;
    }
}
