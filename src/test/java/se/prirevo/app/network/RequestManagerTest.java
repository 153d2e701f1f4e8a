package se.prirevo.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.prirevo.app.list.BasePrireVoAdapter.PrireVoCollection;
import se.prirevo.app.model.PrireVoPromo;

/** Catalogue pages, search and the owned list come back as cached promos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
        Backend.createAccount(app);
    }

    private static class Answer implements StringListCallback {
        final AtomicReference<Object> result = new AtomicReference<>();
        public void onSuccess(List<String> ids) { result.set(ids); }
        public void onError(ServerHelper.RequestErrorResult error) { result.set(error); }

        @SuppressWarnings("unchecked")
        List<String> ids() {
            return (List<String>) Backend.await(result);
        }
    }

    @Test
    public void collectionPagesHoldTwentyPromosEach() {
        Answer first = new Answer();
        RequestManager.getInstance().fetchCollectionPage(app, PrireVoCollection.FEATURED, 0, first, true);
        Answer second = new Answer();
        RequestManager.getInstance().fetchCollectionPage(app, PrireVoCollection.FEATURED, 1, second, true);
        assertEquals(20, first.ids().size());
        assertEquals(5, second.ids().size());
        PrireVoPromo promo = RequestManager.getInstance().getPromo(first.ids().get(0));
        assertEquals("Aurora", promo.getName());
        assertEquals(0, promo.getPrice());
        assertEquals("http://127.0.0.1:8080/content/" + promo.getId() + "/icon.png", promo.getIconUrl());
        assertEquals("http://127.0.0.1:8080/content/" + promo.getId() + "/preview1.png", promo.getPreviews()[0]);
    }

    @Test
    public void searchFindsByNameAndCancelledSearchesStaySilent() {
        Answer cancelled = new Answer();
        long id = RequestManager.getInstance().fetchCollection(app, "nature", cancelled, true);
        RequestManager.getInstance().cancelRequest(id);
        Answer answer = new Answer();
        RequestManager.getInstance().fetchCollection(app, "Nebula", answer, true);
        List<String> ids = answer.ids();
        assertEquals(1, ids.size());
        assertEquals("Nebula", RequestManager.getInstance().getPromo(ids.get(0)).getName());
        assertEquals(null, cancelled.result.get());
    }

    @Test
    public void theOwnedListHoldsWhatWasBought() {
        AtomicReference<Object> bought = new AtomicReference<>();
        ServerHelper.activatePrireVo(app, "5f0c00000000000000000001", new ServerCallback() {
            public void onSuccess() { bought.set("ok"); }
            public void onError3(ServerHelper.RequestErrorResult error) { bought.set(error); }
        });
        assertEquals("ok", Backend.await(bought));
        Answer owned = new Answer();
        RequestManager.getInstance().fetchAllPromos(app, owned, true);
        assertEquals(Arrays.asList("5f0c00000000000000000001"), owned.ids());
        assertTrue(RequestManager.getInstance().getPromo("5f0c00000000000000000001") != null);
    }
}
