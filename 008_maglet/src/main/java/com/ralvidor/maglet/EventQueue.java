/*
 * Keeps pending events in a fixed pool of preallocated instances, so posting and taking events
 * allocates nothing once allocate has run. Live events fill events[0..count) in no particular
 * order, and the parallel sequence array stamps each one with a rising number. dequeue scans the
 * live events for the highest priority and, on a tie, takes the earliest stamp. Removal swaps a
 * slot to the end and marks its type -1, which keeps the live entries contiguous. Every public
 * method locks on one shared object.
 */
package com.ralvidor.maglet;

public final class EventQueue
{

	/**
	 * Event kind; -1 marks a free slot, and the limit scan in enqueue stops at the first such
	 * slot.
	 */
	int             type;
	int             priority;
	int             param1;
	int             param2;
	long            time;
	Object          data;
	private static EventQueue[] events;
	/**
	 * dequeue returns this same object each time, so every dequeue overwrites the event handed out
	 * by the previous one.
	 */
	private static EventQueue   spare;
	private static int count;

	/**
	 * Insertion stamps kept in step with events by swap.
	 */
	private static int[] sequence;
	private static int   sequenceCounter;
	private final static Object lock = new Object();

	private EventQueue(int type, int param1, int param2, Object data, int priority)
	{
		set(type, param1, param2, data, priority);
	}

	private void set(int type, int param1, int param2, Object data, int priority)
	{
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.data = data;
		this.priority = priority;
		this.time = System.currentTimeMillis();
	}

	private void clear()
	{
		this.type = -1;
		this.param1 = -1;
		this.param2 = -1;
		this.data = null;
		this.priority = -1;
		this.time = 0L;
	}

	private static boolean hasLowerPriority(int first, int second) {
		// True when first should give way to second, either because its priority is lower or
		// because the priorities are equal and its stamp is later; with both at priority 1 and
		// stamps 3 and 5, the event with stamp 3 wins.
		if ((events[first].priority >= events[second].priority) && ((events[first].priority != events[second].priority) || (sequence[first] <= sequence[second]))) {
			return false;
		}
		return true;
	}

	private static void swap(int first, int second) {
		EventQueue tmp = events[first];
		events[first] = events[second];
		events[second] = tmp;
		int seq = sequence[first];
		sequence[first] = sequence[second];
		sequence[second] = seq;
	}

	/**
	 * Must run before any other method; replacing the arrays drops everything queued.
	 */
	public static void allocate(int capacity)
	{
		synchronized (lock)
		{
			events = new EventQueue[capacity];
			for (int i = 0; i < capacity; i++) events[i] = new EventQueue(-1, -1, -1, null, -1);
			spare = new EventQueue(-1, -1, -1, null, -1);
			count = 0;
			sequence = new int[capacity];
			sequenceCounter = 0;
		}
	}

	public static boolean isEmpty()
	{
		synchronized (lock)
		{
			return count == 0 ? true : false;
		}
	}

	public static void enqueue(int type, int param1, int param2, Object data, int priority, int limit)
	{
		synchronized (lock)
		{
			if (limit > 0) {
				int i = 0;
				// Counts the live events of this type, which lie contiguously from index 0.
				for (int j = 0; (j < events.length) && (events[j].type >= 0); j++) {
					if (events[j].type == type) i++;
				}
				if (i >= limit) return;
			}
			// When the pool is full the new event is dropped.
			if (count >= events.length) return;
			sequence[count] = (++sequenceCounter);

			events[(count++)].set(type, param1, param2, data, priority);
		}
	}

	public static void removeAllOfType(int type)
	{
		synchronized (lock)
		{
			// Keeps only events of the given type, moved to the front in scan order, and clears
			// every other slot; if none are kept, the stamps restart from zero.
			int i = 0;
			count = 0;
			for (int j = 0; j < events.length; j++)
				if (events[j].type == type) {
					swap(i++, j);
					count += 1;
				}
				else {
					events[j].clear();
				}
			if (count == 0) {
				spare.clear();
				sequenceCounter = 0;
			}
		}
	}

	public static void removeByType(int type)
	{
		synchronized (lock)
		{
			int i = 0;
			// i stays put after a removal because the swap brings an unexamined event into slot i.
			while (i < count) {
				if (events[i].type == type)
				{
					swap(i, count - 1);
					events[(count - 1)].type = -1;
					count -= 1;
				} else {
					i++;
				}
			}
		}
	}

	public static void removeMatching(int type, int param1, int param2)
	{
		synchronized (lock)
		{
			int i = 0;
			while (i < count) {
				if ((events[i].type == type) && (events[i].param1 == param1) && (events[i].param2 == param2))
				{
					swap(i, count - 1);
					events[(count - 1)].type = -1;
					count -= 1;
				} else {
					i++;
				}
			}
		}
	}

	/**
	 * Expects count > 0, which run checks first; the chosen event is copied into spare, and the
	 * copy's time is reset to now.
	 */
	public static EventQueue dequeue()
	{
		synchronized (lock)
		{
			int i = 0;
			for (int j = 1; j < count; j++) {
				if (hasLowerPriority(i, j)) i = j;
			}
			swap(i, count - 1);
			spare.set(events[(count - 1)].type, events[(count - 1)].param1, events[(count - 1)].param2, events[(count - 1)].data, events[(count - 1)].priority);
			events[(count - 1)].type = -1;
			count -= 1;
			return spare;
		}
	}

}
