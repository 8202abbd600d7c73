/*
 * Plays sounds through MMAPI Players as the device back end of Media. It picks a content type from
 * the first data byte and builds a Player from the bytes. It starts the Player with the loop count
 * and volume from Media, stops and closes it, and reports whether it is still playing. index holds
 * the id of the started sound and is -1 when none is.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
    extends Media {
    SoundPlayer() {
        // A null protocol lists the types of every protocol. Devices without "audio/x-wav" get
        // "audio/wav" for WAV data.
        String[] s = Manager.getSupportedContentTypes(null);

        for (int i = 0; i < s.length; i++) {
            if (s[i].equals("audio/x-wav")) {
                wavSupported = true;
                break;
            }
        }
    }

    protected final Object createPlayer(byte[] data) {
        String type = null;

        // The first byte matches the standard headers: "MThd" for MIDI, "RIFF" for WAV and "#!AMR"
        // for AMR. Any other byte returns null.
        switch (data[0]) {
            case 'M':
                type = "audio/midi";
                break;

            case 'R':
                type = (wavSupported) ? "audio/x-wav" : "audio/wav";
                break;

            case '#':
                type = "audio/amr";
                break;
        }

        if (type == null)
            return null;

        Player player = null;

        // A creation failure is swallowed and null is returned.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            player = Manager.createPlayer(bais, type);
            bais.close();
        } catch (Exception e) {
        }

        return player;
    }

    public final void realizePlayer(int id) {
        super.realizePlayer(id);

        try {
            Player p = (Player) getPlayer();
            p.realize();

            // A prefetch failure is ignored, which leaves the player realized but not prefetched.
            try {
                p.prefetch();
            } catch (Exception e2) {
            }
        } catch (Exception e) {
        }
    }

    protected final void startPlayer(int index) {
        Player p;

        if ((p = (Player) getPlayer()) == null) {
            return;
        }

        try {
            // Resetting the media time makes each start play from the beginning.
            p.setLoopCount(loops);
            p.setMediaTime(0L);
        } catch (Exception e) {
        }

        boolean started = false;

        try {
            p.start();
            started = true;
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            vc.setLevel(getVolume());
        } catch (Exception e) {
        }

        // index is updated once start succeeded, also on a player without a volume control, so
        // that stopPlayer can stop it.
        if (started == true) {
            this.index = index;
        }
    }

    protected final void stopPlayer(int index) {
        if (this.index == -1) {
            return;
        }

        Player p;

        if ((p = (Player) getPlayer()) == null)
            return;

        boolean success = false;
        try
        {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            if (p.getState() == Player.PREFETCHED) {
                p.deallocate();
            }
            p.close();
            activePlayer = null;

            success = true;
        } catch (Exception e) {
        }

        // index is cleared only when stopping and closing completed, so a failed stop still counts
        // as playing.
        if (success) {
            this.index = -1;
        }
    }

    protected final boolean isPlaying() {
        // An index of -1 means no sound was started, so the player is not queried.
        if (index == -1) {
            return false;
        }

        Player p = (Player) getPlayer();

        if (p.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }
}
