/*
 * Plays sound resources through the MIDP media API, using only static state. initialize sizes the
 * name and MIME tables, loadSound puts a resource name in the first free slot, play2 starts it,
 * stopCurrent stops it and release frees its slot. A single Player is kept, and playIDs[0] records
 * which slot's sound it holds, so playing a different sound closes that Player and builds a new
 * one from the resource bytes. The state field orders the calls: 0 before initialize, 1 after it,
 * 2 once a sound is loaded and 4 while playing; play2 does nothing unless the state is 2 and sound
 * is enabled.
 */
package game.audio;

import main.GameMain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	
	private static volatile int state;
	private static String[] data;
	private static String[] mimeTypes;
	private static int numberOfSlots;
	private static Player[] players;
	private static PlayerListener listener = new PlaybackListener();
	private static boolean enabled;
	// ID numbers of the currently set sounds
	private static int[] playIDs;
	// Number of times a sound has been played
	private static int[] playCounts;
	
	private static InputStream openStream(String s) {
		return GameMain.openResource(s);
	}
	
	private static final void initSlots() {
		int i;
		
		// Only index 0 of these arrays is used, whatever slot count initialize was given; -1 in
		// playIDs marks the Player as holding no sound.
		players = new Player[1];
		playIDs = new int[1];
		playCounts = new int[1];
		for (i = 0; i < 1; i++) {
			playIDs[0] = -1;
		}
	}
	
	private static final void loadPlayer(int aDataIndex) {
		int i;
		byte[] buffer = null;
		
		try {
			buffer = readBytes(data[aDataIndex]);
		} catch (Throwable e) {
			("Exceptiong in initPlayers: " + e).toString();
		}
			
		try
		{
			for (i = 0; i < 1; i++) {
				// A Player is built only while none exists, so after the first load later loads
				// just record the name, and the Player is made when the sound is played.
				if (players[0] == null) {
					players[0] = Manager.createPlayer(new ByteArrayInputStream(buffer), mimeTypes[aDataIndex]);
					players[0].realize();
					players[0].prefetch();
					playIDs[0] = aDataIndex;
					break;
				}
			}
		} catch(Throwable e) {}
	}
	
	private static final void startPlayer(int aDataIndex, int aLoopCount, int aVolume) {
		int i;
		byte[] buffer = null;
		
		// Check if there are existing players that already hold the requested data
		for (i = 0; i < 1; i++) {
			// Reusing the existing Player skips reading and prefetching the data again; playCounts
			// then counts repeat starts of the same sound.
			if (aDataIndex == playIDs[0]) {
				try {
					// Set the volume level
					((VolumeControl)((Controllable)players[0]).getControl("VolumeControl")).setLevel(aVolume);
					players[0].setLoopCount(aLoopCount);
					players[0].addPlayerListener(listener);
					players[0].start();
					playCounts[0]++;
					return;
				} catch (Throwable e) {
					("Exception in playing: " + e).toString();
				}
			}
		}
	try { buffer = readBytes(data[aDataIndex]); } catch(Throwable e) {("Exception in play(): " + e).toString();}

	// The old Player is closed before a new one replaces it; if none exists, the exception is
	// caught and ignored.
	try {
			players[0].deallocate();
			players[0].close();
	} catch(Throwable e){("Exception in play (close): = " + e).toString();}
	players[0] = null;
	try {
		players[0] = Manager.createPlayer(new ByteArrayInputStream(buffer), mimeTypes[aDataIndex]);
		players[0].realize();
		players[0].prefetch();
		((VolumeControl)((Controllable)players[0]).getControl("VolumeControl")).setLevel(aVolume);
		players[0].setLoopCount(aLoopCount);
		playIDs[0] = aDataIndex;
		playCounts[0] = 1;
		players[0].addPlayerListener(listener);
		players[0].start();
	} catch (Throwable e) {
		("Exception in play part 2: = " + e).toString();
	}
	return;
}

private static final void stopPlayer(int aDataIndex) {
	int i;
	for (i = 0; i < 1; i++) {
		if (aDataIndex == playIDs[0]) {
			try {
				players[0].stop();
				return;
			} catch(Throwable e) {
				("Exception in stop(): " + e).toString();
			}
		}
	}
}

private static final void releasePlayer(int aDataIndex) {
	int i;
	try
	{
		data[aDataIndex] = null;
		mimeTypes[aDataIndex] = null;
	} catch(Throwable e) {}
	for (i = 0; i < 1; i++) {
		if (aDataIndex == playIDs[0]) {
			try {
				players[0].deallocate();
				players[0].close();
			} catch(Throwable e) {}
			players[0] = null;
			playIDs[0] = -1;
			playCounts[0] = 0;
			break;
		}
	}
}
	
	public final static void initialize(int aNumberOfSlots) {
		if (state == 0) {
	numberOfSlots = aNumberOfSlots;
	data = new String[aNumberOfSlots];
	mimeTypes = new String[aNumberOfSlots];
	initSlots();
	state = 1;
		}
	}

	public final static int loadSound(String aData) {
		int retValue;
						
		// Loading is allowed only after initialize (state 1) or an earlier load (state 2);
		// otherwise -1 is returned.
		if (state != 1) {
				if (state != 2) {
						return -1;
				}
		}
					
		state = 1;
		retValue = -1;
		int i = 0;
				
		while (i < numberOfSlots) {
						if (data[i] != null) {
								i++;
								continue;
						}
				
		data[i] = aData;
		// The MIME type is chosen from the extension text in the name; a name containing neither
		// ".mid" nor ".wav" leaves the type null.
		if (aData.indexOf(".mid") != -1) {
								mimeTypes[i] = "audio/midi";
				} else if (aData.indexOf(".wav") != -1) {
								mimeTypes[i] = "audio/x-wav";
				}
		retValue = i;
		break;
	}
			
	loadPlayer(retValue);
	
	state = 2;
	return retValue;	
	}

	private static int currentId = -1;

	public final static void play2(int aDataIndex, int aLoopCount, int aVolume) {
	stopCurrent();
	
	if (state == 2) {
		if (enabled) {
			currentId = aDataIndex;
			startPlayer(aDataIndex, aLoopCount, aVolume);
			state = 4;
		}
	}
	}

	public final static void stopCurrent() {
	if (state == 4 || state == 5) {
			stopPlayer(currentId);
			state = 2;
	}	
	}

	public final static void release(int aDataIndex) {
	if (state != 0) {
		// Stopping first keeps the state from staying at 4 for a slot whose Player is about to be
		// closed.
		if (aDataIndex == currentId) {
			stopCurrent();
		}
		releasePlayer(aDataIndex);
	}
	}

	public final static void setEnabled(boolean aValue) {
	enabled = aValue;
	}

	public final static boolean isEnabled() {
	return enabled;
	}
	
	private static final byte[] readBytes(String aFileName) {
		try {
	InputStream inputStream = openStream(aFileName);
			// The buffer is sized by available() and filled by one read call; an IOException gives
			// null.
			byte[] retBuffer = new byte[inputStream.available()];
			inputStream.read(retBuffer);
			return retBuffer;
	} catch (IOException e) {}
	return null;
	}
}
