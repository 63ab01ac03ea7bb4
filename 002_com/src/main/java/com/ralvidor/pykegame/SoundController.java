package com.ralvidor.pykegame;

import com.ralvidor.ralvidorSound.SoundPlayerPool;

/**
 * Sound control class.
 * Manages one-shot SFX and looping music playback,
 * with resource-handle caching.
 */
public final class SoundController {

    private int playingHandle = -1;
    // Resource ID of the sound currently assigned to playingHandle.
    private int currentId = -1;

    /** True while the active cue plays in loop mode (music). */
    private boolean looping = false;

    /** Master enable flag; when false no sounds are played or loaded. */
    public boolean enabled;

    /** Current playback volume. */
    public int volume;

    /** Cache of loaded sound resource handles, indexed by resource ID. */
    private int[] handles;

    // Constructor

    /**
     * Initialise the sound subsystem and the handle cache.
     */
    public SoundController() {
        SoundPlayerPool.initialize(GameData.musicPaths.length);
        enabled = SoundPlayerPool.isEnabled();

        volume = PykeGame.savedProgress;
        if(enabled == true && volume == 0){
        volume = 66;
        }

        // One cache slot per tune.
        handles = new int[GameData.musicPaths.length];
        // Initialise entire handle cache to 'not loaded'.
        for (int i = 0; i < handles.length; i++) {
            handles[i] = -1;
        }
    }

    // Public API - playback control

    /**
     * Immediately stop and release the currently playing sound (if any).
     */
    public final void stopSound() {
        // Stops output even while disabled. Releasing and clearing the cache happens only while
        // enabled.
        SoundPlayerPool.stopCurrent();

        if (playingHandle != -1 && enabled) {
            SoundPlayerPool.removeSound(playingHandle);
            // Mark as not loaded so the resource can be reloaded next time.
            for (int i = 0; i < handles.length; i++) {
                if (handles[i] == playingHandle) {
                    handles[i] = -1;
                    break;
                }
            }
            playingHandle = -1;
        }
    }

    /**
     * Pause the sound without releasing its resources.
     */
    public final void pauseSound() {
        if (playingHandle != -1 && enabled) {
            SoundPlayerPool.stopCurrent();
        }
    }

    /**
     * Resume a previously paused sound at the current volume.
     */
    public final void resumeSound() {
        if (playingHandle != -1 && enabled) {
            SoundPlayerPool.play2(playingHandle, -1, volume);
        }
    }

    private void replayCurrent() {
        if (currentId == -1) {
            return;
        }
        // playSound loops and playLoop plays once, so each cue is restored in the mode it last
        // had.
        if (looping) {
            playSound(currentId);
        } else {
            playLoop(currentId);
        }
    }

    /**
     * Start playing sound cue {@code id} in looping mode (music).
     * No-op if sound is disabled.
     *
     * @param id resource ID of the sound to loop.
     */
    public final void playSound(int id) {
        stopSound();
        currentId = id;

        // Passing -1 stops playback and clears the current cue, so a later re-enable replays
        // nothing.
        if (id == -1) {
            return;
        }

        looping = true;

        if (!enabled) {
            return;
        }

        playingHandle = loadSoundHandle(id);
        SoundPlayerPool.play2(playingHandle, -1, volume);
    }

    /**
     * Play sound cue {@code id} once and keep it as the current sound.
     *
     * @param id resource ID of the sound to play once.
     */
    private void playLoop(int id) {
        if (id == -1) {
            return;
        }

        currentId = id;
        looping = false;

        if (!enabled) {
            return;
        }

        playingHandle = loadSoundHandle(id);
        SoundPlayerPool.play2(playingHandle, 1, volume);
    }

    /**
     * Does not become the current cue, so it is not replayed on re-enable. Loading an uncached
     * sound still stops the current one.
     */
    public final void playOnce(int id) {
        if (id == -1) {
            return;
        }

        if (!enabled) {
            return;
        }

        int handle = loadSoundHandle(id);
        if (handle != -1) {
            SoundPlayerPool.play2(handle, 1, volume);
        } else {
            new StringBuffer().append("Failed to load Sound ID: ").append(id).toString();
        }
    }

    /**
     * Get (or lazy-load) the handle for sound resource {@code index}.
     *
     * @param index resource ID.
     * @return the cached or newly loaded handle.
     */
    private int loadSoundHandle(int index) {
        if (index < handles.length && handles[index] == -1) {
            // Loading a new sound first releases the one that is playing.
            stopSound();
            handles[index] = SoundPlayerPool.addSound(GameData.musicPaths[index]);
        }
        return handles[index];
    }

    // Volume control

    /**
     * Set the current playback volume and re-apply it to a looping sound.
     *
     * @param volume new volume.
     */
    public final void setCurrent(int volume) {
        this.volume = volume;
        updateVolume();
    }

    /**
     * Re-apply the current volume to the playing handle if it is looping.
     */
    private void updateVolume() {
        if (playingHandle != -1 && enabled) {
            // A one-shot cue is not restarted just to apply a new volume.
            if (!looping) {
                return;
            }
            SoundPlayerPool.play2(playingHandle, -1, volume);
        }
    }

    /**
     * Enable or disable audio.
     * No-op when the state is unchanged; stops the sound when disabling
     * and replays the current sound when enabling.
     *
     * @param enable {@code true} to enable audio, {@code false} to silence it.
     */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }

        if (!enable) {
            // Must run while enabled is still true, because stopSound releases the handle only
            // when enabled.
            stopSound();
        }

        SoundPlayerPool.setEnabled(enable);

        enabled = enable;

        if (enable) {
            // Runs after enabled is set, because the play methods do nothing while it is false.
            replayCurrent();
        }
    }
}
