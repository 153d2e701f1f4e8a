/*
 * Follows a new user from the launcher intent through the splash and welcome screens into
 * MainActivity, then waits for the Featured list and the toolbar balance. Each screen is built
 * from the intent the previous one started, taken from AppHost.nextStarted. This checks the real
 * hand-off between the activities instead of building each screen directly.
 */
package se.prirevo.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.prirevo.app.list.FeaturedPrireVoFragment;

/** From the launcher to the main screen's Featured list, for a new user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewUserPressesStartAndSeesTheFeaturedList() throws Exception {
        AppHost.start();
        // The launch intent is the one the package manager gives for this package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();

        Intent welcome = AppHost.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get()
                .findViewById(R.id.welcome_button_start).performClick();

        Intent main = AppHost.nextStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The fragment, its view and a laid-out first row are checked in that order, since each is
        // null until the one before it exists.
        AppHost.runUntil(() -> {
            FeaturedPrireVoFragment featured = AppHost.fragment(activity, FeaturedPrireVoFragment.class);
            return featured != null && featured.getView() != null && list(featured).getChildCount() > 0;
        });
        RecyclerView list = list(AppHost.fragment(activity, FeaturedPrireVoFragment.class));
        // The first page holds 20 wallpapers, and the first row is named "Aurora".
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Aurora", ((TextView) list.getChildAt(0).findViewById(R.id.smart_face_list_item_name)).getText().toString());
        // The toolbar shows the balance the server gave the new account.
        TextView credits = AppHost.fragment(activity, MainFragment.class).getView().findViewById(R.id.toolbar_credits_text_view);
        // The balance is polled because it may arrive after the list is already shown.
        AppHost.runUntil(() -> "100".equals(credits.getText().toString()));
    }

    private static RecyclerView list(FeaturedPrireVoFragment fragment) {
        return fragment.getView().findViewById(R.id.smart_face_recycler_view);
    }
}
