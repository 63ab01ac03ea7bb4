/*
 * Keeps a fixed-capacity, lock-guarded queue of game events in a static pool of preallocated
 * objects, so adding and polling reuse those objects instead of allocating. Live events fill slots
 * 0 to size-1, and a negative type marks a free slot. A parallel array holds each slot's insertion
 * number, and swap moves that number with its event so queue order survives removals. initPool
 * must run before any other call, since every method dereferences the static arrays. Callers add
 * events, optionally capped per type, prune them by type or by arguments, and poll the
 * highest-priority one into a single shared result object.
 */
package com.ralvidor.engine;

public final class EventQueue {
    /**
     * A negative type marks the slot as free; the scans in add and contains stop at the first such
     * slot.
     */
    int type;
    int arg1;
    int arg2;
    Object data;
    int priority;
    /**
     * Set to the current time whenever set runs, and to 0 by reset.
     */
    long timestamp;

    private EventQueue(int type, int arg1, int arg2, Object data, int priority) {
        this.set(-1, -1, -1, null, -1);
    }

    private void set(int type, int arg1, int arg2, Object data, int priority) {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.data = data;
        this.priority = priority;
        this.timestamp = System.currentTimeMillis();
    }

    private void reset() {
        this.type = -1;
        this.arg1 = -1;
        this.arg2 = -1;
        this.data = null;
        this.priority = -1;
        this.timestamp = 0L;
    }

    /**
     * Exchanges two slots together with their insertion numbers, so an event keeps its place in
     * poll's tie-break wherever it is moved.
     */
    private static void swap(int first, int second) {
        EventQueue temp = pool[first];
        pool[first] = pool[second];
        pool[second] = temp;
        int tempSequence = sequence[first];
        sequence[first] = sequence[second];
        sequence[second] = tempSequence;
    }


    private static final Object lock = new Object();
    private static int size;
    private static EventQueue[] pool;
    /**
     * The one object poll hands out; each poll overwrites it, so callers must copy what they need
     * before polling again.
     */
    private static EventQueue lastPolled;
    /**
     * Insertion number per slot, taken from sequenceCounter, which grows by one for each accepted
     * add.
     */
    private static int[] sequence;
    private static int sequenceCounter;

    /**
     * Discards any queued events, allocates capacity pooled objects plus the shared poll result,
     * and restarts numbering; capacity is the most events that can be queued at once.
     */
    public static void initPool(int capacity) {
        synchronized (lock) {
            pool = new EventQueue[capacity];

            int i;
            for (i = 0; i < capacity; ++i) {
                pool[i] = new EventQueue(-1, -1, -1, null, -1);
            }

            lastPolled = new EventQueue(-1, -1, -1, null, -1);
            size = 0;
            sequence = new int[capacity];
            sequenceCounter = 0;
        }
    }

    public static boolean isEmpty() {
        boolean result;
        synchronized (lock) {
            result = size == 0;
        }
        return result;
    }

    public static void add(int eventType, int arg1, int arg2, Object data, int priority, int maxCount) {
        int count;
        synchronized (lock) {
            // A positive maxCount caps how many events of this type may be queued: with maxCount 1
            // and one type-9 event already waiting, a second type-9 add is ignored. Zero or less
            // means no cap.
            if (maxCount > 0) {
                count = 0;

                for (int i = 0; i < pool.length && pool[i].type >= 0; i++) {
                    if (pool[i].type == eventType) {
                        ++count;
                    }
                }

                if (count >= maxCount) {
                    return;
                }
            }

            // When the pool is full the new event is dropped.
            if (size >= pool.length) {
                return;
            }
            // Three adds get numbers 1, 2 and 3, so among equal priorities the first added wins in
            // poll.
            sequence[size] = ++sequenceCounter;
            pool[size++].set(eventType, arg1, arg2, data, priority);
        }
    }

    public static boolean contains(int eventType) {
        int i;
        boolean result;
        synchronized (lock) {
            result = false;

            // Live events are packed at the front, so the first free slot ends the search.
            for (i = 0; i < pool.length; ++i) {
                if (pool[i].type < 0) {
                    break;
                }

                if (pool[i].type == eventType) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // Keeps only events of type 19 and clears the rest.
    public static void filterPending(int mode) {
        int i;
        synchronized (lock) {
            int kept = 0;
            // size is rebuilt from the survivors, which are swapped to the front in scan order so
            // the live region stays packed.
            size = 0;

            for (i = 0; i < pool.length; ++i) {
                if (pool[i].type == 19) {
                    swap(kept++, i);
                    ++size;
                } else {
                    pool[i].reset();
                }
            }

            // With nothing left, the shared poll result is blanked and insertion numbering
            // restarts at 1.
            if (size == 0) {
                lastPolled.type = -1;
                lastPolled.arg1 = -1;
                lastPolled.arg2 = -1;
                lastPolled.data = null;
                lastPolled.priority = -1;
                lastPolled.timestamp = 0L;
                sequenceCounter = 0;
            }
        }
    }

    public static void removeType3(int eventType) {
        synchronized (lock) {
            // Swapping the match to the end and then stepping i back makes the element swapped
            // into slot i get checked as well.
            for (int i = 0; i < size; i++) {
                if (pool[i].type == 3) {
                    // Freeing the last live slot after the swap keeps live events packed at the
                    // front; array order changes, but each event's insertion number moves with it.
                    swap(i, size - 1);
                    pool[size - 1].type = -1;
                    size--;
                    i--;
                }
            }
        }
    }

    public static void removeMatching(int eventType, int arg1, int arg2) {
        synchronized (lock) {
            for (int i = 0; i < size; i++) {
                // Removes every queued event whose type and both arguments all match, filling each
                // hole from the end the same way.
                if (pool[i].type == eventType && pool[i].arg1 == arg1 && pool[i].arg2 == arg2) {
                    swap(i, size - 1);
                    pool[size - 1].type = -1;
                    size--;
                    i--;
                }
            }
        }
    }

    // Takes the highest-priority event; among equal priorities the earliest queued one.
    public static EventQueue poll() {
        EventQueue result;
        synchronized (lock) {
            int best = 0;

            for (int i = 1; i < size; i++) {
                int better = 0;
                int candidate = i;
                int currentBest = best;

                // Example: two events of priority 5 with insertion numbers 4 and 2 give the one
                // numbered 2; an event of priority 6 beats both whatever its number.
                if ((pool[currentBest].priority < pool[candidate].priority) || ((pool[currentBest].priority == pool[candidate].priority) && (sequence[currentBest] > sequence[candidate]))) {
                    better = 1;
                }

                if (better != 0) {
                    best = i;
                }
            }

            swap(best, size - 1);
            // The chosen event's fields are copied into lastPolled, whose timestamp becomes the
            // poll time, and its slot is then freed.
            lastPolled.set(pool[size - 1].type, pool[size - 1].arg1, pool[size - 1].arg2, pool[size - 1].data, pool[size - 1].priority);
            pool[size - 1].type = -1;
            size--;
            result = lastPolled;
        }
        return result;
    }
}
