/*
 * Plays a raw video resource into a TextureView, with a poster image layered above it. Playback
 * begins only once start() has been called and the texture surface exists, whichever comes second.
 * stop() or destruction of the surface releases the player and shows the poster again.
 */
package store.esson.mycarja;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Silent background video that MediaPlayer loops natively.
 *
 * The poster sits on top until the first frame renders, so it shows while the
 * decoder warms up and stays if decoding fails or animations are turned off.
 */
class LoopVideo extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final int video;
    private final boolean loop;
    private final ImageView poster;
    private MediaPlayer mp;
    private Surface surface;
    /**
     * Records whether the caller asked for playback, so a surface that arrives after start() can
     * begin it and one that arrives after stop() cannot.
     */
    private boolean want;

    LoopVideo(Context c, int videoRes, int posterRes, boolean loop, String description) {
        super(c);
        this.video = videoRes;
        this.loop = loop;

        TextureView tv = new TextureView(c);
        tv.setSurfaceTextureListener(this);
        addView(tv, new LayoutParams(-1, -1));

        poster = new ImageView(c);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImageResource(posterRes);
        // Added after the TextureView so that it draws on top.
        addView(poster, new LayoutParams(-1, -1));

        setContentDescription(description);
    }

    void start() {
        want = true;
        play();
    }

    void stop() {
        want = false;
        if (mp != null) {
            try {
                mp.release();
            } catch (RuntimeException ignored) {
            }
            mp = null;
        }
        poster.setVisibility(VISIBLE);
    }

    private void play() {
        // Does nothing unless playback was requested, a surface exists and no player is running,
        // which keeps repeated start() calls from creating a second player.
        if (!want || surface == null || mp != null) return;
        if (Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) return;  // reduce motion
        try {
            mp = MediaPlayer.create(getContext(), video);
            // create returns null when the resource can't be prepared, and the poster then stays.
            if (mp == null) return;
            mp.setSurface(surface);
            mp.setLooping(loop);
            mp.setVolume(0, 0);                       // silent
            mp.setOnInfoListener((player, what, extra) -> {
                // Hides the poster only once a frame has actually been drawn; returning false
                // leaves the info unhandled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) poster.setVisibility(GONE);
                return false;
            });
            mp.setOnErrorListener((player, what, extra) -> {
                stop();                               // keep the poster
                return true;
            });
            mp.start();
        } catch (RuntimeException e) {
            stop();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        play();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (mp != null) {
            try {
                mp.release();
            } catch (RuntimeException ignored) {
            }
            mp = null;
        }
        poster.setVisibility(VISIBLE);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
