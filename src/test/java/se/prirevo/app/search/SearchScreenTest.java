/*
 * Opens the search fragment on the main screen, types into its SearchView, then waits for the
 * results list or the empty-results text. The results list and the screen are looked up again
 * through AppHost on every call, so each check reads the fragment's current view.
 */
package se.prirevo.app.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;

/** The search screen: a query that finds wallpapers, one that finds none, and one deleted while under way. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        activity = AppHost.mainScreen();
        activity.showFragment("searchFragment", null, null, false);
        AppHost.runUntil(() -> activity.findViewById(R.id.search_activity_search_view) != null);
    }

    /**
     * Sets the text without submitting it, so the search runs from the text change alone.
     */
    private void type(String query) {
        ((SearchView) activity.findViewById(R.id.search_activity_search_view)).setQuery(query, false);
    }

    private RecyclerView results() {
        return screen().findViewById(R.id.smart_face_recycler_view);
    }

    private View screen() {
        return AppHost.fragment(activity, SearchFragment.class).getView();
    }

    @Test
    public void aQueryListsTheWallpapersItFinds() {
        type("Aurora");
        AppHost.runUntil(() -> results().getChildCount() > 0);
        assertEquals(1, results().getAdapter().getItemCount());
        assertEquals("Aurora", ((TextView) results().getChildAt(0).findViewById(R.id.smart_face_list_item_name)).getText().toString());
        // With results shown, the no-results text is hidden.
        assertEquals(View.GONE, screen().findViewById(R.id.search_smart_face_text_view).getVisibility());
    }

    @Test
    public void aQueryThatFindsNothingSaysSo() {
        type("no such wallpaper");
        TextView text = screen().findViewById(R.id.search_smart_face_text_view);
        // This query gets an empty list from the server, which the screen reports as text instead
        // of rows.
        AppHost.runUntil(() -> text.getText().toString().equals("No wallpapers found"));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(0, results().getAdapter().getItemCount());
    }

    @Test
    public void aQueryDeletedWhileItsSearchIsUnderWayLeavesTheListEmpty() {
        type("Aurora");
        // The search goes out after the typing pause; the text is deleted before its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        type("");
        // The wait ends on the first result or after 3 seconds. An item arriving would mean the
        // late answer for Aurora was shown after the text had been cleared.
        long end = System.currentTimeMillis() + 3000;
        AppHost.runUntil(() -> results().getAdapter().getItemCount() > 0 || System.currentTimeMillis() > end);
        assertEquals(0, results().getAdapter().getItemCount());
    }
}
