/*
 * Feeds a push message to MyFirebaseMessagingService and a reminder intent to AlarmManagerReceiver
 * by calling them directly, then reads the posted notification from the shadowed
 * NotificationManager. A tap is replayed by launching MainActivity with the notification's saved
 * content intent. The test then waits for the screen or dialog that intent leads to. An account is
 * created just before that launch, after the notification has been posted.
 */
package se.prirevo.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.prirevo.app.AlarmManagerReceiver;
import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.MyFirebaseMessagingService;
import se.prirevo.app.R;
import se.prirevo.app.credits.CreditsFragment;
import se.prirevo.app.dialog.NotificationDialog;
import se.prirevo.app.network.Backend;

/** A push message and the free-credits reminder each show a notification, which opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits until any notification has been posted and returns the first one.
     */
    private Notification posted() {
        AppHost.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void aPushMessageShowsItsNotification() {
        String wallpaper = "5f0c00000000000000000001";
        // The data keys carry the title, the body, the image and what a tap opens: action PRIREVO,
        // with the wallpaper id as its value.
        RemoteMessage message = new RemoteMessage.Builder("prirevo@fcm")
                .addData("id", "m1").addData("title", "New wallpaper").addData("body", "Aurora is here")
                .addData("imageUrl", app.getString(R.string.content_host) + wallpaper + "/square.png")
                .addData("action", "PRIREVO").addData("actionValue", wallpaper).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);

        Notification notification = posted();
        assertEquals("New wallpaper", shadowOf(notification).getContentTitle().toString());
        assertEquals("Aurora is here", shadowOf(notification).getContentText().toString());
        // The wallpaper id reaches the tap's intent as the PrireVoID extra.
        assertEquals(wallpaper, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("PrireVoID"));
    }

    @Test
    public void aPushMessageWithShowDialogOpensItsDialogWhichOpensTheWallpaper() {
        String wallpaper = "5f0c00000000000000000001";
        RemoteMessage message = new RemoteMessage.Builder("prirevo@fcm")
                .addData("id", "m2").addData("title", "Try Aurora").addData("body", "Free today")
                .addData("imageUrl", app.getString(R.string.content_host) + wallpaper + "/square.png")
                .addData("action", "PRIREVO").addData("actionValue", wallpaper).addData("actionText", "Show me")
                .addData("showDialog", "true").build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // Created before the launch so that the activity starts with a stored user token.
        Backend.createAccount(app);
        // Launching with the tapped intent first shows a NotificationDialog titled from the
        // message. Its main button then opens the detail screen, found under the tag
        // "detailFragment" followed by the wallpaper id.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(posted().contentIntent).getSavedIntent()).setup().get();
        AppHost.runUntil(() -> AppHost.dialog(activity, NotificationDialog.class) != null);
        Dialog dialog = AppHost.dialog(activity, NotificationDialog.class).getDialog();
        assertEquals("Try Aurora", ((TextView) dialog.findViewById(R.id.base_dialog_title)).getText().toString());
        dialog.findViewById(R.id.base_dialog_main_button).performClick();
        AppHost.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("detailFragment" + wallpaper) != null);
    }

    @Test
    public void theReminderAlarmShowsANotificationThatOpensCredits() {
        // The receiver is called directly with the reminder action instead of waiting for an alarm
        // to fire.
        new AlarmManagerReceiver().onReceive(app, new Intent("se.prirevo.app.action.REVISITING_REWARD_REMINDER"));
        Notification notification = posted();
        assertEquals(app.getString(R.string.notification_free_credits_title), shadowOf(notification).getContentTitle().toString());

        Backend.createAccount(app);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // The tapped reminder leads to the credits screen, and its view existing shows the
        // fragment was fully created.
        AppHost.runUntil(() -> AppHost.fragment(activity, CreditsFragment.class) != null);
        assertNotNull(AppHost.fragment(activity, CreditsFragment.class).getView());
    }
}
