/*
 * Checks the app's Glide setup without a server: requests from GlideHelper are the app's
 * AppRequestBuilder, even after clone, and the first loader for a GlideUrl is OkHttp's. The
 * request is only built and never started, so the URL is not fetched.
 */
package se.prirevo.app.network;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlideHelperTest {

    @Test
    public void glideHandsOutTheAppsRequestTypesAndLoadsUrlsThroughOkHttp() {
        Application app = RuntimeEnvironment.getApplication();
        AppRequestBuilder<Drawable> request = GlideHelper.getRequestManager(app).load("http://localhost/a.png")
                .withDefaultTransition();
        assertTrue(request.clone() instanceof AppRequestBuilder);
        assertTrue(GlideHelper.getGlide(app).getRegistry().getModelLoaders(new GlideUrl("http://localhost/a.png"))
                .get(0) instanceof OkHttpUrlLoader);
    }
}
