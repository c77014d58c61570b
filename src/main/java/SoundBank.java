/*
 * Plays short sounds listed in a fixed table through MIDP media players, keeping one Player per
 * table row in players at the same index. playSound looks a sound up by id, stops players of lower
 * priority, loads the player when it is not loaded yet and starts it at the volume from config[1].
 * A player is started only when it is prefetched and the last started player is no longer playing.
 * The static accessors let other classes read the table and the current sound and call the private
 * load and start methods.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundBank {
    // Columns: id, file number, preload, keep after play, type, loop count, -, threaded start, priority
    private byte[][] soundTable = {
            {  0,  0, 1, 1, 6,  0, 0, 0, 0 },
            {  1,  1, 1, 1, 6,  0, 0, 0, 0 },
            {  2,  2, 1, 1, 6,  0, 0, 0, 0 },
            {  3,  3, 1, 1, 6,  0, 0, 0, 0 },
            {  4,  4, 1, 1, 6,  0, 0, 0, 0 },
            {  5,  5, 1, 1, 6,  0, 0, 0, 0 },
            {  6,  6, 1, 1, 6,  0, 0, 0, 0 },
            {  7,  7, 1, 1, 6,  0, 0, 0, 0 },
            {  8,  8, 1, 1, 6,  0, 0, 0, 0 },
            {  9,  9, 1, 1, 6,  0, 0, 0, 0 },
            { 11, 11, 1, 1, 6,  0, 0, 0, 0 },
            { 12, 12, 1, 1, 6,  0, 0, 0, 0 },
    };

    /**
     * players[i] belongs to table row i, not to sound id i; it is null until loaded or after a
     * failed load.
     */
    Object[] players = new Object[soundTable.length];
    /**
     * The index, not the id, of the sound last requested; kept in a field so getCurrentSound can
     * expose it.
     */
    private int currentSound;

    /**
     * The index of the last started player; it starts at 0, so before anything plays it names row
     * 0.
     */
    private int playingSound;

    /**
     * Loads every row whose preload column is 1, which is every row of this table.
     */
    public SoundBank() {
        int i = 0;
        while (i < this.soundTable.length) {
            if (this.soundTable[i][2] == 1) {
                loadPlayer(i);
            }
            i++;
        }
    }

    public void playSound(int soundId) {
        // A volume of 0 or less in config[1] mutes everything: no lookup, stop or start happens.
        if (StackAttack4.config[1] <= 0) {
            return;
        }

        // An id that is not in the table, such as 10, gives -1, and nothing plays.
        currentSound = findSoundIndex(soundId);
        if (currentSound < 0) {
            return;
        }

        // Only rows with a strictly lower priority are stopped; rows of equal priority are left as
        // they are.
        for (int i = 0; i < players.length; i++) {
            if (soundTable[i][8] < soundTable[currentSound][8]) {
                stopSound(i);
            }
        }

        // With the threaded-start flag set, starting is left to a StateRunner built with this
        // bank, and this method returns at once.
        if (soundTable[currentSound][7] == 1) {
            new StateRunner(this).start();
            return;
        }

        // Rows that are not preloaded are loaded now and then started; loadPlayer does nothing
        // when the player already exists.
        if (soundTable[currentSound][2] == 1) {
            startPlayer(currentSound);
        } else {
            loadPlayer(currentSound);
            startPlayer(currentSound);
        }
    }

    public void stopSound(int soundId) {
        int index = findSoundIndex(soundId);
        if (index < 0) {
            return;
        }
        stopPlayer(index);
    }

    /**
     * Sets the volume, 0 to 100 like the settings, of every loaded player, so a playing sound
     * follows the volume screen at once.
     */
    public void setGain(byte gain) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    ((VolumeControl) ((Controllable) players[i]).getControl("VolumeControl")).setLevel(gain);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void releaseSound(int soundId) {
        releaseSoundAt(soundId);
    }

    private void releaseSoundAt(int index) {
    }

    /**
     * Only the three player types can be stopped. Rewinding to 0 after stopping makes the next
     * start play from the beginning; errors are ignored.
     */
    private void stopPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (players[index] != null) {
                    Player player = (Player) players[index];
                    try {
                        player.stop();
                        player.setMediaTime(0);
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }

    /**
     * An existing player is kept. The path is "/s/" plus the file number plus the type's suffix,
     * so row 11, type 6, reads "/s/11.mid". Any other type leaves the suffix null and loads
     * nothing, and a failed load leaves the slot null.
     */
    private void loadPlayer(int index) {
        String suffix = null;
        String mime = null;

        if (players[index] != null) {
            return;
        }

        switch (soundTable[index][4]) {
            case 6:
                suffix = ".mid";
                mime = "audio/midi";
                break;
            case 7:
                suffix = ".iml";
                mime = "audio/imelody";
                break;
            case 10:
                suffix = ".amr";
                mime = "audio/amr";
                break;
        }

        if (players[index] == null && suffix != null && mime != null) {
            InputStream in = getClass().getResourceAsStream(
                    new StringBuffer().append("/s/").append(soundTable[index][1]).append(suffix).toString());
            try {
                players[index] = Manager.createPlayer(in, mime);
                if (players[index] != null) {
                    ((Player) players[index]).prefetch();
                }
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private void startPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (players[index] != null) {
                    Player player = (Player) players[index];
                    // A player that is not PREFETCHED, for example one still started, is not
                    // started again.
                    if (player.getState() != Player.PREFETCHED) {
                        return;
                    }
                    // Nothing starts while the last started player is still STARTED.
                    if (players[playingSound] == null ||
                            ((Player) players[playingSound]).getState() != Player.STARTED) {
                        // A loop value of 0 gives setLoopCount(1), one play; a negative value
                        // loops without end.
                        if (soundTable[index][5] < 0) {
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(soundTable[index][5] + 1);
                        }
                        try {
                            try {
                                player.setMediaTime(0);
                            } catch (Exception ignored) {
                            }
                            ((VolumeControl) ((Controllable) player).getControl("VolumeControl"))
                                    .setLevel(StackAttack4.config[1]);
                            player.start();
                            playingSound = index;
                        } catch (Exception ignored) {
                        }
                        // A row whose keep column is 0 loses its player reference after one start;
                        // only loadPlayer fills the slot again.
                        if (soundTable[index][3] == 0) {
                            players[index] = null;
                        }
                        return;
                    }
                }
                break;
            default:
                return;
        }
    }

    private int findSoundIndex(int soundId) {
        int i = 0;
        while (i < soundTable.length) {
            if (soundTable[i][0] == soundId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * These static methods reach private members of the given bank for other classes.
     */
    static byte[][] getSoundTable(SoundBank bank) {
        return bank.soundTable;
    }

    static int getCurrentSound(SoundBank bank) {
        return bank.currentSound;
    }

    static void startPlayerOf(SoundBank bank, int index) {
        bank.startPlayer(index);
    }

    static void loadPlayerOf(SoundBank bank, int index) {
        bank.loadPlayer(index);
    }
}
