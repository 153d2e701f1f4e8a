/*
 * Drives two credits views inside a plain Robolectric activity whose content is a bare
 * FrameLayout, moving the paused main looper's clock to stand for elapsed time. The countdown test
 * attaches, detaches and reattaches the view. It checks that nothing stays scheduled while the
 * view is detached and that the count goes on from the clock when the view is back, including when
 * it ended while away. The grid-button test checks the claimed marker of a button with no body
 * image.
 */
package se.prirevo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import se.prirevo.app.R;

/** The credits screen's own views: the revisiting countdown and the grid buttons. */
@RunWith(RobolectricTestRunner.class)
public class CreditsViewsTest {

    private Activity activity;
    private FrameLayout screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // Runs the tasks queued by activity setup so each test starts from an empty queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by whole seconds, running every task that falls due within that
     * span.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theCountdownStopsWhileOffScreenAndGoesOnWithTheTimeLeftWhenBack() {
        RevisitingCountDownView countdown = new RevisitingCountDownView(activity);
        screen.addView(countdown);
        // A 90 second count, of which 10 pass while attached.
        countdown.startCountdown(90);
        pass(10);

        // Off screen nothing is left running that holds the view.
        screen.removeView(countdown);
        shadowOf(Looper.getMainLooper()).idle();
        // Duration.ZERO here means the looper has no task queued at all after the view left the
        // window.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        pass(50);
        screen.addView(countdown);
        // 10 + 50 + 29 = 89 of 90 seconds, so the 50 seconds spent off screen count and one second
        // is left, still disabled.
        pass(29);
        assertFalse(countdown.isEnabled());
        assertEquals("00:00:01", ((TextView) countdown.findViewById(R.id.credits_revisiting_countdown)).getText().toString());

        // Ended while off screen: back on screen it offers the reward.
        screen.removeView(countdown);
        // Another 10 seconds brings the total to 99, past 90, so the count ends while detached.
        pass(10);
        screen.addView(countdown);
        // Lets the work queued by reattaching run before the end state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(countdown.isEnabled());
        assertEquals(View.INVISIBLE, countdown.findViewById(R.id.credits_revisiting_countdown).getVisibility());
    }

    @Test
    public void aGridButtonWithoutABodyImageShowsItsClaimedState() {
        CardView card = new CardView(activity);
        CreditsGridButton button = new CreditsGridButton(activity);
        // The button is placed in a CardView and attached before its claimed state is set.
        card.addView(button);
        screen.addView(card);

        button.setCreditClaimed(true);
        assertEquals(View.VISIBLE, button.findViewById(R.id.check_image).getVisibility());
    }
}
