/*
 * Carries a loaded bitmap together with the listener that holds the message fields, and when run
 * passes all of them to the service's showNotification.
 */
package se.prirevo.app;

import android.graphics.Bitmap;

/**
 * When bitmap is downloaded create and notify it in main thread.
 */
class BitmapReadyRunnable implements Runnable
{
    final ImageLoadListener listener;
    final Bitmap bitmap;

    BitmapReadyRunnable(ImageLoadListener listener, Bitmap bitmap)
    {
	this.listener = listener;
	this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
	listener.service.showNotification(listener.action, listener.showDialog, listener.imageUrl, listener.title,
		listener.body, listener.actionValue, listener.actionText, bitmap, listener.messageId);
    }
}
