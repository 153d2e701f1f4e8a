// Stand-in for the old android-youtube-player player (this package is not served): listeners are
// told it is ready; loadVideo keeps the video id.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.view.View;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public class YouTubePlayer {
    private final View view;
    private String videoId;

    YouTubePlayer(View view) {
        this.view = view;
    }

    public void addListener(final YouTubePlayerListener listener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /**
     * startSeconds is ignored; the real player starts playback from it.
     */
    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
    }
}
