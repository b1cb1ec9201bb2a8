/*
 * Plays a silent, looping video from a raw resource on a fixed 960x540 surface, only while the
 * owner wants it shown. show() switches visibility, and the player is built in surfaceCreated only
 * when the view is visible, has not failed and has no player yet. Hiding the view or destroying
 * the surface releases the player, so the next surfaceCreated starts a fresh one. ready turns true
 * on the first rendered frame, and the owner's stage is redrawn then and on any failure. After a
 * failure the view stays hidden for the rest of this object's life.
 */
package vn.raldevel.tv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

final class IdleFilm extends SurfaceView implements SurfaceHolder.Callback {
    private final TvActivity owner;
    private MediaPlayer decoder;
    /**
     * Set only by the rendering-start callback and cleared by release, so it never outlives the
     * player it describes.
     */
    boolean ready;
    private boolean failed;

    IdleFilm(TvActivity owner) {
        super(owner);
        this.owner = owner;
        setVisibility(View.GONE);
        setFocusable(false);
        getHolder().setFixedSize(960, 540);
        getHolder().addCallback(this);
    }

    void show(boolean show) {
        // Once failed is set every call takes this branch, so the film cannot be shown again.
        if (!show || failed) {
            if (decoder != null) release();
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        } else if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (getVisibility() == View.VISIBLE && !failed && decoder == null) {
            try (AssetFileDescriptor source =
                         getResources().openRawResourceFd(R.raw.sakura)) {
                decoder = new MediaPlayer();
                decoder.setDataSource(source.getFileDescriptor(),
                        source.getStartOffset(), source.getLength());
                decoder.setDisplay(holder);
                decoder.setVolume(0, 0);
                decoder.setLooping(true);
                decoder.setOnErrorListener((player, what, extra) -> {
                    // Each callback checks player == decoder because a released player may still
                    // report; only the current one may fail the view.
                    if (player == decoder) fail();
                    return true;
                });
                decoder.setOnInfoListener((player, what, extra) -> {
                    if (player == decoder && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        ready = true;
                        owner.stage.invalidate();
                    }
                    return false;
                });
                decoder.setOnPreparedListener(player -> {
                    // Preparation finishes asynchronously; if the owner no longer needs the film
                    // by then, the player is left prepared but idle until released.
                    if (player == decoder && owner.needsFilm()) {
                        try {
                            player.start();
                        } catch (IllegalStateException ex) {
                            fail();
                        }
                    }
                });
                decoder.prepareAsync();
            } catch (IOException | RuntimeException ex) {
                fail();
            }
        }
    }

    private void fail() {
        failed = true;
        release();
        setVisibility(View.GONE);
        owner.stage.invalidate();
    }

    private void release() {
        ready = false;
        // The field is cleared before releasing so late callbacks from this player fail the player
        // == decoder test.
        MediaPlayer player = decoder;
        decoder = null;
        if (player != null) player.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }
}
