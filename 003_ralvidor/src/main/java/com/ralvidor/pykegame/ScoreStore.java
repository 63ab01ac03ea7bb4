/*
 * Holds the game's persistent progress: a table of keyed score entries, an achievement table with
 * 64 unlock flags, and the current stage, coin and attempt totals, stored in slots 0, 1 and 2 of
 * one RecordSlot. The constructor fills every table with defaults, overwrites them from any saved
 * slot, and reads per-level medal times from a bundled resource. One 2048-byte buffer and one
 * BinaryStream serve every load and save, so these calls share state and must not overlap. Saves
 * do nothing while saveEnabled is false, and write errors are ignored.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import io.buffer.RecordSlot;
import com.ralvidor.engine.BaseGameMidlet;

import java.io.IOException;
import java.io.InputStream;

public final class ScoreStore {
    public PykeGame game;
    private String saveFileName;
    public RecordSlot recordStore;
    public BinaryStream writer;
    public byte[] buffer;
    private int entryCount;
    public int[] scoreKeys;
    public int[] scoreValues;
    public int[] scoreExtras;
    public int bestStage;
    public int bestCoins;
    public int bestLives;
    private int[] goldTimes;
    private int[] silverTimes;
    private int[] bronzeTimes;
    private int achievementCount;
    private int[] achievementIds;
    private int[] achievementValues;
    private int[] achievementFlags;
    private boolean[] unlocked;
    public int currentStage;
    public int totalCoins;
    public int totalAttempts;
    public boolean saveEnabled;

    public ScoreStore(PykeGame pykeGame) {
        this.game = pykeGame;
        this.saveEnabled = true;
        this.saveFileName = "bdscores.sav";
        this.recordStore = new RecordSlot(saveFileName);
        this.writer = new BinaryStream();
        this.buffer = new byte[2048];
        // Entries are triples of key, value and extra, and -1 marks an unused entry.
        this.entryCount = 78;
        this.scoreKeys = new int[this.entryCount];
        this.scoreValues = new int[this.entryCount];
        this.scoreExtras = new int[this.entryCount];

        // Defaults are written first, so when readInto returns 0 for slot 0 every entry stays
        // unused.
        this.clearScores();
        this.loadScores();

        this.goldTimes = new int[15];
        this.silverTimes = new int[15];
        this.bronzeTimes = new int[15];

        this.loadTimes();

        this.achievementCount = 78;
        this.achievementIds = new int[this.achievementCount];
        this.achievementValues = new int[this.achievementCount];
        this.achievementFlags = new int[this.achievementCount];

        this.clearAchievements();

        this.unlocked = new boolean[64];

        int i;
        for (i = 0; i < 64; ++i) {
            this.unlocked[i] = false;
        }

        this.loadAchievements();
        this.currentStage = 1;
        this.totalCoins = 0;
        this.totalAttempts = 0;
        ScoreStore store = this;
        // Progress keeps stage 1 and zero totals unless slot 2 yields data, which is read as three
        // ints in the order stage, coins, attempts.
        if (this.recordStore.readInto(2, store.buffer, 0) != 0) {
            store.writer.setBuffer(store.buffer, 0, store.buffer.length);
            store.currentStage = store.writer.readInt();
            store.totalCoins = store.writer.readInt();
            store.totalAttempts = store.writer.readInt();
        }

    }

    public final void clearScores() {
        for (int i = 0; i < this.entryCount; ++i) {
            this.scoreKeys[i] = -1;
            this.scoreValues[i] = -1;
            this.scoreExtras[i] = -1;
        }

    }

    private void loadScores() {
        if (this.recordStore.readInto(0, this.buffer, 0) != 0) {
            this.writer.setBuffer(this.buffer, 0, this.buffer.length);

            // Reads the fixed layout that saveScores writes: each entry's key, value and extra, in
            // table order.
            for (int i = 0; i < this.scoreKeys.length; i++) {
                this.scoreKeys[i] = this.writer.readInt();
                this.scoreValues[i] = this.writer.readInt();
                this.scoreExtras[i] = this.writer.readInt();
            }
        }
    }

    public final void saveScores() {
        if (!this.saveEnabled) {
            return;
        }
        this.writer.setBuffer(this.buffer, 0, 2048);

        for (int i = 0; i < this.scoreKeys.length; i++) {
            this.writer.writeInt(this.scoreKeys[i]);
            this.writer.writeInt(this.scoreValues[i]);
            this.writer.writeInt(this.scoreExtras[i]);
        }

        try {
            // Only the bytes written so far, up to the stream position, are stored.
            this.recordStore.writeRecord(0, this.buffer, 0, this.writer.position);
        } catch (IOException e) {
            //ignore
        }
    }

    public final int getScoreValue(int key) {
        int value = -1;

        // Returns the value of the first entry with this key, or -1 when no entry has it.
        for (int i = 0; i < this.scoreKeys.length; i++) {
            if (this.scoreKeys[i] == key) {
                value = this.scoreValues[i];
                break;
            }
        }

        return value;
    }

    public final int getScoreExtra(int key) {
        int value = -1;

        for (int i = 0; i < this.scoreKeys.length; i++) {
            if (this.scoreKeys[i] == key) {
                value = this.scoreExtras[i];
                break;
            }
        }

        return value;
    }

    public final void setScoreValue(int key, int value) {
        for (int i = 0; i < this.scoreKeys.length; i++) {
            // Writes into the first entry that has this key or is unused, so a new key claims the
            // earliest free slot; when all 78 entries hold other keys, nothing is stored.
            if (this.scoreKeys[i] == key || this.scoreKeys[i] == -1) {
                this.scoreKeys[i] = key;
                this.scoreValues[i] = value;
                break;
            }
        }
    }

    public final void setScoreExtra(int key, int value) {
        // Follows the same slot rule as setScoreValue but sets the extra, leaving that entry's
        // value as it was.
        for (int i = 0; i < this.scoreKeys.length; i++) {
            if (this.scoreKeys[i] == key || this.scoreKeys[i] == -1) {
                this.scoreKeys[i] = key;
                this.scoreExtras[i] = value;
                break;
            }
        }

    }

    private void loadTimes() {
        try {
            InputStream in = BaseGameMidlet.openResource("/tt_times.bin");
            this.writer.setInputStream(in);

            // The resource holds 15 rows of three shorts, gold, silver and then bronze, each
            // multiplied by 1000 when read. Any failure is swallowed, leaving unread times at 0.
            for (int i = 0; i < 15; ++i) {
                this.goldTimes[i] = this.writer.readShort() * 1000;
                this.silverTimes[i] = this.writer.readShort() * 1000;
                this.bronzeTimes[i] = this.writer.readShort() * 1000;
            }

            in.close();
        } catch (Throwable e) {
            ;
        }

    }

    public final int getGoldTime(int level) {
        // Level indices are expected to start at 1 and wrap every 15, so index 1 and index 16 both
        // use row 0.
        return this.goldTimes[(Level.toLevelIndex(level) - 1) % 15];
    }

    public final int getSilverTime(int level) {
        return this.silverTimes[(Level.toLevelIndex(level) - 1) % 15];
    }

    public final int getBronzeTime(int level) {
        return this.bronzeTimes[(Level.toLevelIndex(level) - 1) % 15];
    }

    private void clearAchievements() {
        for (int i = 0; i < this.achievementCount; ++i) {
            this.achievementIds[i] = -1;
            this.achievementValues[i] = -1;
            this.achievementFlags[i] = -1;
        }
    }

    private void loadAchievements() {
        if (this.recordStore.readInto(1, this.buffer, 0) != 0) {
            try {
                this.writer.setBuffer(this.buffer, 0, this.buffer.length);

                for (int i = 0; i < this.achievementIds.length; i++) {
                    this.achievementIds[i] = this.writer.readInt();
                    this.achievementValues[i] = this.writer.readInt();
                    this.achievementFlags[i] = this.writer.readInt();
                }

                long bits = this.writer.readLong();

                for (byte b = 0; b < this.unlocked.length; ++b) {
                    // Bit b of the stored long is flag b; for example, a stored 9 unlocks flags 0
                    // and 3.
                    this.unlocked[b] = (bits & (1L << b)) != 0L;
                }
            } catch (Exception e) {
                // If the saved data cannot be parsed, the table is reset to unused and every flag
                // is set to true.
                for (int i = 0; i < this.achievementIds.length; ++i) {
                    this.achievementIds[i] = -1;
                    this.achievementValues[i] = -1;
                    this.achievementFlags[i] = -1;
                }

                for (byte b = 0; b < this.unlocked.length; ++b) {
                    this.unlocked[b] = true;
                }
            }

        }
    }

    public final void saveAchievements() {
        if (!this.saveEnabled) {
            return;
        }
        this.writer.setBuffer(this.buffer, 0, 2048);

        for (int i = 0; i < this.achievementIds.length; i++) {
            this.writer.writeInt(this.achievementIds[i]);
            this.writer.writeInt(this.achievementValues[i]);
            this.writer.writeInt(this.achievementFlags[i]);
        }

        // Packs the 64 flags into one long, flag b at bit b, mirroring loadAchievements; 64 flags
        // exactly fill a long.
        long bits = 0L;

        for (byte b = 0; b < this.unlocked.length; ++b) {
            if (this.unlocked[b]) {
                bits |= 1L << b;
            }
        }

        this.writer.writeLong(bits);

        try {
            this.recordStore.writeRecord(1, this.buffer, 0, this.writer.position);
        } catch (IOException e) {
            //ignore
        }
    }
}
