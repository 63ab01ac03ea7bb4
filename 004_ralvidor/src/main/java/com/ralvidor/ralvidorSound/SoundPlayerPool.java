package com.ralvidor.ralvidorSound;

import com.ralvidor.maglet.Maglet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sequencer pool
 */

public final class SoundPlayerPool {

    private static InputStream openResource(String resource) {
        return Maglet.getResourceStream(resource);
    }

    private static final int PLAYERS_PER_SOUND = 4;     // Number of players in the pool


    private static String sources[];
    private static String mimeTypes[];

    private static final void initSlots() {
        players = new Player[PLAYERS_PER_SOUND];
        playerSounds = new int[PLAYERS_PER_SOUND];
        playCounts = new int[PLAYERS_PER_SOUND];
        // -1 marks a player holding no sound, since valid slots start at 0.
        for (int loop = 0; loop < PLAYERS_PER_SOUND; loop++) {
            playerSounds[loop] = -1;
        }
    }

    private static int capacity;
    private static Player players[] = null;
    private static int playerSounds[] = null;
    private static int playCounts[] = null;

    // Listener added to started players; it ignores all events
    private static PlayerListener endListener=new PlayerListener()
    {
        public final void playerUpdate(Player lcsource, String event, Object eventData)
        {
        }
    };

    /**
     * Puts the sound into the first null player only; when all PLAYERS_PER_SOUND players are taken
     * nothing is loaded and playSound loads it on demand later.
     */
    private static final void loadPlayer(int slot) {
        byte[] data = null;
        try {
            data = readBytes(sources[slot]);
        } catch (Throwable t) {
            System.out.println("Exceptiong in initPlayers: " + t);
        }

        try {
            // Load the sound into the first empty player
            for (int loop = 0; loop < PLAYERS_PER_SOUND; loop++)
            {
                if (players[loop] == null)
                {
                    players[loop] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[slot]);
                    players[loop].realize();
                    players[loop].prefetch();
                    playerSounds[loop] = slot;
                    break;
                } // if ( players[ loop ] == null )
            } // for ( loop
        } catch (Throwable t) {
        } // catch ( Throwable t ) {

    } // loadPlayer

    /**
     * Reuses a player already holding this sound; otherwise replaces the player with the lowest
     * play count.
     */
    private static final void playSound(int slot, int times, int volume) {

        int lowest = 0;     // Lowest play count
        byte[] data = null;

        // First check if the sound is in use by any player
        for (int loop = 0; loop < PLAYERS_PER_SOUND; loop++) {
            // Check for lowest player
            if (playCounts[loop] < playCounts[lowest]) {
                lowest = loop;
            }

            // Check if player is playing this sound
            if (slot == playerSounds[loop]) {
                try {
                    // Set the volume
                    ((VolumeControl) ((Controllable) players[loop]).getControl("VolumeControl")).setLevel(volume);

                    //Setting loop count
                    players[loop].setLoopCount(times);

                    // The listener is added to the player holding this sound.
                    players[loop].addPlayerListener(endListener);

                    players[loop].start();
                    playCounts[loop]++;

                    return;          // Done

                } catch (Throwable t) {
                    System.out.println("Exception in playing: " + t);
                }
            } // if ( slot == playerSound[ loop ] ) {
        } // for ( loop...

        // second check - if the sound is not loaded into any player, load it into the least played one and play
        try {
            data = readBytes(sources[slot]);
        } catch (Throwable t) {
            System.out.println("Exception in play(): " + t);
        }

        // Dealloc player to let it possibly garbage collect
        try {
            players[lowest].deallocate();
            players[lowest].close();
        } catch (Throwable t) {
            System.out.println("Exception in play (close): = " + t);
        }

        // Cleared before recreation so that a failed createPlayer leaves the slot null rather than
        // holding a closed player.
        players[lowest] = null;
        try {
            // If readBytes failed, data is null and the ByteArrayInputStream constructor throws,
            // which is caught below; the slot then stays null while playerSounds still names the
            // old sound.
            players[lowest] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[slot]);
            players[lowest].realize();
            players[lowest].prefetch();

            // Set the volume
            ((VolumeControl) ((Controllable) players[lowest]).getControl("VolumeControl")).setLevel(volume);

            //Setting loop count
            players[lowest].setLoopCount(times);

            playerSounds[lowest] = slot;
            // A freshly loaded player starts its count at 1, so it ranks above empty slots (count
            // 0) when the next victim is chosen.
            playCounts[lowest] = 1;

            players[lowest].addPlayerListener(endListener);

            players[lowest].start();
        } catch (Throwable t) {
            System.out.println("Exception in play part 2: = " + t);
        }

    } // playSound

    private static int currentSound = -1;

    private static final void stopSound(int slot) {

        // Stops only the first player holding this sound; a sound is placed in at most one player
        // by playSound and loadPlayer.
        for (int loop = 0; loop < PLAYERS_PER_SOUND; loop++) {
            // Check if player is playing this sound
            if (slot == playerSounds[loop]) {
                try {

                    players[loop].stop();
                } catch (Throwable t) {
                    System.out.println("Exception in stop(): " + t);
                }
                return;
            } // if ( slot == playerSound[ loop ] ) {
        } // for ( loop...
    } // stopSound()

    private static final void releaseSound(int slot) {
        // Delete strings
        try {
            sources[slot] = null;
            mimeTypes[slot] = null;
        } catch (Throwable t) {
        }

        for (int loop = 0; loop < PLAYERS_PER_SOUND; loop++) {
            // Check if player is playing this sound
            if (slot == playerSounds[loop]) {
                try {
                    players[loop].deallocate();
                    players[loop].close();
                } catch (Throwable t) {
                }
                // Resetting the count to 0 makes this player the first candidate for replacement.
                players[loop] = null;
                playerSounds[loop] = -1;
                playCounts[loop] = 0;
                return;
            } // if ( slot == playerSound[ loop ] ) {
        } // for ( loop...
    } // releaseSound()


    /*
       State machine:
       0 = Uninitialized
       1 = Initialized / adding a sound
       2 = Loaded, stopped
       4 = Playing
       5 = also treated as playing
    */
    private static volatile int state = 0;
    private static boolean enabled;

    // Initializes pool by creating slots
    public static final void initialize(int maxSounds) {
        if (state == 0) {
            // Initialize slots
            capacity = maxSounds;
            sources = new String[capacity];
            mimeTypes = new String[capacity];
            initSlots();
            state = 1;
        } // [ if ( state == 0 ) ]
    } // initialize

    public static final int addSound(String source) {
        int slot = -1;
        // Only legal after initialize; state 1 during the body marks an add in progress and 2
        // marks the pool ready to play.
        if (state == 1 || state == 2) {
            state = 1;

            // Maybe we find a slot for the music
            for (int i = 0; i < capacity; i++) {
                if (sources[i] == null) {
                    sources[i] = source;
                    // The MIME type is picked by substring, so any name containing ".mid" is
                    // treated as MIDI; other names leave the type null.
                    if (source.indexOf(".mid") != -1) {
                        mimeTypes[i] = "audio/midi";
                    } else if (source.indexOf(".wav") != -1) {
                        mimeTypes[i] = "audio/x-wav";
                    }

                    slot = i;
                    break;
                } // if ( sources[ loop ] == null )
            } // for ( loop

            // When no free source slot exists, slot is -1 and loadPlayer throws on sources[-1]
            // because that read is outside its try.
            loadPlayer(slot);
            state = 2;
        }

        // Return slot - if successful
        return slot;
    } // addSound


    // Stops the current sound and, if sound is enabled, plays the given one
    public static final void play2(int slot, int times, int volume) {
        stopCurrent();
        // Playback is only requested from state 2; stopCurrent above moves states 4 and 5 back to
        // 2 unless suspended, in which case nothing plays.
        if (state == 2 && enabled == true) {
            currentSound = slot;
            playSound(slot, times, volume);
            state = 4;
            // A new play supersedes any stop deferred during suspension.
            resumePending = false;
        }
    } // play2

    private static boolean suspended = false;
    private static boolean resumePending = false;

    public static final void stopCurrent() {
        if (state == 4 || state == 5) {
            // While suspended, stopping is deferred until resume()
            if (suspended) {
                // While suspended the stop is only recorded; resume() performs it, and state stays
                // at 4 or 5 until then.
                resumePending = true;
                return;
            }
            stopSound(currentSound);
            state = 2;
        }
    } // stopCurrent

    public static final void removeSound(int slot) {
        if (state != 0) {
            // Stops the sound before its player is closed so that currentSound does not keep
            // pointing at a released player.
            if (slot == currentSound) {
                stopCurrent();
            }
            releaseSound(slot);
        }
    } // removeSound


    // Enables/disables sound
    public static final void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    } // setEnabled()


    // Disabled or not?
    public static final boolean isEnabled() {
        return enabled;
    } // isEnabled()

    private static final byte[] readBytes(String source) {
        try {
            InputStream in = openResource(source);
            // Sizes the buffer by available() and reads once, so the bytes returned depend on the
            // stream reporting its full length up front.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            return buffer;
        } catch (IOException e) {
            // A null return is handled by callers' catch blocks when the player is created.
            return null;
        }
    }

    public static final void suspend() {
        suspended = true;
    } // suspend

    public static final void resume() {
        suspended = false;
        if (resumePending) {
            stopCurrent();
            resumePending = false;
        }
    } // resume

}
