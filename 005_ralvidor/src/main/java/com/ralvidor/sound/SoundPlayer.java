package com.ralvidor.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.ralvidor.engine.BaseGameMidlet;

public final class SoundPlayer {
    // a single player is used; every sound is played through players[0]
    private static Player[] players;
    // index of the sound currently loaded into each player, -1 if none
    private static int[] playerSlots;
    // number of times the loaded sound has been started
    private static int[] playCounts;
    // added to the player whenever a sound is started
    private static PlayerListener completionListener = new PlayerCompletionListener();
    /**
     * The number of sounds that can be registered.
     */
    private static int capacity;
    /**
     * Resource paths of the registered sounds.
     */
    private static String[] sourcePaths;
    /**
     * Should contain "audio/midi", for a midi file, etc. Used when creating the
     * Player from the InputStream.
     */
    private static String[] mimeTypes;

    private static boolean enabled;

    private static int playingId = -1;
    // volume and loop count of the last play request
    private static int volume;

    private static int loopCount;

    private static volatile int state = 0;

    private static boolean ready = false;

    /**
     * State at which the players have not been instantiated.
     */
    private static final int STATE_UNINITIALIZED = 0;

    /**
     * State at which the players have been initialized, or a sound is being
     * loaded.
     */
    private static final int STATE_INITIALIZED = 1;

    /**
     * State when a sound has been loaded, but no sound is playing.
     */
    private static final int STATE_READY = 2;

    /**
     * State when a sound has been started.
     */
    private static final int STATE_PLAYING = 4;

    /**
     * Creates the arrays used to register and play sounds. The state goes from
     * STATE_UNINITIALIZED to STATE_INITIALIZED. Until then loadSound() fails.
     * 
     * @param numPlayers
     *            not used; a single player is always created.
     */
    public static final void initialize(int numPlayers) {
	if (state == STATE_UNINITIALIZED) {
	    capacity = 9;
	    sourcePaths = new String[capacity];
	    mimeTypes = new String[capacity];
	    players = new Player[1];
	    playerSlots = new int[1];
	    playCounts = new int[1];

	    for (int i1 = 0; i1 < 1; i1++)
		playerSlots[0] = -1;

	    state = STATE_INITIALIZED;
	}
    }

    /**
     * Registers a sound file and, if the player is free, creates a player for
     * it.
     * 
     * @param soundName
     *            file name, relative to the resource directory.
     * @return the index of the sound, or -1 if the sound player is not in a
     *         state to load sounds. The index should be used whenever the sound
     *         with that file is being played.
     */
    public static final int loadSound(String soundName) {
	if (state != STATE_INITIALIZED && state != STATE_READY)
	    return -1;

	// The state drops back to STATE_INITIALIZED while loading and returns to STATE_READY at the
	// end, even when the player could not be created.
	state = STATE_INITIALIZED;

	int id = -1;

	for (int i = 0; i < capacity; i++) {
	    if (sourcePaths[i] == null) {
		sourcePaths[i] = soundName;

		if (soundName.indexOf(".mid") != -1)
		    mimeTypes[i] = "audio/midi";
		else if (soundName.indexOf(".wav") != -1)
		    mimeTypes[i] = "audio/x-wav";
		else if (soundName.indexOf(".amr") != -1)
		    mimeTypes[i] = "audio/amr";
		else if (soundName.indexOf(".mp3") != -1)
		    mimeTypes[i] = "audio/mpeg";

		id = i;

		break;
	    } else if (sourcePaths[i].equals(soundName)) {
		// it's already registered
		id = i;

		break;
	    }
	}

	// If the loop finds neither a free slot nor a matching path, id stays -1 and -1 is
	// returned; at most 9 distinct sounds can be registered.
	if (id == -1) {
	    state = STATE_READY;
	    return -1;
	}
	byte[] loadSound = readFile(sourcePaths[id]);

	try {
	    for (int i = 0; i < 1; i++) {
		if (players[0] == null) {
		    // Only the first sound loaded gets a prefetched player; later sounds are only
		    // registered and get their player created when they are played.
		    players[0] = Manager.createPlayer(new ByteArrayInputStream(
			    loadSound), mimeTypes[id]);

		    players[0].realize();
		    players[0].prefetch();
		    playerSlots[0] = id;

		    break;
		}
	    }
	} catch (Throwable t) {
	    // even createPlayer() may throw an exception or an error
	}
	state = STATE_READY;

	return id;
    }

    public static final void playSound(int id, int loopCount, int volume) {
	// Stopping first returns the state to STATE_READY when a sound is playing, so the check below
	// passes for a new request.
	stopSound();

	if (state != STATE_READY || !enabled)
	    return;

	SoundPlayer.playingId = id;
	SoundPlayer.loopCount = loopCount;
	SoundPlayer.volume = volume;

	byte[] content = null;

	for (int i = 0; i < 1; i++) {
	    // When another sound occupies the player, the loop skips to the recreate path, which
	    // closes the current player and loads this sound's bytes.
	    if (id != playerSlots[0]) {
		continue;
	    }

	    try {
		((VolumeControl) players[0].getControl("VolumeControl"))
			.setLevel(volume);
		players[0].setLoopCount(loopCount);
		players[0].addPlayerListener(completionListener);
		players[0].start();

		playCounts[0]++;

		state = STATE_PLAYING;

		return;
	    } catch (Throwable t) {
		System.out.println("Exception in playing: " + t);
	    }

	    break;
	}

	// the sound is not loaded (or failed to start): recreate the player
	content = readFile(sourcePaths[id]);

	try {
	    // If players[0] is null here, the NullPointerException is caught, and the new player is
	    // still created below.
	    players[0].deallocate();
	    players[0].close();
	} catch (Throwable t) {
	    System.out.println("Exception in play (close): = " + t);
	}

	players[0] = null;

	try {
	    players[0] = Manager.createPlayer(
		    new ByteArrayInputStream(content), mimeTypes[id]);
	    players[0].realize();
	    players[0].prefetch();

	    ((VolumeControl) players[0].getControl("VolumeControl"))
		    .setLevel(volume);
	    players[0].setLoopCount(loopCount);

	    playerSlots[0] = id;
	    playCounts[0] = 1;

	    players[0].addPlayerListener(completionListener);

	    players[0].start();
	} catch (Throwable t) {
	    System.out.println("Exception in play part 2: = " + t);
	}

	// The state becomes STATE_PLAYING even if creating or starting the new player failed.
	state = STATE_PLAYING;
    }

    public static final void stopSound() {
	// Only acts while a sound is playing; in any other state this returns without touching the
	// player.
	if (state != STATE_PLAYING && state != 5)
	    return;

	for (int i = 0; i < 1; i++) {
	    if (playingId != playerSlots[0]) {
		continue;
	    }

	    try {
		players[0].stop();
		players[0].removePlayerListener(completionListener);
	    } catch (Throwable t) {
		System.out.println("Exception in stop(): " + t);
	    }

	    break;
	}

	state = STATE_READY;
    }

    public static final void unloadSound(int id) {
	if (state == STATE_UNINITIALIZED)
	    return;

	// Stopping before clearing the path means the loaded player is removed from its listener
	// before it is closed.
	if (id == playingId) {
	    stopSound();
	}

	sourcePaths[id] = null;
	mimeTypes[id] = null;

	for (int i = 0; i < 1; i++) {
	    if (id != playerSlots[0]) {
		continue;
	    }

	    try {
		players[0].deallocate();
		players[0].close();
	    } catch (Throwable t) {
	    }

	    players[0] = null;
	    playerSlots[0] = -1;
	    playCounts[0] = 0;

	    return;
	}
    }

    public static final void setEnabled(boolean enabled) {
	SoundPlayer.enabled = enabled;
    }

    public static final boolean isEnabled() {
	return enabled;
    }

    /**
     * Opens the file, putting the contents of the file into a byte array and
     * returning the array.
     * 
     * @param path
     *            the path of the file, relative to the resource
     * @return the file as a byte array
     */
    private static final byte[] readFile(String path) {
	try {
	    InputStream file = BaseGameMidlet.openResource(path);

	    // available() is taken as the full file length and one read() fills the buffer, so a
	    // stream that reports fewer bytes or returns a short read yields a truncated or partly
	    // zeroed array.
	    byte[] dataIn = new byte[file.available()];

	    file.read(dataIn);

	    return dataIn;
	} catch (IOException err) {
	}

	// Returned on IOException; a null array then fails inside ByteArrayInputStream when a player
	// is created.
	return null;
    }

    static boolean setReady(boolean ready) {
	return SoundPlayer.ready = ready;
    }

    static boolean isReady() {
	return ready;
    }

    static int getPlayingId() {
	return playingId;
    }

    static int getLoopCount() {
	return loopCount;
    }

    static int getVolume() {
	return volume;
    }
}
