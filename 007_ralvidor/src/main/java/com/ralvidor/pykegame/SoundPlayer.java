package com.ralvidor.pykegame;

import com.ralvidor.ralvidorSound.SoundManager;

// Wrapper around the sound manager for looping and one-shot sounds
public class SoundPlayer {

	private boolean soundEnabled;
	private boolean looping;
	private int currentHandle;
	private int requestedSound;
	private int volume;

	// Handles for all our sounds
	private int[] handles;

	int soundSlot4;

	int soundSlot5;

	int soundSlot6;

	int soundSlot7;
	int soundSlot8;

	int soundSlot0;
	int soundSlot1;
	int soundSlot2;

	int soundSlot3;

	public int priority; // sounds are refused while interruptible and this does not allow them

	public boolean interruptible; // enables the priority check

	// Create a new SoundPlayer and initialize sound manager
	public SoundPlayer() {
		requestedSound = -1;
		currentHandle = -1;
		soundEnabled = true;
		looping = false;

		// Request sound data buffers for sound effects
		SoundManager.initialize(9);
		soundEnabled = SoundManager.isEnabled();

		// The stored saveVersion is used as the starting volume; when sound is on and it is 0, a
		// default is used instead.
		volume = PykeGame.saveVersion;
		if (soundEnabled && volume == 0) {
			volume = 0x42 ;
		}
		
		// Initialize sound data
		handles = new int[9];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = -1;
		}
		priority = PykeGame.savedCounter;
		interruptible = true;

		// Initialize all sound data
		loadSoundSlots();
	}

	private void loadSoundSlots() {
		soundSlot4 = loadSoundId(4);

		soundSlot5 = loadSoundId(5);

		soundSlot6 = loadSoundId(6);

		soundSlot7 = loadSoundId(7);
		soundSlot8 = loadSoundId(8);

		soundSlot0 = loadSoundId(0);
		soundSlot1 = loadSoundId(1);
		soundSlot2 = loadSoundId(2);

		soundSlot3 = loadSoundId(3);

	}

	// Resolve sound id
	private int resolveHandle(int audioId) {
		int mappingID = -1;
		// Ids outside 0..8 map to -1.
		switch (audioId) {
		case 0:
			mappingID = soundSlot0;
			break;
		case 1:
			mappingID = soundSlot1;
			break;
		case 2:
			mappingID = soundSlot2;
			break;
		case 3:
			mappingID = soundSlot3;
			break;
		case 4:
			mappingID = soundSlot4;
			break;
		case 5:
			mappingID = soundSlot5;
			break;
		case 6:
			mappingID = soundSlot6;
			break;
		case 7:
			mappingID = soundSlot7;
			break;
		case 8:
			mappingID = soundSlot8;
			break;
		}
		return mappingID;
	}

	private void releaseSlots() {
		// Release sound data
		SoundManager.release(soundSlot4);

		SoundManager.release(soundSlot5);

		SoundManager.release(soundSlot6);

		SoundManager.release(soundSlot7);
		SoundManager.release(soundSlot8);

		SoundManager.release(soundSlot0);
		SoundManager.release(soundSlot1);
		SoundManager.release(soundSlot2);

		SoundManager.release(soundSlot3);

	}

	// Shut the player down
	public void shutdown() {
		stop();
		releaseSlots();
	}

	// Stop playing completely
	public void stop() {
		// Stop all current sounds
		SoundManager.stopCurrent();

		// The manager is always stopped; the handle is forgotten only when one was set and sound
		// is on.
		if ((currentHandle == -1) || (!soundEnabled)) {
			return;
		}
		currentHandle = -1;
	}

	// Stop playback but keep the current handle
	public void stopIfPlaying() {
		if ((currentHandle == -1) || (!soundEnabled)) {
			return;
		}
		// Stop all current sounds
		SoundManager.stopCurrent();
	}

	// Play the current sound looping at the current volume
	public void applyVolume() {
		if ((currentHandle == -1) || (!soundEnabled)) {
			return;
		}
		// -1 is passed as the loop count for looping playback, and playOnce passes 1.
		SoundManager.play(currentHandle, -1, volume);
	}

	// Resume the last requested sound
	public void resume() {
		if (requestedSound == -1)
			return;

		if (looping)
			playLooping(requestedSound);
		else
			playOnce(requestedSound);
	}

	// Start a looping sound effect, ending previous sound if already playing
	public void playLooping(int audioId) {
		// Stop playing all =)
		stop();

		// While interruptible, playLooping and playOnce only start at priority 0, whereas
		// playEffect needs priority 1.
		if (interruptible)
			if (priority != 0) // only zero priority can start it
				return;

		// Remember last played effect and loop
		requestedSound = audioId;
		if (audioId == -1)
			return;

		looping = true;
		if (!soundEnabled) {
			return;
		}

		// Resolve id mapping
		currentHandle = resolveHandle(audioId);
		SoundManager.play(currentHandle, -1, volume);
	}

	// Play a sound effect only once
	public void playOnce(int audioId) {
		if (audioId == -1)
			return;

		if (interruptible)
			if (priority != 0) // only zero priority can start it
				return;

		// Remember last played effect and loop
		requestedSound = audioId;
		looping = false;

		if (!soundEnabled) {
			return;
		}

		// Resolve mapping
		currentHandle = resolveHandle(audioId);
		SoundManager.play(currentHandle, 1, volume);
	}

	// Play a one-shot effect, stopping whatever is playing
	public void playEffect(int audioId) {
		if (audioId == -1)
			return;

		if (!soundEnabled) {
			return;
		}

		if (interruptible)
			if (priority != 1)
				if (audioId != 4) // audio4 can play over all
					return;

		int sound = resolveHandle(audioId);

		// Stop current sound so we can play over it
		SoundManager.stopCurrent();
		SoundManager.play(sound, 1, volume);
	}

	// Register the sound for a slot
	public int loadSoundId(int id) {
		return SoundManager.registerSound(ResourceNames.names[id]);
	}

	// Set volume
	public void setVolume(int tap) {
		// Make sure the value is in range
		if (tap > 100)
			tap = 100;
		if (tap < 0)
			tap = 0;
		this.volume = tap;

		// Apply the new normalized volume
		restartIfLooping();
	}

	/**
	 * Getter for property volume.
	 * 
	 * @return Value of property volume.
	 */
	public int getVolume() {
		return volume;
	}

	// Restart audio loop with new volume level if one was playing, don't affect otherwise
	private void restartIfLooping() {
		// Return if no sound was playing
		if ((currentHandle == -1) || (!soundEnabled)) {
			return;
		}

		// Or if sound wasn't looping
		if (!looping) {
			return;
		}

		// Stop playing all =)
		SoundManager.stopCurrent();
		SoundManager.play(currentHandle, -1, volume);
	}

	// Set sound on/off
	public void setEnabled(boolean playing) {
		if (this.soundEnabled == playing)
			return;

		// The sound is stopped before the manager is disabled, and resume runs only after the
		// enabled flag is set, because the play methods return early while it is false.
		if (!playing) {
			stop();
		}
		SoundManager.setEnabled(playing);
		this.soundEnabled = playing;
		if (playing)
			resume();
	}

	// Query sound state
	public boolean isEnabled() {
		return this.soundEnabled;
	}
}
