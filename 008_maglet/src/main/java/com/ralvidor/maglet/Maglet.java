/*
 * Runs a MIDlet's single event loop: key presses, alarms, ticks and repaint requests become
 * prioritized events in EventQueue, and one worker thread drains them. Each event is dispatched by
 * startup stage, first to startupScreen, then to mainScreen, and then to the subclass's
 * handleEvent. After dispatch the loop does built-in work for some types (flushing graphics,
 * disarming alarms, marking the canvas ready). It then waits on tickLock until the next alarm or
 * tick is due or postEvent wakes it. The MIDlet lifecycle calls map onto pauseGame, resumeGame and
 * a direct type-7 handleEvent.
 */
package com.ralvidor.maglet;

import com.ralvidor.pykegame.SplashScreen;
import com.ralvidor.graphics.Surface;
import ui.canvas.FullScreenCanvas;
import ui.scene.IntroScene;
import ui.scene.Scene;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class Maglet extends MIDlet implements Runnable
{

	protected MagletCanvas canvas;
	private Surface		renderer;

	/**
	 * Startup stage: 0 before the first type-4 event, 1 while startupScreen receives events, 2
	 * while mainScreen does, and 7 once the subclass does.
	 */
	private static byte     state;
	private boolean         started;
	private boolean         running;
	/**
	 * Set when the first type-4 event has been processed; until then run dispatches only type-4
	 * events.
	 */
	boolean                 canvasReady = false;
	private boolean         forceEvents;

	private boolean         timerEnabled;
	private boolean         tickActive;

	private long            timerInterval;

	private boolean         flushPending;

	int                     clipX;
	int                     clipY;
	int                     clipWidth;
	int                     clipHeight;

	/**
	 * Alarm i is due at alarmDeadline[i] + alarmPeriod[i] and posts a type-2 event carrying i and
	 * alarmArg[i].
	 */
	private boolean[]       alarmActive  = new boolean[16];
	private boolean[]       alarmRepeat  = new boolean[16];
	private long[]          alarmPeriod  = new long[16];
	private long[]          alarmDeadline = new long[16];
	private int[]           alarmArg     = new int[16];
	private boolean         inputDirty   = false;
	private long            tickPeriod;
	private long            tickDeadline;
	/**
	 * Number of run calls in progress; a nested call posts a flush instead of showing the canvas
	 * again.
	 */
	private int             nesting      = 0;
	private static Maglet   instance;
	private int             frameCount   = 0;
	private Thread          thread;
	public boolean          paused       = false;
	private long            frameStart   = 0;
	private static long     lastTime     = 0;
	private static long     timeOffset   = 0;
	public boolean          throttle     = false;

	// Maximum number of queued events per event type
	private final static int[] eventLimits = new int[38];
	/**
	 * Sum of eventLimits, set in the static block and used as the pool size.
	 */
	public final static int   totalEventCapacity;
	private static final Object        tickLock   = new Object();
	private static final Object        keyLock    = new Object();
	private static final Object        flushLock  = new Object();
	static final Object        pauseLock  = new Object();

	Scene mainScreen;
	Scene startupScreen;


	public Maglet()
	{
		// Must be set before MagletCanvas is built, because its constructor reads getInstance.
		instance = this ;
		state = 0;
		canvas = new MagletCanvas();
		renderer = new Surface(canvas.getGraphics());
		renderer.setColor(0);
		renderer.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
		EventQueue.allocate(totalEventCapacity);
		mainScreen = new SplashScreen();
		startupScreen = new IntroScene();
	}

	public static Maglet getInstance()
	{
		return instance ;
	}

	public abstract boolean handleEvent(int type, int param1, int param2, Object data);

	/**
	 * Entering stage 1 or 2 sends type 4 to that scene. Entering 3 falls through cases 3 to 6,
	 * each adding one, so the stage lands on 7 and the subclass receives type 4.
	 */
	private void advanceStartup()
	{
		state = ((byte)(state + 1));
		switch (state)
		{
			case 1: 
				startupScreen.handleEvent(4, null);
				break;
			case 2: 
				mainScreen.handleEvent(4, null);
				break;
			case 3:
				state = ((byte)(state + 1));
			case 4: 
				state = ((byte)(state + 1));
			case 5: 
				state = ((byte)(state + 1));
			case 6: 
				state = ((byte)(state + 1));
			case 7: 
				handleEvent(4, -1, -1, null);
		}
	}

	/**
	 * A scene that returns false ends its stage: it receives type 7, is dropped, and the next
	 * stage begins. Stages other than 1, 2 and 7 dispatch nothing and return false.
	 */
	public final boolean dispatchEvent(int type, int param1, int param2, Object data)
	{
		boolean handled = false;
		switch (state)
		{
			case 1: 
				if (!(handled = startupScreen.handleEvent(type, data)))
				{
					startupScreen.handleEvent(7, null);
					startupScreen = null;
					advanceStartup();
				}
				break;
			case 2: 
				if (!(handled = mainScreen.handleEvent(type, data)))
				{
					mainScreen.handleEvent(7, null);
					mainScreen = null;
					System.gc();
					Thread.yield();
					advanceStartup();
				}
				break;
			case 7: 
				handled = handleEvent(type, param1, param2, data);
		}
		return handled;
	}

	public final void run()
	{
		if (++nesting > 1) postEvent(1, -1, -1, renderer.graphics, 15);
		if (nesting == 1) showCanvas();
		getGameTime();
		int lastType = 16;
		long lastLoop = getGameTime();
		getGameTime();
		running = true;
		mainLoop:
		while (running)
		{
			if (paused)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e) {}
				continue;
			}
			frameStart = getGameTime();
			while (!EventQueue.isEmpty())
			{
				if (paused) continue mainLoop;
				long now;
				// Yield briefly when the current batch has run for too long
				if ((now = getGameTime()) - frameStart > 20L) {
					try
					{
						Thread.sleep(1L);
					}
					catch (InterruptedException e) {}
					frameStart = now;
					continue;
				}
				EventQueue event = EventQueue.dequeue();
				// The character array is shared, so the next key event overwrites this event's
				// data.
				if ((event.type == 9) || (event.type == 8) || (event.type == 10))
				{
					event.data = getKeyChars(event.param1);
				}
				long eventStart = getGameTime();
				lastType = event.type;
				if ((forceEvents) || ((event.type != 8) && (event.type != 9) && (event.type != 10)))
				{
					if (event.type == 1)
					{
						renderer.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					// Any Throwable from a handler is swallowed, so the built-in handling below
					// still runs.
					try
					{
						// Before the canvas is ready only type 4 gets through, and the first one
						// in stage 0 starts the stages instead of being dispatched; pauseLock
						// keeps dispatch apart from pauseGame and destroyApp.
						if ((event.type == 4) || (canvasReady)) synchronized (pauseLock)
						{
							if ((event.type == 4) && (state == 0)) advanceStartup();
							else dispatchEvent(event.type, event.param1, event.param2, event.data);
						}
					}
					catch (Throwable t) {}
				}

				switch (event.type)
				{
					case 1: 
						((GameCanvas)canvas).flushGraphics(clipX, clipY, clipWidth, clipHeight);
						frameCount += 1;
						synchronized (flushLock)
						{
							flushPending = false;
						}
						break;
					case 2: 
						// A one-shot alarm, or any alarm once inputDirty is set, is switched off,
						// and its queued events with the same index and argument are purged.
						if ((inputDirty) || (!alarmRepeat[event.param1]))
						{
							synchronized (keyLock)
							{
								inputDirty = false;
								alarmActive[event.param1] = false;
							}
							EventQueue.removeMatching(2, event.param1, alarmArg[event.param1]);
						}
						break;
					case 4: 
						requestRepaint();
						canvasReady = true;
						break;
					case 5: 
						// Blocks the loop until something notifies tickLock, as postEvent,
						// requestRepaint and startTick do.
						synchronized (tickLock)
						{
							try
							{
								tickLock.wait();
							}
							catch (InterruptedException e) {}
						}
						break;
					case 7: 
						running = false;
						notifyDestroyed();
						return;
				}

				flushIfNeeded();
				processAlarms();
				if (throttle)
				{
					// Sleeps for the handling time plus 10 ms, capped at 50: an event that took 15
					// ms gives 25, one that took 60 gives 50.
					long delay = getGameTime() - eventStart + 10L;
					try
					{
						Thread.sleep(delay < 50L ? delay : 50L);
					}
					catch (InterruptedException e) {}
				}
			}
			long loopNow = getGameTime();
			long elapsed = loopNow - lastLoop;
			lastLoop = loopNow;
			// If the last event was itself a type 16, the next one waits until timerInterval has
			// passed since the previous pass.
			if (EventQueue.isEmpty() && timerEnabled && (lastType != 16 || elapsed >= timerInterval))
			{
				postEvent(16, -1, -1, null, 1);
			}
			// postEvent takes tickLock to notify after enqueuing, so a post can't slip between
			// this emptiness check and the wait.
			synchronized (tickLock)
			{
				flushIfNeeded();
				long timeout = processAlarms();
				if (EventQueue.isEmpty())
				{
					try
					{
						if (timerEnabled && timerInterval < timeout) timeout = timerInterval;
						// Long.MAX_VALUE from processAlarms means no alarm or tick is active; zero
						// or less means one is already due, and the loop goes round without
						// waiting.
						if (timeout > 0L) tickLock.wait(timeout);
					}
					catch (InterruptedException e) {}
				}
			}
		}
		nesting -= 1;
	}

	/**
	 * Turns a pending repaint into a type-1 event; the type-1 limit of 1 stops repeated calls from
	 * queuing a second flush before run clears flushPending.
	 */
	private void flushIfNeeded()
	{
		int i = 0;
		synchronized (flushLock)
		{
			i = flushPending ? 1 : 0;
		}
		if (i != 0) postEvent(1, -1, -1, renderer.graphics, 15);
	}

	// Posts due alarm and tick events; returns the time until the next one is due
	private long processAlarms()
	{
		long next = 9223372036854775807L;
		for (int i = 0; i < 16; i = (byte)(i + 1)) {
			if (alarmActive[i])
			{
				long remaining = alarmDeadline[i] + alarmPeriod[i] - getGameTime();
				if (remaining <= 0L)
				{
					postEvent(2, i, alarmArg[i], null, 1);
					// Rearming from the overdue amount keeps the phase: with period 100, deadline
					// 1000 and now 1130, remaining is -30, the new deadline is 1100, and the next
					// event is due at 1200.
					if (alarmRepeat[i]) alarmDeadline[i] = (getGameTime() + (remaining % alarmPeriod[i]));
					else alarmDeadline[i] = 9223372036854775807L;
				}
				if (remaining < next)
				{
					next = remaining;
				}
			}
		}

		if (tickActive)
		{
			long remaining = tickDeadline + tickPeriod - getGameTime();
			if (remaining <= 0L)
			{
				postEvent(3, -1, -1, null, 1);
				tickDeadline = (getGameTime() + (remaining % tickPeriod));
			}
			if (remaining < next)
			{
				next = remaining;
			}
		}

		return next;
	}

	/**
	 * Setting the deadline one period back makes the first tick due at once, and the notify wakes
	 * a loop that is waiting on a longer timeout.
	 */
	public final void startTick(long interval)
	{
		if (interval < 0L) throw new IllegalArgumentException("Invalid TICK event interval.");
		if (interval == 0L)
		{
			stopTick();
			return;
		}
		tickPeriod = interval;
		tickDeadline = (getGameTime() - tickPeriod);
		tickActive = true;
		synchronized (tickLock)
		{
			tickLock.notify();
		}
	}

	public final void stopTick()
	{
		tickActive = false;
		// Purges queued ticks so none arrive after the stop.
		EventQueue.removeByType(3);
	}

	/**
	 * type indexes eventLimits, so it must lie in 0..37. An event over its type's limit, or one
	 * that finds the pool full, is dropped without notice.
	 */
	public static void postEvent(int type, int param1, int param2, Object data, int priority)
	{
		EventQueue.enqueue(type, param1, param2, data, priority, eventLimits[type]);
		synchronized (tickLock)
		{
			tickLock.notifyAll();
		}
	}

	/**
	 * Widens the clip to the whole canvas; flushIfNeeded then posts the flush.
	 */
	public final void requestRepaint()
	{
		synchronized (flushLock)
		{
			clipX = 0;
			clipY = 0;
			clipWidth = getCanvasWidth();
			clipHeight = getCanvasHeight();
			flushPending = true;
		}
		synchronized (tickLock)
		{
			tickLock.notify();
		}
	}

	public final int getCanvasWidth()
	{
		return ((FullScreenCanvas)canvas).getScreenWidth();
	}

	public final int getCanvasHeight()
	{
		return ((FullScreenCanvas)canvas).getScreenHeight();
	}

	public final int toGameAction(int keycode)
	{
		return ((FullScreenCanvas)canvas).getGameAction(keycode);
	}

	public static InputStream getResourceStream(String name)
	{
		return getInstance().getClass().getResourceAsStream(name);
	}


	/**
	 * Posts the type-4 event that starts the stages, and creates the worker thread only once.
	 * tickPeriod is set to 83 ms, but ticking stays off until startTick.
	 */
	protected final void startMaglet()
	{
		flushPending = false;
		clipX = 0;
		clipY = 0;
		clipWidth = 1;
		clipHeight = 1;
		forceEvents = true;
		timerEnabled = false;
		timerInterval = 0L;
		tickActive = false;
		tickPeriod = 83L;
		tickDeadline = (getGameTime() - tickPeriod);
		postEvent(4, -1, -1, null, 15);
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
		started = true;
	}

	protected final void startApp() {
		if (!started) startMaglet();
		else resumeGame();
	}

	private void showCanvas() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
		pauseGame();
	}

	/**
	 * Once the canvas is ready, only stages 2 and 7 notify a handler and set paused. Unless the
	 * game was already paused, every queued event except type 7 is then discarded.
	 */
	public final void pauseGame()
	{
		if (!canvasReady) {
			paused = true;
			return;
		}
		synchronized (pauseLock)
		{
			if (paused) return;
			switch (state)
			{
				case 2: 
					mainScreen.handleEvent(5, null);
					paused = true;
					break;
				case 7: 
					handleEvent(5, 15, -1, null);
					paused = true;
					break;
			}
		}
		EventQueue.removeAllOfType(7);
	}


	/**
	 * Before the canvas is ready this only clears the flag, starting the loop if it never started;
	 * after that, a type-6 event tells the current handler.
	 */
	public final void resumeGame()
	{
		if (!paused) return;
		if (!canvasReady)
		{
			paused = false;
			if (!started) startMaglet();
		}
		else
		{
			paused = false;
			postEvent(6, 15, -1, null, 15);
		}
	}

	/**
	 * Calls the subclass directly with type 7 whatever the stage, without going through the queue.
	 */
	protected final void destroyApp(boolean unconditional)
	{
		if (!canvasReady) return;
		synchronized (pauseLock)
		{
			handleEvent(7, -1, -1, null);
		}
	}


	/**
	 * run, processAlarms and startTick all read the time here, so deadlines and waits share one
	 * time base.
	 */
	public static long getGameTime()
	{
		long l = System.currentTimeMillis();
		if ((lastTime != 0L) && (l - lastTime > 0L)) {
			timeOffset += 0L;
		}
		lastTime = l;
		return l - timeOffset;
	}

	public static boolean isRegistered()
	{
		return true;
	}

	public static boolean isLicensed()
	{
		return false;
	}

	/**
	 * Shared by every getKeyChars call; code 49 fills 7 of its 10 slots.
	 */
	private static char[] keyChars = new char[10];

	// Returns the characters printed on a keypad key, terminated by '\0'
	private static char[] getKeyChars(int keyCode) {
		int i = 0;
		if ((keyCode >= 65) && (keyCode <= 90)) {
			keyCode += 32;
		}
		switch (keyCode) {
			case 35: 
				keyChars[(i++)] = '#';
				keyChars[(i++)] = ' ';
				break;
			case 42: 
				keyChars[(i++)] = '*';
				break;
			case 49: 
				keyChars[(i++)] = '.';
				keyChars[(i++)] = ',';
				keyChars[(i++)] = '@';
				keyChars[(i++)] = '_';
				keyChars[(i++)] = '-';
				break;
			case 50: 
				keyChars[(i++)] = 'a';
				keyChars[(i++)] = 'b';
				keyChars[(i++)] = 'c';
				break;
			case 51: 
				keyChars[(i++)] = 'd';
				keyChars[(i++)] = 'e';
				keyChars[(i++)] = 'f';
				break;
			case 52: 
				keyChars[(i++)] = 'g';
				keyChars[(i++)] = 'h';
				keyChars[(i++)] = 'i';
				break;
			case 53: 
				keyChars[(i++)] = 'j';
				keyChars[(i++)] = 'k';
				keyChars[(i++)] = 'l';
				break;
			case 54: 
				keyChars[(i++)] = 'm';
				keyChars[(i++)] = 'n';
				keyChars[(i++)] = 'o';
				break;
			case 55: 
				keyChars[(i++)] = 'p';
				keyChars[(i++)] = 'q';
				keyChars[(i++)] = 'r';
				keyChars[(i++)] = 's';
				break;
			case 56: 
				keyChars[(i++)] = 't';
				keyChars[(i++)] = 'u';
				keyChars[(i++)] = 'v';
				break;
			case 57: 
				keyChars[(i++)] = 'w';
				keyChars[(i++)] = 'x';
				keyChars[(i++)] = 'y';
				keyChars[(i++)] = 'z';
				break;
		}

		// Digit codes also get their own digit, so 50 gives a, b, c, 2 and the terminator; any
		// other code outside the cases gives only the terminator.
		if (keyCode >= 48) {
			if (keyCode <= 57) {
				keyChars[(i++)] = (char) keyCode;
			}
		}
		keyChars[(i++)] = '\000';
		return keyChars;
	}

	static
	{
		// Every type starts at 2 and the lines below override most of them.
		for (int i = 0; i < eventLimits.length; i++) eventLimits[i] = 2;
		eventLimits[1] = 1;
		eventLimits[2] = 2;
		eventLimits[3] = 2;
		eventLimits[4] = 1;
		eventLimits[5] = 1;
		eventLimits[6] = 1;
		eventLimits[7] = 1;
		eventLimits[8] = 8;
		eventLimits[9] = 8;
		eventLimits[10] = 8;
		eventLimits[11] = 8;
		eventLimits[12] = 8;
		eventLimits[13] = 8;
		eventLimits[15] = 4;
		eventLimits[16] = 1;
		eventLimits[17] = 1;
		eventLimits[18] = 1;
		eventLimits[19] = 8;
		eventLimits[28] = 8;
		eventLimits[21] = 8;
		eventLimits[22] = 8;
		eventLimits[23] = 8;
		eventLimits[25] = 8;
		eventLimits[26] = 8;
		eventLimits[27] = 8;

		state = 0;
		int j = 0;
		// These values sum to 154, so events posted only through postEvent are limited per type
		// before the pool can overflow.
		for (int k = 0; k < eventLimits.length; k++) j += eventLimits[k];
		totalEventCapacity = j;
	}

}
