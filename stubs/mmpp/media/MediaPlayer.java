// Stand-in for the handset's own media player (mmpp.media), which no registry serves.
// It plays no sound: start() checks that the track is there and prints what it would play.
package mmpp.media;

import java.io.IOException;
import java.io.InputStream;

public class MediaPlayer {

    private String location;
    private boolean loop;
    private String volume;

    public void setMediaLocation(String location) {
        this.location = location;
    }

    public void setPlayBackLoop(boolean loop) {
        this.loop = loop;
    }

    public void setVolumeLevel(String volume) {
        this.volume = volume;
    }

    public void start() throws IOException {
        InputStream in = getClass().getResourceAsStream(location);
        if (in == null) {
            throw new IOException("No track " + location);
        }
        in.close();
        System.out.println("MediaPlayer: playing " + location + ", loop " + loop + ", volume " + volume);
    }

    public void stop() {
        System.out.println("MediaPlayer: stopped");
    }
}
