package se.prirevo.app.owned;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import se.prirevo.app.AppHost;
import se.prirevo.app.MainActivity;
import se.prirevo.app.R;
import se.prirevo.app.network.Backend;
import se.prirevo.app.network.ServerCallback;
import se.prirevo.app.network.ServerHelper;

/** The owned screen lists what the user has bought. */
@RunWith(RobolectricTestRunner.class)
public class OwnedScreenTest {

    @Test
    public void ownedListsTheBoughtWallpapers() throws Exception {
        AppHost.start();
        MainActivity activity = AppHost.mainScreen();
        AtomicReference<Object> bought = new AtomicReference<>();
        ServerHelper.activatePrireVo(RuntimeEnvironment.getApplication(), "5f0c00000000000000000003", new ServerCallback() {
            @Override public void onSuccess() { bought.set(true); }
            @Override public void onError3(ServerHelper.RequestErrorResult result) { bought.set(result); }
        });
        assertEquals(true, Backend.await(bought));

        activity.showFragment("OwnedFragment", null, null, false);
        AppHost.runUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.smart_face_recycler_view);
            return list != null && list.getChildCount() > 0 && AppHost.fragment(activity, OwnedFragment.class) != null;
        });
        RecyclerView list = AppHost.fragment(activity, OwnedFragment.class).getView().findViewById(R.id.smart_face_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tide", ((TextView) list.getChildAt(0).findViewById(R.id.smart_face_list_item_name)).getText().toString());
    }
}
