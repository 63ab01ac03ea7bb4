/*
 * Plays sound effects through MIDP media Players, with one player slot because MAX_AUDIO_PLAYERS
 * is 1. initialize must run first to size the source and MIME tables. registerSound then stores a
 * resource path, picks its MIME type and loads a player. play stops the current sound and starts
 * the given id when sound is enabled. A static state gates these calls, and a shared listener
 * replays the last sound with its saved loop count and volume once the audio device returns.
 */
package com.ralvidor.ralvidorSound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.ralvidor.maglet.GameMidlet;

public final class SoundManager {

	public static InputStream openStream(String source) {
		return GameMidlet.getInstance().openResource(source);
	}

	private static int capacity;

	private static int currentId = -1;

	private static int loopCount;

	private static int volume;

	private static String[] mimeTypes;

	private static Player[] players;

	/**
	 * The device-lost flag is set only by "deviceUnavailable". Because of it, a later
	 * "deviceAvailable" replays the last sound just once, and a device event that did not
	 * interrupt anything is ignored.
	 */
	private static PlayerListener listener = new PlayerListener() {
		public void playerUpdate(Player player, String event, Object data) {
			if(event.equals("deviceUnavailable")) {
				setDeviceUnavailable(true);
			}
			if(event.equals("deviceAvailable")) {
				if(isDeviceUnavailable()) {
					play(getCurrentId(), getLoopCount(), getVolume());
					setDeviceUnavailable(false);
				}
			}
		}
	};

	// set when the audio device became unavailable while a sound was playing
	private static boolean deviceUnavailable = false;

	private static int[] playingIds;

	private static int[] playCounts;

	private static final int MAX_AUDIO_PLAYERS = 1; // max number of players that can play concurrently

	private static final int STATE_IDLE = 0;

	private static final int STATE_LOADED = 1;

	private static final int STATE_LOADING = 2;

	private static final int STATE_PLAY = 4;

	private static volatile int state = STATE_IDLE;

	private static String[] sources;

	private static final void initPlayers() {
		players = new Player[MAX_AUDIO_PLAYERS];
		playingIds = new int[MAX_AUDIO_PLAYERS];
		playCounts = new int[MAX_AUDIO_PLAYERS];
		for(int i = 0; i < MAX_AUDIO_PLAYERS; i++) {
			playingIds[i] = -1;
		}
	}

	/**
	 * Reads the whole resource and creates, realizes and prefetches a player in the first empty
	 * slot. If every slot is occupied, nothing is loaded and the id gets no player until playSound
	 * replaces one.
	 */
	private static final void loadPlayer(int id) {
		byte data[] = readBytes(sources[id]);
		try {
			for(int i = 0; i < MAX_AUDIO_PLAYERS; i++) {
				if(players[i] == null) {

					players[i] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[id]);
					players[i].realize();
					players[i].prefetch();
					playingIds[i] = id;
					return;
				}
			}
		} catch(Throwable t) {
		}
	}

	private static final void playSound(int id, int loop, int vol) {
		int position = 0;

		for(int i = 0; i < MAX_AUDIO_PLAYERS; i++) {
			// Tracks the least-played slot as the one to replace. For example, with playCounts {3,
			// 1}, position ends at 1; with a single slot it is always 0.
			if(playCounts[i] < playCounts[position]) { // find least used so if neccessary can
				position = i; // be closed.
			}
			// A player already loaded for this id is reused, so no bytes are read. Its count
			// rises, making it less likely to be replaced.
			if(id == playingIds[i]) {
				try {
					((VolumeControl)((Controllable)players[i]).getControl("VolumeControl")).setLevel(vol);
					players[i].setLoopCount(loop);
					players[i].addPlayerListener(listener);
					players[i].start();
					playCounts[i]++;
					return;
				} catch(Throwable t) {
					System.out.println("Exception in playing: " + t);
				}
			}
		}

		// No player holds this id, so the least-played slot's player is closed and a new one is
		// built from fresh bytes, with its count reset to 1.
		byte data[] = readBytes(sources[id]); //didn't find it in memory
		try {
			players[position].deallocate();
			players[position].close();
		} catch(Throwable t) {
			System.out.println("Exception in play (close): = " + t);
		}
		players[position] = null;
		try {
			players[position] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[id]);
			players[position].realize();
			players[position].prefetch();
			((VolumeControl)((Controllable)players[position]).getControl("VolumeControl")).setLevel(vol);
			players[position].setLoopCount(loop);
			playingIds[position] = id;
			playCounts[position] = 1;
			players[position].addPlayerListener(listener);
			players[position].start();

		} catch(Throwable t) {
			System.out.println("Exception in play part 2: = " + t);

		}
	}

	private static final void stopSound(int id) {
		for(int i = 0; i < MAX_AUDIO_PLAYERS; i++) {
			if(id == playingIds[i]) {
				try {
					players[i].stop();
					players[i].removePlayerListener(listener);
				} catch(Throwable t) {
					System.out.println("Exception in stop(): " + t);
				}
				return;
			}
		}
	}

	/**
	 * Clearing the source frees the table entry, so registerSound can give the same index to a new
	 * path.
	 */
	private static final void releaseSound(int id) {
		sources[id] = null;
		mimeTypes[id] = null;
		for(int i = 0; i < MAX_AUDIO_PLAYERS; i++) {
			if(id == playingIds[i]) {
				try {
					players[i].deallocate();
					players[i].close();
				} catch(Throwable t) {
				}
				players[i] = null;

				playingIds[i] = -1;
				playCounts[i] = 0;
				return;
			}
		}
	}

	public static final void initialize(int soundEffectCount) {
		if(state == STATE_IDLE) {
			capacity = soundEffectCount;
			sources = new String[capacity];
			mimeTypes = new String[capacity];
			initPlayers();
			state = STATE_LOADED;
		}
	}

	/**
	 * Only works after initialize, which sets state to LOADED or LOADING; otherwise it returns -1.
	 * A path equal to an already registered one returns that index and loads no new entry, because
	 * loadPlayer finds no empty slot.
	 */
	public static final int registerSound(String source) {

		if(state == STATE_LOADING || state == STATE_LOADED) {
			state = STATE_LOADED;
		} else {
			return -1;
		}

		int destinationIndex = -1;
		for(int i = 0; i < capacity; i++) {
			if(sources[i] == null) { // find place for new sound
				sources[i] = source;

				// indexOf matches the extension anywhere in the path. A path with none of these
				// extensions keeps a null MIME type.
				if(source.indexOf(".mid") != -1) { // pick the MIME type from the file extension
					mimeTypes[i] = "audio/midi";
				} else if(source.indexOf(".wav") != -1) {
					mimeTypes[i] = "audio/x-wav";
				} else if(source.indexOf(".amr") != -1) {
					mimeTypes[i] = "audio/amr";
				} else if(source.indexOf(".mp3") != -1) {
					mimeTypes[i] = "audio/mpeg";
				}
				destinationIndex = i;
				break;

			} else if(sources[i].equals(source)) {
				destinationIndex = i;
				break;
			}
		}
		// With every slot taken by other sources, destinationIndex stays -1, nothing is loaded and
		// -1 is returned.
		if(destinationIndex != -1) {
			loadPlayer(destinationIndex);
		}
		// Leaves state at LOADING, the only state from which play will start a sound.
		state = STATE_LOADING;

		return destinationIndex;
	}

	public static final void play(int id, int loop, int vol) {

		// Runs even when sound is disabled, so play still halts the current sound after
		// setEnabled(false).
		stopCurrent(); //if exists

		// Only LOADING permits playback, which means a sound has been registered or the last one
		// was stopped.
		if(state == STATE_LOADING && enabled) {
			currentId = id;
			loopCount = loop;
			volume = vol;
			playSound(id, loop, vol);
			// set state
			state = STATE_PLAY;
		}
	}

	public static final void stopCurrent() {
		if(state == STATE_PLAY || state == 5) {
			stopSound(currentId);
			state = STATE_LOADING;
		}
	}

	public static final void release(int id) {
		if(state == STATE_IDLE) {
			return;
		}
		// Stopping first resets state to LOADING, so later play calls are not blocked by a stale
		// PLAY state.
		if(id == currentId) {
			stopCurrent();
		}
		releaseSound(id);
	}

	private static boolean enabled;

	public static final void setEnabled(boolean enabled) {
		SoundManager.enabled = enabled;
	}

	public static final boolean isEnabled() {
		return enabled;
	}

	private static final byte[] readBytes(String source) {
		try {
			InputStream is = openStream(source);
			// The buffer is sized by available(), and a single read call fills it. An IOException
			// yields null.
			byte[] data = new byte[is.available()];
			is.read(data);
			return data;
		} catch(IOException ioex) {}
		return null;
	}

	static boolean setDeviceUnavailable(boolean deviceUnavailable) {
		SoundManager.deviceUnavailable = deviceUnavailable;
		return deviceUnavailable;
	}

	static boolean isDeviceUnavailable() {
		return deviceUnavailable;
	}

	static int getCurrentId() {
		return currentId;
	}

	static int getLoopCount() {
		return loopCount;
	}

	static int getVolume() {
		return volume;
	}
}
