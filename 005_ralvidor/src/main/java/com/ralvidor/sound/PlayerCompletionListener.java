package com.ralvidor.sound;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Restarts the last played sound once the device comes back, if it went away while playing.
 */
final class PlayerCompletionListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
	// Losing the device marks the last sound for replay.
	if (event.equals("deviceUnavailable")) {
	    SoundPlayer.setReady(true);
	}
	// Replays with the saved id, loop count and volume, then clears the flag so the sound restarts
	// only once.
	if (event.equals("deviceAvailable") && SoundPlayer.isReady()) {
	    SoundPlayer.playSound(SoundPlayer.getPlayingId(), SoundPlayer.getLoopCount(), SoundPlayer.getVolume());
	    SoundPlayer.setReady(false);
	}
    }
}
