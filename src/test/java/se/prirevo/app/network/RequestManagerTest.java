package se.prirevo.app.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A cancelled request hands nothing to its callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(app);
    }

    private static class Answer implements StringListCallback {
        final AtomicReference<Object> result = new AtomicReference<>();
        public void onSuccess(List<String> ids) { result.set(ids); }
        public void onError(ServerHelper.RequestErrorResult error) { result.set(error); }
    }

    @Test
    public void cancelledSearchesStaySilent() {
        Answer cancelled = new Answer();
        long id = RequestManager.getInstance().fetchCollection(app, "nature", cancelled, true);
        RequestManager.getInstance().cancelRequest(id);
        Answer answer = new Answer();
        RequestManager.getInstance().fetchCollection(app, "Nebula", answer, true);
        Backend.await(answer.result);
        assertEquals(null, cancelled.result.get());
    }
}
