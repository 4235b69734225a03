/*
 * Plays bundled MIDI tunes through MMAPI with one shared instance. loadMidi realizes and
 * prefetches a Player, sets its volume from MainCanvas.volume and returns null on any failure.
 * startPlayer and stopPlayer accept null and swallow errors. stopPlayer closes the player, so a
 * tune has to be loaded again before it can restart.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static MusicPlayer instance;

    private MusicPlayer() {
    }

    static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }

        return instance;
    }

    protected final Player loadMidi(String path) {
        Player player;
        VolumeControl control;
        try {
            (player = Manager.createPlayer((this.getClass()).getResourceAsStream(path), "audio/midi")).realize();
            player.prefetch();
            if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
                control.setLevel(MainCanvas.volume);
            }
        } catch (Exception e) {
            return null;
        }

        // -1 repeats the tune until it is stopped.
        player.setLoopCount(-1);
        return player;
    }

    protected static void startPlayer(Player player) {
        if (player != null) {
            try {
                // A tune that is already playing is left alone.
                if (player.getState() == Player.STARTED) {
                    return;
                }

                player.start();
            } catch (Exception e) {
            }

        }
    }

    protected static void stopPlayer(Player player) {
        if (player != null) {
            try {
                // Only a started player is closed; one that is merely prefetched stays open.
                if (player.getState() != Player.STARTED) {
                    return;
                }

                player.close();
            } catch (Exception e) {
                System.out.println(e);
            }

        }
    }
}
