/*
 * Plays sounds loaded from one data stream, selected by event id. load reads each sound's bytes
 * and the events mapped to it; play builds or reuses a Player for the sound, keeps one sound
 * current and stops any other first. Events at indexes 0 to 3 loop: playerUpdate notes the end of
 * media, and checkEndOfMedia, polled by the caller, replays them after 500 ms. All state is static
 * and load must run first, since it creates the arrays the other methods read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    private static final SoundPlayer instance = new SoundPlayer();
    public static final byte[] VOLUME_LEVELS = {15, 35, 70};
    private static final String[] MIME_TYPES = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    private static int volume = 100;
    public static boolean enabled = true;
    public static int soundOffset;
    /**
     * load fills sounds from 1, so unmapped events point at sound 0, whose data stays null, and
     * are silent.
     */
    private static int[] eventToSound;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    private static int[] playerVolumes;
    private static int currentSound = -1;
    private static boolean endPending;
    private static boolean looping;
    private static int lastEvent;
    private static long endTime;

    /**
     * Returns one plus the index of the first level not below the volume, so a volume of 35 gives
     * option 2.
     */
    public static final int getSoundOption() {
        if (!enabled) {
            return 0;
        }
        for (int i = 0; i < VOLUME_LEVELS.length; i++) {
            if (volume <= VOLUME_LEVELS[i]) {
                return i + 1;
            }
        }

        return 0;
    }

    /**
     * Option 0 turns sound off and stops it. Options 1 to 3 pick VOLUME_LEVELS[option - 1], so 3
     * sets 70, which is applied at once to a playing sound.
     */
    public static final void setSoundOption(int option) {
        new StringBuffer().append("illegal sound option ").append(option).toString();
        if (option == 0) {
            if (enabled) {
                enabled = false;
                stopSound();
            }
            return;
        }

        enabled = true;
        volume = VOLUME_LEVELS[option - 1];
        if (currentSound >= 0) {
            setVolume(currentSound, volume);
        }
    }

    /**
     * play drops the data of sounds that fail to build or start, so those report false afterwards.
     */
    public static final boolean hasSound(int event) {
        int eventIndex = event + soundOffset;
        int sound = eventToSound[eventIndex];
        Object data = soundData[sound];
        if (data != null) {
            return true;
        }
        return false;
    }

    /**
     * True while the sound mapped to this event is the one playing.
     */
    public static final boolean isPlaying(int event) {
        return currentSound >= 0 && eventToSound[event + soundOffset] == currentSound;
    }

    /**
     * Playing the current sound again calls start on its cached player without stopping it. The
     * 150 ms sleeps before and after start block the caller.
     */
    public static final void play(int event) {
        if (!enabled) {
            return;
        }

        int eventIndex = event + soundOffset;
        int sound = eventToSound[eventIndex];
        Object data = soundData[sound];
        if (data == null) {
            return;
        }

        if (currentSound >= 0 && sound != currentSound) {
            stopSound();
        }

        endPending = false;
        lastEvent = event;
        // The Player plays once; looping comes from checkEndOfMedia replaying the event.
        looping = eventIndex >= 0 && eventIndex <= 3;
        Player player = createPlayer(sound);
        if (player == null) {
            soundData[sound] = null;
            return;
        }

        try {
            Thread.sleep(150L);
        } catch (Exception e) {
        }

        setVolume(sound, volume);
        try {
            player.prefetch();
        } catch (Exception e) {
        }

        try {
            player.start();
        } catch (Exception e) {
            releasePlayer(sound);
            soundData[sound] = null;
            return;
        }

        currentSound = sound;
        try {
            Thread.sleep(150L);
        } catch (Exception e) {
        }
    }

    /**
     * Reads all bytes but the last, whose value indexes MIME_TYPES, so a last byte of 0 gives
     * audio/midi. The player is stored before setVolume, which reads it from players. On failure
     * the player is closed and null is returned.
     */
    private static Player createPlayer(int sound) {
        if (players[sound] != null) {
            return players[sound];
        }

        Player player = null;
        byte[] data = (byte[]) soundData[sound];

        try {
            // the last byte of the sound data selects the MIME subtype
            player =
                    Manager.createPlayer(new ByteArrayInputStream(data,
                                                                  0,
                                                                  data.length - 1),
                                         new StringBuffer().append("audio/").append(MIME_TYPES[data[data.length - 1]]).toString());
            player.addPlayerListener(instance);
            player.realize();
            player.setLoopCount(1);
            players[sound] = player;
            setVolume(sound, volume);
        } catch (Exception e) {
            if (player != null) {
                try {
                    player.close();
                } catch (Exception ignored) {
                }
                player = null;
            }
        }

        return player;
    }

    public static final void stopSound() {
        endPending = false;
        looping = false;
        if (currentSound >= 0) {
            releasePlayer(currentSound);
            currentSound = -1;
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each step has its own try, so a failing stop or deallocate still ends in close. The volume
     * reset to -1 makes setVolume apply its level to the next player.
     */
    private static void releasePlayer(int sound) {
        Player player = players[sound];
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception e) {
        }
        try {
            player.deallocate();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        players[sound] = null;
        playerVolumes[sound] = -1;
    }

    /**
     * Skips the call when the cached level matches; the sound's player must exist.
     */
    private static void setVolume(int sound, int level) {
        if (playerVolumes[sound] == level) {
            return;
        }

        playerVolumes[sound] = level;
        Player player = players[sound];
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (looping && event == "endOfMedia") {
            endPending = true;
            endTime = System.currentTimeMillis();
        }
    }

    /**
     * Math.max keeps the wait at 0 if the clock moves back. The replay uses the last played event.
     */
    public static final void checkEndOfMedia() {
        if (endPending) {
            int elapsed = Math.max(0, (int) (System.currentTimeMillis() - endTime));
            if (elapsed >= 500) {
                endPending = false;
                stopSound();
                play(lastEvent);
            }
        }
    }

    /**
     * Each record holds a skipped byte, a short length, length + 1 bytes whose last byte is the
     * format, a short count, that many event id bytes, and a skipped short. Slot 0 of each array
     * is unused. Event ids must be 0 to 15, and an id listed twice keeps the later sound.
     */
    public static final void load(DataInputStream in) throws IOException {
        eventToSound = new int[16];
        short numSounds = in.readShort();
        soundData = new Object[numSounds + 1];
        loopCounts = new int[numSounds + 1];
        playerVolumes = new int[numSounds + 1];
        players = new Player[numSounds + 1];

        for (int i = 1; i <= numSounds; i++) {
            in.readByte();
            short length = in.readShort();
            byte[] data = new byte[length + 1];
            in.readFully(data);
            soundData[i] = data;
            loopCounts[i] = 1;
            playerVolumes[i] = -1;

            int count = in.readShort();
            while (count-- > 0) {
                byte event = in.readByte();
                new StringBuffer().append("illegal eventId = ").append(event).toString();
                eventToSound[event] = i;
            }

            in.readShort();
        }
    }

}
