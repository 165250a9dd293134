/*
 * Stand-in for what the phone's media player plays, which Robolectric's player does not keep:
 * records the file name and the playback speed of each clip it starts, in order, so a host can
 * show what the phone played.
 */
package one.aftert.cixu.preview.stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class PlayerShadow extends ShadowMediaPlayer {
    private static final List<String> started = new ArrayList<>();
    private String name;
    private float speed = 1f;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        name = new File(path).getName();
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        synchronized (started) {
            started.add(name + " at speed " + speed);
        }
    }

    /** Takes the clips started since the last call. */
    public static List<String> take() {
        synchronized (started) {
            List<String> out = new ArrayList<>(started);
            started.clear();
            return out;
        }
    }
}
