/*
 * Buys one wallpaper through Backend.activate, opens the owned screen on the main activity and
 * checks that its list shows exactly that wallpaper, by name.
 */
package se.prirevo.app.owned;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.network.Backend;

/** The owned screen lists what the user has bought. */
@RunWith(RobolectricTestRunner.class)
public class OwnedScreenTest {

    @Test
    public void ownedListsTheBoughtWallpapers() throws Exception {
        AppHost.start();
        MainActivity activity = AppHost.mainScreen();
        assertEquals("ok", Backend.activate(RuntimeEnvironment.getApplication(), "5f0c00000000000000000003"));

        activity.showFragment("OwnedFragment", null, null, false);
        // The fragment, its view and the list may each still be missing at first. Every step is
        // therefore null-checked, and the wait ends once a row is laid out.
        AppHost.runUntil(() -> {
            OwnedFragment owned = AppHost.fragment(activity, OwnedFragment.class);
            RecyclerView list = owned == null || owned.getView() == null ? null
                    : owned.getView().findViewById(R.id.smart_face_recycler_view);
            return list != null && list.getChildCount() > 0;
        });
        RecyclerView list = AppHost.fragment(activity, OwnedFragment.class).getView().findViewById(R.id.smart_face_recycler_view);
        // Exactly one item: the purchase made above, displayed as Tide.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tide", ((TextView) list.getChildAt(0).findViewById(R.id.smart_face_list_item_name)).getText().toString());
    }
}
