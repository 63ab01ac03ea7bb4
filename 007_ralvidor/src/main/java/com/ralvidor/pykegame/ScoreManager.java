package com.ralvidor.pykegame;

import com.ralvidor.DataReader;
import com.ralvidor.RecordStore;
import com.ralvidor.maglet.GameMidlet;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps high scores, best times, medal thresholds and achievement records for the game, persisted
 * in three records of one save file: 0 holds slots, 1 holds achievements plus the flag mask, 2
 * holds progress.
 */
public class ScoreManager
{
    // -------------------------------------------------------------
    //  Backing engine and configuration
    // -------------------------------------------------------------
    public PykeGame game;
    public RecordStore  store;
    public DataReader  dataStream;
    public byte[] buffer;
    /**
     * Set by putTime and cleared at the start of recordResult; nothing in this class reads it.
     */
    public boolean dirty;
    /**
     * Each save method returns early when this is false, so the in-memory state is then never
     * persisted.
     */
    public boolean saveEnabled;
    public String saveFileName;
    public int lastLevel;
    public int lastScore;
    public int lastTime;

    // -------------------------------------------------------------
    //  Score / time slot pairs — one entry per score category
    // -------------------------------------------------------------
    public  int   slotCount;
    /**
     * Parallel arrays indexed together; an id of -1 marks a free slot, and ids are claimed in
     * first-free order by putScore and putTime.
     */
    public  int[] slotIds;
    public  int[] slotScores;
    public  int[] slotTimes;
    public  int   goldTimes[];     // gold‑medal target time per track (ms)
    public  int   silverTimes[];   // silver‑medal target time per track (ms)
    public  int   bronzeTimes[];   // bronze‑medal target time per track (ms)

    // -------------------------------------------------------------
    //  Achievement records — completions + best times per category
    // -------------------------------------------------------------
    public  int   achievementCount;
    public  int[] achievementIds;
    public  int[] achievementCounts;
    public  int[] achievementBests;
    public  int   progress;
    public  int   bonus;
    public  int   streak;
    /**
     * Bit i of the saved 64-bit mask maps to entry i, so this array must stay at 64 entries or the
     * shift in the load and save loops loses its meaning.
     */
    public  boolean unlocked[];   // one flag per bit of the saved mask
    /**
     * Stays false when record 1 is empty, because loadAchievements only touches it once a record
     * was read.
     */
    public  boolean usingDefaults; // true when the saved achievement data could not be read

    // -------------------------------------------------------------
    //  Constructs the score manager, opens the save file, and
    //  initialises both score slots and achievement registers.
    //  Save data is loaded from persistent storage.
    // -------------------------------------------------------------
    public ScoreManager(PykeGame game)
    {
        dirty = false;
        this.game = game;
        saveEnabled = true;
        saveFileName = "bdscores.sav";
        store = new RecordStore(saveFileName);
        dataStream = new DataReader();
        // One 2048-byte buffer is shared by every load and save; each call resets the reader over
        // it first, so calls must not interleave.
        buffer = new byte[2048];

        // Twenty slots of three ints is 240 bytes when saved, well inside the 2048-byte buffer.
        slotCount = 20;
        slotIds = new int[slotCount];
        slotScores = new int[slotCount];
        slotTimes = new int[slotCount];
        // Cleared before loading so that a missing record 0 leaves every slot free at -1.
        clearSlots();
        loadSlots();
        goldTimes = new int[15];
        silverTimes = new int[15];
        bronzeTimes = new int[15];
        // The time table reuses the same reader, switched to a resource stream; the later loads
        // reset it back onto the buffer.
        loadTimeTable();

        achievementCount = 20;
        achievementIds = new int[achievementCount];
        achievementCounts = new int[achievementCount];
        achievementBests = new int[achievementCount];
        clearAchievements();

        // Defaults to all locked, which loadAchievements keeps when record 1 is empty.
        unlocked = new boolean[64];
        for (int i = 0; i < 64; i++)
            unlocked[i] = false;
        loadAchievements();

        // These defaults survive only when record 2 is empty; otherwise loadProgress overwrites
        // them.
        progress = 1;
        bonus = 0;
        streak = 0;
        loadProgress();
    }



    // -------------------------------------------------------------
    //  Reads the progress values from save record 2.
    // -------------------------------------------------------------
    public void loadProgress()
    {
        // A length of 0 is taken to mean the record is absent, leaving the current values
        // untouched.
        int length = store.readRecord(2, buffer, 0);

        if(length != 0)
        {
            // The reader spans the whole buffer rather than the read length, so any bytes beyond
            // the record are leftovers from earlier use.
            dataStream.setBuffer(buffer, 0, buffer.length);

            progress = dataStream.readInt();
            bonus = dataStream.readInt();
            streak = dataStream.readInt();
        }
    }



    // -------------------------------------------------------------
    //  Writes the progress values to save record 2.
    // -------------------------------------------------------------
    public void saveProgress()
    {
        if(!saveEnabled)
        {
            return;
        }
        // Writes start at offset 0, and the reader's position after the writes gives the byte
        // count: three ints make 12 bytes.
        dataStream.setBuffer(buffer, 0, 2048);
        dataStream.writeInt(progress);
        dataStream.writeInt(bonus);
        dataStream.writeInt(streak);

        try
        {
            // A failed write is swallowed, so the caller is never told the save was lost.
            store.writeRecord(2, buffer, 0, dataStream.position);
        }
        catch(IOException exc) { }
    }



    // -------------------------------------------------------------
    //  Resets all score, time, and level slots to their default
    //  sentinel values (-1).
    // -------------------------------------------------------------
    public void clearSlots()
    {
        for(int i = 0; i < slotCount; i++)
        {
            slotIds[i] = -1;
            slotScores[i] = -1;
            slotTimes[i] = -1;
        }

    }



    // -------------------------------------------------------------
    //  Reads all slot entries from save record 0 into memory.
    // -------------------------------------------------------------
    public void loadSlots()
    {
        // The record is read as exactly slotIds.length triples, so changing slotCount changes the
        // format and older records then decode wrongly.
        int length = store.readRecord(0, buffer, 0);

        if(length != 0)
        {
            dataStream.setBuffer(buffer, 0, buffer.length);

            for(int i = 0; i < slotIds.length; i++)
            {
                slotIds[i] = dataStream.readInt();
                slotScores[i] = dataStream.readInt();
                slotTimes[i] = dataStream.readInt();
            }
        }
    }



    // -------------------------------------------------------------
    //  Writes all slot entries to save record 0.
    // -------------------------------------------------------------
    public void saveSlots()
    {
        if(!saveEnabled)
        {
            return;
        }
        dataStream.setBuffer(buffer, 0, 2048);

        for(int i = 0; i < slotIds.length; i++)
        {
            dataStream.writeInt(slotIds[i]);
            dataStream.writeInt(slotScores[i]);
            dataStream.writeInt(slotTimes[i]);
        }

        try
        {
            store.writeRecord(0, buffer, 0, dataStream.position);
        }
        catch(IOException exc) { }
    }



    // -------------------------------------------------------------
    //  Retrieves the stored score for the given sprite.
    // -------------------------------------------------------------
    public int getScore(int spriteId)
    {
        // Returns -1 both when the sprite has no slot and when its slot holds an unset score.
        int score = -1;

        for(int i = 0; i < slotIds.length; i++)
        {
            if(slotIds[i] != spriteId) continue;
            score = slotScores[i];
            break;
        }

        return score;
    }



    // -------------------------------------------------------------
    //  Retrieves the stored completion time for the given sprite.
    // -------------------------------------------------------------
    public int getTime(int spriteId)
    {
        int time = -1;

        for(int i = 0; i < slotIds.length; i++)
        {
            if(slotIds[i] != spriteId) continue;
            time = slotTimes[i];
            break;
        }

        return time;
    }



    // -------------------------------------------------------------
    //  Stores a score for the given sprite, inserting into the
    //  first available slot if no slot is yet assigned to it.
    // -------------------------------------------------------------
    public void putScore(int spriteId, int score)
    {
        // Matches the sprite's own slot or the first free one, whichever comes first; after a free
        // slot, a later slot for the same id would be missed. When all slots are taken by other
        // ids, nothing is stored.
        for(int i = 0; i < slotIds.length; i++)
        {
            if(slotIds[i] != spriteId && slotIds[i] != -1)
            {
                continue;
            }
            // Claiming a free slot for a score alone leaves its time at -1 until putTime is
            // called.
            slotIds[i] = spriteId;
            slotScores[i] = score;
            break;
        }
    }



    // -------------------------------------------------------------
    //  Stores a completion time for the given sprite, inserting
    //  into the first available slot if necessary.
    // -------------------------------------------------------------
    public void putTime(int spriteId, int time)
    {
        for(int i = 0; i < slotIds.length; i++)
        {
            if(slotIds[i] != spriteId && slotIds[i] != -1)
            {
                continue;
            }
            slotIds[i] = spriteId;
            slotTimes[i] = time;
            break;
        }
        // Set even when no slot was free and nothing was stored.
        dirty = true;
    }


    
    // -------------------------------------------------------------
    //  Computes the cumulative score across all levels except
    //  those of kind 5.
    // -------------------------------------------------------------
    public int totalScore()
    {
        int total = 0;

        for(int i = 0; i < slotIds.length; i++)
        {
            // Skips free slots so their -1 values do not lower the sum.
            if(slotIds[i] < 0)
            {
                continue;
            }
            // Looks up each slot's kind through actorManager on every call.
            if(game.actorManager.getSpriteKind(slotIds[i]) == 5)
            {
                continue;
            }

            total += slotScores[i];
        }


        return total;
    }



    // -------------------------------------------------------------
    //  Computes the cumulative best time across all levels except
    //  those of kind 5.
    // -------------------------------------------------------------
    public int totalTime()
    {
        int total = 0;

        for(int i = 0; i < slotIds.length; i++)
        {
            if(slotIds[i] < 0)
            {
                continue;
            }
            if(game.actorManager.getSpriteKind(slotIds[i]) == 5)
            {
                continue;
            }

            // The sum includes any slot whose time is still -1 after only a score was stored.
            total += slotTimes[i];
        }


        return total;
    }



    // -------------------------------------------------------------
    //  Loads per‑track medal thresholds from /tt_times.bin.
    // -------------------------------------------------------------
    public void loadTimeTable()
    {
        try
        {
            // Each track entry holds three shorts, gold then silver then bronze, and they are
            // scaled to milliseconds; 15 entries make 90 bytes.
            InputStream reader = GameMidlet.openResource("/tt_times.bin");
            dataStream.setInput(reader);

            for(int i = 0; i < 15; i++)
            {
                goldTimes[i] = dataStream.readShort() * 1000;
                silverTimes[i] = dataStream.readShort() * 1000;
                bronzeTimes[i] = dataStream.readShort() * 1000;
            }

            // Any failure, including a short file, is swallowed and leaves the unread entries at
            // 0; when a read fails, the stream is not closed.
            reader.close();
        }
        catch(Throwable excp) { }
    }



    // -------------------------------------------------------------
    //  Returns the gold‑medal time target for the given level.
    // -------------------------------------------------------------
    public int goldTime(int levelId)
    {
        // The sprite index is taken as 1-based and wraps every 15, so index 16 reuses the first
        // track's entry; an index of 0 or less gives a negative subscript.
        return goldTimes[(game.actorManager.getSpriteIndex(levelId) - 1) % 15];
    }



    // -------------------------------------------------------------
    //  Returns the silver‑medal time target for the given level.
    // -------------------------------------------------------------
    public int silverTime(int levelId)
    {
        return silverTimes[(game.actorManager.getSpriteIndex(levelId) - 1) % 15];
    }



    // -------------------------------------------------------------
    //  Returns the bronze‑medal time target for the given level.
    // -------------------------------------------------------------
    public int bronzeTime(int levelId)
    {
        return bronzeTimes[(game.actorManager.getSpriteIndex(levelId) - 1) % 15];
    }



    // -------------------------------------------------------------
    //  Always reports the level as not unlocked.
    // -------------------------------------------------------------
    public boolean isUnlocked(int levelId)
    {
        return false;
    }



    // -------------------------------------------------------------
    //  Resets all achievement records to their default sentinel
    //  values (-1).
    // -------------------------------------------------------------
    public void clearAchievements()
    {
        for(int i = 0; i < achievementCount; i++)
        {
            achievementIds[i] = -1;
            achievementCounts[i] = -1;
            achievementBests[i] = -1;
        }
    }



    // -------------------------------------------------------------
    //  Reads achievement entries and the flag bitfield from save
    //  record 1; on a read error the defaults are used.
    // -------------------------------------------------------------
    public void loadAchievements()
    {
        // Record 1 is laid out as 20 int triples then one long: 248 bytes.
        int length = store.readRecord(1, buffer, 0);

        if(length != 0)
        {
            try
            {
                dataStream.setBuffer(buffer, 0, buffer.length);

                for(int i = 0; i < achievementIds.length; i++)
                {
                    achievementIds[i] = dataStream.readInt();
                    achievementCounts[i] = dataStream.readInt();
                    achievementBests[i] = dataStream.readInt();
                }

                long mask = dataStream.readLong();

                // A byte counter is enough here because the loop stops at 64.
                for(byte i = 0; i < unlocked.length; i++)
                {
                    // The shift is done on a long, so bits up to 63 are reachable.
                    unlocked[i] = (mask & 1L << i) != 0L;
                }

                usingDefaults = false;
            }
            catch(Exception object)
            {
                for(int i = 0; i < achievementIds.length; i++)
                {
                    achievementIds[i] = -1;
                    achievementCounts[i] = -1;
                    achievementBests[i] = -1;
                }

                for(byte i = 0; i < unlocked.length; i++)
                {
                    unlocked[i] = true;
                }

                usingDefaults = true;
            }
        }
    }



    // -------------------------------------------------------------
    //  Writes achievement entries and the flag bitfield to save
    //  record 1.
    // -------------------------------------------------------------
    public void saveAchievements()
    {
        if(!saveEnabled)
        {
            return;
        }
        dataStream.setBuffer(buffer, 0, 2048);

        for(int i = 0; i < achievementIds.length; i++)
        {
            dataStream.writeInt(achievementIds[i]);
            dataStream.writeInt(achievementCounts[i]);
            dataStream.writeInt(achievementBests[i]);
        }

        long mask = 0L;

        for(byte i = 0; i < unlocked.length; i++)
        {
            if(unlocked[i])
            {
                mask |= 1L << i;
            }
        }

        // The mask is written last, matching the order loadAchievements reads it back.
        dataStream.writeLong(mask);

        try
        {
            store.writeRecord(1, buffer, 0, dataStream.position);
        }
        catch(IOException exc) { }
    }



    // -------------------------------------------------------------
    //  Always reports the route as not completed.
    // -------------------------------------------------------------
    public boolean isCompleted(int lastRoute)
    {
        return false;
    }



    // -------------------------------------------------------------
    //  Returns the completion display count for the given category.
    // -------------------------------------------------------------
    public int getAchievementCount(int categoryId)
    {
        int count = -1;

        for(int i = 0; i < achievementIds.length; i++)
        {
            if(achievementIds[i] != categoryId) continue;
            count = achievementCounts[i];
            break;
        }

        return count;
    }



    // -------------------------------------------------------------
    //  Returns the best time display value for the given category.
    // -------------------------------------------------------------
    public int getAchievementBest(int categoryId)
    {
        int bestTime = -1;

        for(int i = 0; i < achievementIds.length; i++)
        {
            if(achievementIds[i] != categoryId) continue;
            bestTime = achievementBests[i];
            break;
        }

        return bestTime;
    }



    // -------------------------------------------------------------
    //  Updates the completion display count for a category.
    // -------------------------------------------------------------
    public void setAchievementCount(int categoryId, int value)
    {
        for(int i = 0; i < achievementIds.length; i++)
        {
            if(achievementIds[i] != categoryId && achievementIds[i] != -1)
            {
                continue;
            }
            achievementIds[i] = categoryId;
            achievementCounts[i] = value;
            break;
        }
    }



    // -------------------------------------------------------------
    //  Updates the best time display value for a category.
    // -------------------------------------------------------------
    public void setAchievementBest(int categoryId, int value)
    {
        for(int i = 0; i < achievementIds.length; i++)
        {
            if(achievementIds[i] != categoryId && achievementIds[i] != -1)
            {
                continue;
            }
            achievementIds[i] = categoryId;
            achievementBests[i] = value;
            break;
        }
    }

    // -------------------------------------------------------------
    //  Returns the sum of completion counts over categories with a
    //  positive id.
    // -------------------------------------------------------------
    public int totalAchievementCount()
    {
        int total = 0;

        for(int i = 0; i < achievementCount; i++)
        {
            // i never reaches 64 while achievementCount is 20, so only the id test filters; ids of
            // 0 are left out along with free slots.
            if(achievementIds[i] <= 0 || i >= 64)
            {
                continue;
            }
            total += achievementCounts[i];
        }

        return total;
    }



    // -------------------------------------------------------------
    //  Returns the sum of best values over categories with a
    //  positive id.
    // -------------------------------------------------------------
    public int totalAchievementBest()
    {
        int total = 0;

        for(int i = 0; i < achievementCount; i++)
        {
            if(achievementIds[i] <= 0 || i >= 64)
            {
                continue;
            }
            total += achievementBests[i];
        }

        return total;
    }


    
    // -------------------------------------------------------------
    //  Evaluates a completed level result, updates medal time slots.
    // -------------------------------------------------------------
    public void recordResult(int levelId, int score, int time)
    {
        lastLevel = levelId;
        lastScore = score;
        lastTime = time;
        // Cleared here so that dirty ends true only if this result stored a time.
        dirty = false;

        // Mode 0 keeps a result whose time is at least the stored time, and a missing entry (-1)
        // always passes; other modes compare by score.
        if(game.actorManager.mode == 0)
        {
            if(getTime(levelId) <= lastTime)
            {
                putScore(levelId, score);
                putTime(levelId, time);
            }

            // isCompleted always returns false, so this block never runs.
            if(isCompleted(levelId) && getAchievementBest(levelId) <= lastTime)
            {
                setAchievementCount(levelId, score);
                setAchievementBest(levelId, time);
            }
        }
        else
        {
            // Holds the stored score despite its name; a stored score of 0 or below, or one higher
            // than the new one, is replaced, so a lower score wins.
            int bestTime = getScore(levelId);

            if(bestTime <= 0 || bestTime > lastScore)
            {
                putScore(levelId, score);
                putTime(levelId, time);
            }
        }

        // Both records are rewritten on every result, even when nothing changed.
        saveSlots();
        saveAchievements();
    }



}
