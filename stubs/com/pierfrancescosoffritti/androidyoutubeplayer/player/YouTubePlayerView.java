// Stand-in for the old android-youtube-player view (this package is not served): it shows the custom
// UI and hands out a player once initialized; it plays nothing.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.lifecycle.LifecycleObserver;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View inflateCustomPlayerUI(int layoutId) {
        removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    /**
     * handleNetworkEvents is ignored; the real view uses it to reinitialize when the network comes
     * back.
     */
    public void initialize(final YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitSuccess(new YouTubePlayer(YouTubePlayerView.this));
            }
        });
    }
}
