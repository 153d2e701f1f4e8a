/*
 * Opens the main screen for a new account through AppHost and switches it to the help fragment. It
 * then checks the view that fragment builds: one row per help question, answers shown and hidden
 * by taps, row dividers half the display wide, and the intents the contact buttons start.
 */
package se.prirevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help screen: its questions expand and collapse, and its contact buttons start their intents. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    private MainActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        activity = AppHost.mainScreen();
        activity.showFragment("supportFragment", null, null, false);
        // The tests read the fragment's view, so setUp waits until the fragment is both added and
        // has a view.
        AppHost.runUntil(() -> AppHost.fragment(activity, HelpFragment.class) != null
                && AppHost.fragment(activity, HelpFragment.class).getView() != null);
        screen = AppHost.fragment(activity, HelpFragment.class).getView();
    }

    @Test
    public void aQuestionTappedShowsItsAnswerAndTappedAgainHidesIt() {
        ViewGroup questions = screen.findViewById(R.id.help_fragment_help_layout_view);
        // There must be exactly one row per entry of the questions string array.
        assertEquals(activity.getResources().getStringArray(R.array.list_of_help_questions).length, questions.getChildCount());
        View second = questions.getChildAt(1);
        View answer = second.findViewById(R.id.help_layout_answer_view);
        // A row's answer starts hidden.
        assertEquals(View.GONE, answer.getVisibility());

        second.findViewById(R.id.help_layout_question_layout).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // Opening the second row leaves the first one closed.
        assertEquals(View.GONE, questions.getChildAt(0).findViewById(R.id.help_layout_answer_view).getVisibility());
        // Tapping the shown answer itself hides it again.
        answer.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void aRowsDividerIsHalfTheScreenWide() {
        ViewGroup questions = screen.findViewById(R.id.help_fragment_help_layout_view);
        View divider = questions.getChildAt(0).findViewById(R.id.help_layout_divider);
        // The divider width uses integer division, so a 320 px wide display gives a divider of
        // 160.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, divider.getLayoutParams().width);
    }

    @Test
    public void theContactButtonsStartTheirIntents() {
        screen.findViewById(R.id.help_fragment_email).performClick();
        // The intent the button starts carries the mail intent in its EXTRA_INTENT extra, and that
        // inner intent is the one checked.
        Intent email = (Intent) started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        screen.findViewById(R.id.help_fragment_facebook).performClick();
        assertEquals("fb", started().getData().getScheme());
        screen.findViewById(R.id.help_fragment_instagram).performClick();
        assertEquals("com.instagram.android", started().getPackage());
        screen.findViewById(R.id.help_fragment_web_page).performClick();
        assertEquals("company.example", started().getData().getHost());
    }

    private Intent started() {
        // Each call takes the next intent off the activity's queue, so every check has to follow
        // its own click in this order.
        return shadowOf(activity).getNextStartedActivity();
    }
}
