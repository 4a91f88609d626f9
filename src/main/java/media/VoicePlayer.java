/*
 * Plays a single voice clip from a uri through one shared MediaPlayer; every play() stops and
 * releases the clip that was playing, and both completion and stop() release the player, so at
 * most one is ever held.
 */
package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/** Plays one voice at a time. */
public final class VoicePlayer {
    private static final String TAG = "VoicePlayer";
    private static final VoicePlayer INSTANCE = new VoicePlayer();

    /**
     * Set only after start() succeeds and cleared by stop(), so isPlaying() is false both during a
     * failed play and after the clip has ended.
     */
    private MediaPlayer player;

    private VoicePlayer() {
    }

    public static VoicePlayer getInstance() {
        return INSTANCE;
    }

    /** Stops what plays and plays the uri; the listener, if any, hears when it ends. */
    public void play(Context context, Uri uri, final MediaPlayer.OnCompletionListener listener) {
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
            // The player is released before the caller's listener runs, so isPlaying() already
            // returns false inside that listener.
            mediaPlayer.setOnCompletionListener(mp -> {
                stop();
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            });
            // prepare() runs synchronously on the calling thread, so a slow or remote source
            // blocks the caller until it is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        } catch (IOException | RuntimeException e) {
            // Any failure while setting up leaves nothing playing: the new player is released, and
            // player is still null because of the stop() at the top.
            Log.e(TAG, "can't play " + uri, e);
            mediaPlayer.release();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
