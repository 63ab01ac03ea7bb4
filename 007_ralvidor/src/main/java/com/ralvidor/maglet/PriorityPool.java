package com.ralvidor.maglet;

/**
 * Holds a fixed number of objects with attributes for use as a pool that can be used to sort objects by priority and time stamp.
 */
public class PriorityPool {
	/**
	 * The kind of object that will be stored by this instance.
	 */
	int kind;

	/**
	 * Arguments of the event to be posted.
	 */
	int valueA;

	/**
	 * More arguments of the event to be posted.
	 */
	int valueB;

	/**
	 * Optional payload to the event.
	 */
	Object payload;

	/**
	 * The priority of this element, compared to other elements in the same pool. The higher the value, higher the priority.
	 */
	int priority;

	/**
	 * The time stamp at which the event was created.
	 */
	long timestamp;

	/**
	 * Stores the existing instances.
	 */
	private static PriorityPool[] pool;

	/**
	 * Instance handed out by dequeue.
	 */
	private static PriorityPool spare;

	/**
	 * The current size.
	 */
	private static int size;

	/**
	 * Insertion order numbers of the pooled instances.
	 */
	private static int[] sequence;

	/**
	 * Counter used to number the added elements.
	 */
	private static int counter;

	/**
	 * Mutex to safeguard any calls from multiple threads.
	 */
	private static final Object lock = new Object();

	/**
	 * Constructor for this class.
	 * 
	 * @param eventKind The kind of object that will be stored by this instance.
	 * @param eventArgA1 Arguments of the object.
	 * @param eventArgA2 More arguments of the object.
	 * @param eventPayload Optional payload to the object.
	 * @param elementPriority The priority of the object.
	 */
	public PriorityPool(int eventKind, int eventArgA1, int eventArgA2, Object eventPayload, int elementPriority) {
		setValues(eventKind, eventArgA1, eventArgA2, eventPayload, elementPriority);
	}

	/**
	 * Sets the internal state of this instance to the given values.
	 * 
	 * @param systemEventKind The kind of object that will be stored by this instance.
	 * @param eventArgA1 Arguments of the object.
	 * @param eventArgA2 More arguments of the object.
	 * @param objectPayload Optional payload to the object.
	 * @param elementPriority The priority of the object.
	 */
	public void setValues(int systemEventKind, int eventArgA1, int eventArgA2, Object objectPayload, int elementPriority) {
		this.kind = systemEventKind;
		this.valueA = eventArgA1;
		this.valueB = eventArgA2;
		this.payload = objectPayload;
		this.priority = elementPriority;
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Resets the internal state of this instance to an empty value.
	 */
	public void reset() {
		kind = -1;
		valueA = -1;
		valueB = -1;
		payload = null;
		priority = -1;
		timestamp = 0;
	}

	/**
	 * Checks whether the first element ranks below the second.
	 * 
	 * @param first The index of the first element.
	 * @param second The index of the second element.
	 * @return true if the first element has a lower priority than the second, or the same priority but was added later.
	 */
	private static boolean isBefore(int first, int second) {
		// Ranks by priority first; on equal priority the higher sequence number, the one added
		// later, ranks lower, so equal priorities leave in insertion order.
		return (pool[first].priority < pool[second].priority) || ((pool[first].priority == pool[second].priority) && (sequence[first] > sequence[second]));
	}

	/**
	 * Swaps two elements.
	 * 
	 * @param a The index of the first element.
	 * @param b The index of the second element.
	 */
	private static void swap(int a, int b) {
		// The sequence numbers must move with the elements, or isBefore would compare the wrong
		// insertion orders after a swap.
		PriorityPool temporary = pool[a];
		pool[a] = pool[b];
		pool[b] = temporary;

		int temporaryInt = sequence[a];
		sequence[a] = sequence[b];
		sequence[b] = temporaryInt;
	}

	/**
	 * Creates the pool.
	 * 
	 * @param poolSize The number of objects that the pool can hold at maximum.
	 */
	public static void initPool(int poolSize) {
		synchronized(lock) {
			pool = new PriorityPool[poolSize];
			for(int i = 0; i < poolSize; i++) {
				// Every slot is filled up front so enqueue only overwrites existing instances; a
				// kind of -1 marks a slot as free.
				pool[i] = new PriorityPool(-1, -1, -1, null, -1);
			}
			// Kept apart from the pool so dequeue can hand out a result without its slot being
			// overwritten by the next enqueue.
			spare = new PriorityPool(-1, -1, -1, null, -1);
			size = 0;
			sequence = new int[poolSize];
			counter = 0;
		}
	}

	/**
	 * Returns whether the pool is empty.
	 * 
	 * @return true if there are no elements in the pool.
	 */
	public static boolean isEmpty() {
		synchronized(lock) {
			return size == 0;
		}
	}

	/**
	 * Adds an object into the pool. If the pool is full, the object is dropped.
	 * 
	 * @param systemEventKind The kind of system event object that will be stored by this instance.
	 * @param eventArgA1 Arguments of the object.
	 * @param eventArgA2 More arguments of the object.
	 * @param objectPayload Optional payload to the object.
	 * @param elementPriority Priority of the event element. The higher the value, the higher the priority of the event.
	 * @param maxDuplicateEvnts The maximum number of events of a same kind; zero or less means no limit.
	 */
	public static void enqueue(int systemEventKind, int eventArgA1, int eventArgA2, Object objectPayload, int elementPriority, int maxDuplicateEvnts) {
		synchronized(lock) {
			if(maxDuplicateEvnts > 0) {
				int duplicateCount = 0;
				int i;
				// The scan stops at the first slot whose kind is negative, so kinds must be zero
				// or more to be counted, and free slots must stay at the end.
				for(i = 0; i < pool.length && pool[i].kind >= 0; i++) {
					if(pool[i].kind == systemEventKind) {
						duplicateCount++;
					}
				}
				if(duplicateCount >= maxDuplicateEvnts) {
					return;
				}
			}

			if(size >= pool.length) {
				return;
			}

			// Pre-increment numbers the first element 1; the counter only restarts at zero in
			// initPool or when retainKind leaves the pool empty.
			sequence[size] = ++counter;
			pool[size++].setValues(systemEventKind, eventArgA1, eventArgA2, objectPayload, elementPriority);
		}
	}

	/**
	 * Verifies that the pool contains an object of the given kind.
	 * 
	 * @param systemEventKind The kind of system event object that will be stored by this instance.
	 * @return true if the pool contains an object of the given kind.
	 */
	public static boolean contains(int systemEventKind) {
		synchronized(lock) {
			for(int i = 0; i < pool.length; i++) {
				// A negative kind ends the search early, which relies on every used slot lying
				// before every free slot.
				if(pool[i].kind < 0) {
					return false;
				} else if(pool[i].kind == systemEventKind) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Removes all objects except those of the given kind.
	 * 
	 * @param systemEventKind The kind of system event object to keep.
	 */
	public static void retainKind(int systemEventKind) {
		synchronized(lock) {
			int destinationIndex = 0;
			// Rebuilt from the kept elements; swapping them to the front keeps the used slots in
			// one block from index 0.
			size = 0;
			for(int i = 0; i < pool.length; i++) {
				if(pool[i].kind == systemEventKind) {
					swap(destinationIndex++, i);
					size++;
				} else {
					pool[i].reset();
				}
			}
			if(size == 0) {
				spare.reset();
				counter = 0;
			}
		}
	}

	/**
	 * Removes all objects of the given kind from the pool.
	 * 
	 * @param systemEventKind The kind of system event object to remove.
	 */
	public static void removeKind(int systemEventKind) {
		synchronized(lock) {
			for(int i = 0; i < size; i++) {
				if(pool[i].kind == systemEventKind) {
					// Moves the match to the last used slot so removal needs no shifting; order
					// within the pool does not matter because dequeue scans them all.
					swap(i, size - 1);
					// Only the kind is cleared, which is enough to mark the slot free for contains
					// and the duplicate count.
					pool[size - 1].kind = -1;
					size--;
					// re-check the element swapped into this slot
					i--;
				}
			}
		}
	}

	/**
	 * Removes all objects with the given kind and arguments from the pool.
	 * 
	 * @param systemEventKind The kind of system event object to remove.
	 * @param eventArgA1 Arguments of the object.
	 * @param eventArgA2 More arguments of the object.
	 */
	public static void removeMatching(int systemEventKind, int eventArgA1, int eventArgA2) {
		synchronized(lock) {
			for(int i = 0; i < size; i++) {
				if(pool[i].kind == systemEventKind && pool[i].valueA == eventArgA1 && pool[i].valueB == eventArgA2) {
					swap(i, size - 1);
					pool[size - 1].kind = -1;
					size--;
					// re-check the element swapped into this slot
					i--;
				}
			}
		}
	}

	/**
	 * Removes and returns the object stored with the highest priority.
	 * 
	 * @return The event object.
	 */
	public static PriorityPool dequeue() {
		synchronized(lock) {
			int largestIndex = 0;
			// Linear scan for the top element; with size 0 the loop is skipped and size - 1 is -1,
			// so callers must check isEmpty first.
			for(int i = 1; i < size; i++) {
				if(isBefore(largestIndex, i)) {
					largestIndex = i;
				}
			}
			swap(largestIndex, size - 1);

			// Copies into the shared spare, so the returned object is overwritten by the next
			// dequeue and must be read before then.
			spare.setValues(pool[size - 1].kind, pool[size - 1].valueA, pool[size - 1].valueB, pool[size - 1].payload, pool[size - 1].priority);

			pool[size - 1].kind = -1;
			size--;
			return spare;
		}
	}
}
