/*
 * Runs a MIDlet's game engine: one background thread drains a shared EventQueue, hands each event
 * to the screen of the current stage, then does per-type housekeeping such as flushing the canvas,
 * retiring one-shot timers or blocking until woken. Stages move from gameScreen to titleScreen to
 * the SoundPromptView and finally to the subclass's handleEvent, and each screen is dropped once
 * it reports it is done. Other threads feed the loop through postEvent and requestRedraw, which
 * notify wakeLock, while processTimers turns timers and a periodic tick into queued events. MIDlet
 * lifecycle callbacks map onto pauseGame, resumeGame and destroyApp, which call handlers under
 * eventLock just as the loop does. Settings from a comma-separated resource file are read once at
 * construction into static fields.
 */
package com.ralvidor.engine;

import com.ralvidor.sound.SoundPromptView;
import com.ralvidor.game.GameCanvas;
import com.ralvidor.graphics.EventHandler;
import com.ralvidor.graphics.IntroScreen;
import com.ralvidor.graphics.Surface;
import com.ralvidor.pykegame.LogoScreen;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseGameMidlet extends MIDlet
		implements Runnable
{
	private long now = 0;
	/**
	 * Refreshed by every event other than paint, timer and tick, and by held keys; the idle check
	 * compares it with idleTimeout.
	 */
	private long lastActivity = 0;
	private boolean suspended = false;
	private long idleTimeout = 0;

/**
 * Queue slot size of each event type.
 */
	private static final int eventSizes[] = new int[38];
	
/**
 * State machine stages.
 */
	private SoundPromptView engineScreen;
	private EventHandler titleScreen;
	private EventHandler gameScreen;
	/**
	 * Current stage, 0 before the first start event; advanceStage jumps over 3, 4, 6 and 7, so
	 * events are only dispatched in stages 1, 2, 5 and 8.
	 */
	private static byte stage = 0;
	
/**
 * Cached sum size of the event types.
 */
	private static final int totalEventSize;
	
/**
 * Status text.
 */
	public static String statusText = null;
	
/**
 * Various locks to prevent race conditions when accessing
 * the global timer, flags, and reading the event queue.
 */
	private static final Object wakeLock = new Object();
	/**
	 * Guards the timer flags and keyPending between the run loop and other threads.
	 */
	private static final Object stateLock = new Object();
	/**
	 * Guards dirty and the area fields written by requestRedraw and read by redrawIfDirty and the
	 * paint handling.
	 */
	private static final Object flagLock = new Object();
	/**
	 * Held around each handler call from the run loop, pauseGame and destroyApp, so those calls
	 * never overlap.
	 */
	static final Object eventLock = new Object();
	
/**
 * The GameCanvas.
 */
	private GameCanvas view;

/**
 * The painting surface.
 */
	private Surface painter;

	private boolean started;
	private boolean running;
	/**
	 * Set once the first start event has been handled; until then only start events are
	 * dispatched, and pauseGame and resumeGame only toggle paused.
	 */
	private boolean ready = false;
	/**
	 * When false, key events of types 8, 9 and 10 skip dispatch but still get housekeeping;
	 * startEngine sets it to true.
	 */
	private boolean processAll;
	private boolean finished;
	
/**
 *  Tick system.
 */
	private boolean tickEnabled;
	private long lastTick;
	
/**
 * The view's redraw flag.
 */
	private boolean dirty;

	private int clipX;
	private int clipY;
	private int screenWidth;
	private int screenHeight;

/**
 * Private timer system variables.
 */
	private boolean timerActive[] = new boolean[16];
	/**
	 * Together with timerActive these form 16 slots indexed by the timer id carried in arg1 of a
	 * timer event; a slot fires once elapsed time reaches timerNext plus timerPeriod.
	 */
	private boolean timerRepeat[] = new boolean[16];
	private long timerPeriod[] = new long[16];
	private long timerNext[] = new long[16];
	private int timerParam[] = new int[16];

	private boolean keyPending = false;

/**
 * Tick interval and the time of the next tick.
 */
	private long tickInterval;
	/**
	 * Ticks follow the timer scheme: one is due once elapsed time reaches nextTick plus
	 * tickInterval.
	 */
	private long nextTick;
	/**
	 * Counts nested entries into run; only the outermost entry sets the canvas as current, and a
	 * nested one queues a repaint first.
	 */
	private int runDepth = 0;

	/**
	 * Set by the constructor; getInstance and openResource depend on it.
	 */
	private static BaseGameMidlet instance;

	private int flushCount = 0;
	
/**
 * The main thread.
 */
	private Thread thread;
	/**
	 * While true the run loop sleeps in 100 ms steps instead of draining events.
	 */
	private boolean paused = false;

/**
 * MoreGames support.
 */
	private boolean menuLocked = false;
	private boolean exitLocked = false;
	private boolean demo = false;
	
/**
 * Accessor methods for the MoreGames support.
 */
	public final boolean isDemo()
	{
		return demo;
	}
	
	/**
	 * True unless both the menu and the exit entries are locked.
	 */
	public final boolean isNotLocked()
	{
		return !(menuLocked && exitLocked);
	}
	
	public final boolean isMenuAvailable()
	{
		return !menuLocked;
	}
	
	public final boolean isExitAvailable()
	{
		return !exitLocked;
	}

	public final String getMoreGamesLabel()
	{
		String retVal;

		// Looks up the de-DE label and falls back to the German default when it is absent or
		// empty.
		retVal = getAppProperty("C2M-Label-" + "de" + "-" + "DE");

		if (retVal == null)
		{
			retVal = "Mehr Spiele";
		}
		else if (retVal.equals(""))
		{
			retVal = "Mehr Spiele";
		}

		return retVal;
	}

	public final String getMoreGamesUrl()
	{
		String retVal;

		// Returns null when the property is absent; the constructor then locks both entries.
		retVal = getAppProperty("C2M-URL-" + "de" + "-" + "DE");

		return retVal;
	}

/**
 * Configuration reader.
 */
	private static int cachedLineNumber = -1;
	/**
	 * The last line looked up and its key, so repeated field reads from one line skip the
	 * Hashtable; -1 means nothing is cached.
	 */
	private static String cachedLine;
	/**
	 * Maps each line's integer key to the full raw line; loadConfig sets it back to null when
	 * done, after which every lookup reports missing.
	 */
	private static Hashtable conffile = null;
	/**
	 * Checks field 0, the key itself, whatever confparam is; since loadConfig stores only lines
	 * with a non-empty key, this is true for every stored line.
	 */
	private final static boolean hasConfig(int confline, int confparam)
	{
		if (conffile == null) return false;
		String str = getConfigString(confline, 0);
		if (str != null)
		{
			if (str.equals("")) return false;
			return true;
		}
		return false;
	}
	
	private final static int getConfigInt(int confline, int confparam)
	{
		// -999 marks a missing line, a missing field or an empty field; a non-numeric field throws
		// NumberFormatException from Integer.valueOf.
		if (conffile == null) return -999;
		String str = getConfigString(confline, confparam);
		if (str != null)
		{
			if (str.equals("")) return -999;
			return Integer.valueOf(str).intValue();
		}
		return -999;
	}

	/**
	 * Returns field confparam of the line keyed confline, trimmed, counting from 0 at the key. For
	 * the line "41, 3, 5", field 1 gives "3", field 2 gives "5" and field 3 returns null.
	 */
	private final static String getConfigString(int confline, int confparam)
	{
		if (conffile == null) return null;
		int last_co, n, tmp;
		if (cachedLineNumber != confline)
		{
			cachedLine = (String)conffile.get(new Integer(confline));
			if (cachedLine == null) { cachedLineNumber = -1; return null; }
			cachedLineNumber = confline;
		}
		// Skips confparam commas, so last_co ends on the comma opening the wanted field, or stays
		// -1 for field 0.
		last_co = -1;
		for (n=0; n<confparam; n++)
		{
			last_co = cachedLine.indexOf(',',last_co+1);
			if (last_co == -1) return null;
		}
		// The field ends at the next comma or at the end of the line.
		tmp = cachedLine.indexOf(',',last_co+1);
		if (tmp == -1) return cachedLine.substring(last_co+1).trim();
		return cachedLine.substring(last_co+1,tmp).trim();
	}

	private final static boolean loadConfig()
	{
		// Loaded through String's class with an absolute path, so it resolves from the root of the
		// application's resources.
		String stream = "/boxal.inf";
		try
		{
			InputStream fstream;
			Class cl = stream.getClass();
			fstream = cl.getResourceAsStream(stream);
			if (fstream == null) { System.out.println("no stream"); return false; }
			try
			{
				StringBuffer linebuf = new StringBuffer();
				int tmp;
				String str;
				conffile = new Hashtable();
				// Only '\n' ends a line, so a last line without a trailing newline is never
				// stored; a '\r' left before it is removed by trim when fields are read.
				while ((tmp=fstream.read()) != -1)
				{
					char theinput = (char)tmp;
					if (theinput == '\n')
					{
						Integer key;
						str = linebuf.toString();
						int i = str.indexOf(',');
						// A line with no comma is taken as key only. A blank line is skipped.
						if (i == -1) { i = str.length(); }
						String keytext = str.substring(0,i).trim();
						if (keytext.length() > 0)
						{
							// A key that is not an integer throws, and the inner catch ends the
							// load with false.
							key = new Integer(Integer.parseInt(keytext));
							conffile.put(key, str);
						}
						linebuf.delete(0,linebuf.length()); // Delete buffer
					}
					else
					{
						linebuf.append(theinput);
					}
				}
				fstream.close();
			// Init Spielparameter mit Config-Werten
				hasConfig(1,0);
				hasConfig(2,0);
				getConfigInt(2,1);
				hasConfig(3,0);
			// [11] Config:	Pause Device
				idleEnabled = hasConfig(11,0);
				// Read whether or not the line exists; idleMillis is used only when idleEnabled is
				// true, so a -999 from a missing line never reaches idleTimeout.
				idleMillis = getConfigInt(11,1);
				hasConfig(12,0);
				hasConfig(13,0);
				flag21 = hasConfig(21,0);
				value21a = getConfigInt(21,1);
				value21b = getConfigInt(21,2);
				hasConfig(22,0);
				hasConfig(23,0);
				getConfigInt(23,1);
				flag41 = hasConfig(41,0);
				value41a = getConfigInt(41,1);
				value41b = getConfigInt(41,2);
				getConfigInt(41,3);
				getConfigInt(41,4);
				getConfigInt(41,5);
				getConfigInt(41,6);
				getConfigInt(41,7);
				hasConfig(42,0);
				hasConfig(43,0);
				hasConfig(60,0);
				hasConfig(61,0);
				getConfigInt(61,1);
				hasConfig(63,0);
				getConfigInt(63,1);
				hasConfig(65,0);
				getConfigInt(65,1);
				getConfigInt(65,2);
				hasConfig(68,0);
				getConfigInt(68,1);
				getConfigInt(68,2);
				getConfigInt(68,3);
				getConfigInt(68,4);
				hasConfig(73,0);
				hasConfig(74,0);
				getConfigInt(74,1);
				hasConfig(76,0);
				hasConfig(77,0);
				hasConfig(78,0);
				hasConfig(79,0);
				hasConfig(80,0);
				hasConfig(81,0);
				hasConfig(82,0);
				hasConfig(83,0);
				getConfigInt(101,1);
				hasConfig(102,0);
				hasConfig(103,0);
				getConfigInt(103,1);
			// [131] Display: Display vertikal
				flag131 = hasConfig(131,0);
				modeLeft = getConfigInt(131,1) == 1;
				modeRight = getConfigInt(131,1) == 2;
				getConfigInt(131,1);
				getConfigString(200,1);
				flag211 = hasConfig(211,0);
				flag256 = hasConfig(256,0);
				flag257 = hasConfig(257,0);
			// Dropping the table makes all later lookups report missing; the values needed at run
			// time already sit in the static fields.
			conffile = null;
			return true;
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
				return false;
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
			return false;
		}
	}

	public BaseGameMidlet()
	{
	// MoreGames
	// Check if demo version
	try
	{
		// A missing C2M-Demo property makes getAppProperty return null, and the resulting
		// exception marks a demo; otherwise it is a demo whenever the property differs from the
		// expected key.
		demo = !getAppProperty("C2M-Demo").equals(
		"YOUR_C2M_DEMO_KEY");
	}
	catch (Exception e)
	{
		demo = true;
	}
	// Check if features are locked
	try
	{
		String temp = getAppProperty("C2M-BuySetup");
		// Each feature stays unlocked only if C2M-BuySetup names it; a missing property or a
		// missing de-DE URL locks both.
		if (temp.indexOf("menu") == -1) menuLocked = true;
		if (temp.indexOf("exit") == -1) exitLocked = true;
		temp = getAppProperty("C2M-URL-" + "de" + "-" + "DE");
		if (temp == null) { menuLocked = true; exitLocked = true; }
	}
	catch (Exception e)
	{
		menuLocked = true;
		exitLocked = true;
	}
		instance = this;
		stage = 0;
		view = new GameCanvas();
		// Clears the whole screen to black before any stage runs.
		painter = new Surface(view.getGraphics());
		painter.setColor(0x00000000);
		painter.fillRect(
			0, 0, view.getScreenWidth(), view.getScreenHeight());
		// The pool is sized to the sum of all slot sizes computed in the static initializer.
		EventQueue.initPool(totalEventSize);
		engineScreen = new SoundPromptView(this);
		titleScreen = new IntroScreen();
		gameScreen = new LogoScreen();
		// Config must be loaded before idleEnabled is read below.
		loadConfig();
		if (idleEnabled)
		{
			idleTimeout = idleMillis;
			lastActivity = System.currentTimeMillis();
		}
	}
	
	public static BaseGameMidlet getInstance()
	{
		return instance;
	}
	
	/**
	 * Receives events once stage 8 is reached, plus event 5 from pauseGame and event 7 from
	 * destroyApp; returning false for a queued event of type 5 makes the loop block on wakeLock.
	 */
	public abstract boolean handleEvent(
		int type, int arg1, int arg2, Object data);

	// Moves on to the next stage and sends it the start event (4)
	private void advanceStage()
	{
		// Cases fall through, so the stage never rests on 3, 4, 6 or 7: from 0 or 1 the start
		// event goes to gameScreen or titleScreen, from 2 the stage climbs to 5 and the
		// SoundPromptView gets it, from 5 it climbs to 8 and the subclass gets it, and from 8
		// nothing happens.
		switch (++stage)
		{
			case 1:
				gameScreen.handleEvent(4, null);
				return;
			case 2:
				titleScreen.handleEvent(4, null);
				return;
			case 3:
				stage++;
			case 4:
				stage++;
				break;
			case 5:
				break;
			case 6:
				stage++;
			case 7:
				stage++;
			case 8:
				handleEvent(4, -1, -1, null);
			default:
				return;
		}
		// Reached only through break, which leaves the stage at 5.
		engineScreen.handleMessage(4, -1, -1, null);
	}
	
	public void run()
	{
		++runDepth;
		if (runDepth > 1) {
			postEvent(1, -1, -1, painter, 15);
		}
		if (runDepth == 1) {
			lastActivity = System.currentTimeMillis();
			Display.getDisplay(this).setCurrent(view);
		}
		long time;
		getElapsedTime();
		getElapsedTime();
		getElapsedTime();
		running = true;
		boolean eventProcessed = false;
		mainLoop:
		while (running) {
			// Set by pauseGame or before start; the queue is left untouched until resumed.
			if (paused)
			{
				try { Thread.sleep(100); } catch (InterruptedException ie) { }
				continue;
			}
			while (!EventQueue.isEmpty()) {
				// A pause arriving mid-drain leaves the remaining events queued until resume.
				if (paused) continue mainLoop;
				final EventQueue nextEvent = EventQueue.poll();
				// Attach the characters of the pressed key to key events
				if (nextEvent.type == 9 ||
					nextEvent.type == 8 ||
					nextEvent.type == 10)
				{
					// Key events carry the key code in arg1; data is replaced by a 0-terminated
					// char array of the letters on that keypad key followed by its digit. For '2'
					// this gives a, b, c, '2', then 0 at index 4; uppercase letters are lowered
					// but match no case, leaving only the terminator.
					int tmp = nextEvent.arg1;
					int pos = 0;
					if (tmp >= 'A' && tmp <= 'Z') tmp += 32;
					switch (tmp)
					{
						case '1':
							keyChars[pos++] = '.';
							keyChars[pos++] = ',';
							keyChars[pos++] = '@';
							keyChars[pos++] = '_';
							keyChars[pos++] = '-';
							break;
						case '2':
							keyChars[pos++] = 'a';
							keyChars[pos++] = 'b';
							keyChars[pos++] = 'c';
							break;
						case '3':
							keyChars[pos++] = 'd';
							keyChars[pos++] = 'e';
							keyChars[pos++] = 'f';
							break;
						case '4':
							keyChars[pos++] = 'g';
							keyChars[pos++] = 'h';
							keyChars[pos++] = 'i';
							break;
						case '5':
							keyChars[pos++] = 'j';
							keyChars[pos++] = 'k';
							keyChars[pos++] = 'l';
							break;
						case '6':
							keyChars[pos++] = 'm';
							keyChars[pos++] = 'n';
							keyChars[pos++] = 'o';
							break;
						case '7':
							keyChars[pos++] = 'p';
							keyChars[pos++] = 'q';
							keyChars[pos++] = 'r';
							keyChars[pos++] = 's';
							break;
						case '8':
							keyChars[pos++] = 't';
							keyChars[pos++] = 'u';
							keyChars[pos++] = 'v';
							break;
						case '9':
							keyChars[pos++] = 'w';
							keyChars[pos++] = 'x';
							keyChars[pos++] = 'y';
							keyChars[pos++] = 'z';
							break;
						case '*':
							keyChars[pos++] = '*';
							break;
						case '#':
							keyChars[pos++] = '#';
							keyChars[pos++] = ' ';
							break;
						default:
							break;
					}
					switch (tmp)
					{
						case '0':
							keyChars[pos++] = '0';
							break;
						case '1':
							keyChars[pos++] = '1';
							break;
						case '2':
							keyChars[pos++] = '2';
							break;
						case '3':
							keyChars[pos++] = '3';
							break;
						case '4':
							keyChars[pos++] = '4';
							break;
						case '5':
							keyChars[pos++] = '5';
							break;
						case '6':
							keyChars[pos++] = '6';
							break;
						case '7':
							keyChars[pos++] = '7';
							break;
						case '8':
							keyChars[pos++] = '8';
							break;
						case '9':
							keyChars[pos++] = '9';
							break;
						default:
							break;
					}
					keyChars[pos] = 0;
					// Every key event shares the one static keyChars array, so a handler must copy
					// it before the next key event is unpacked.
					nextEvent.data = keyChars;
				}
				if (nextEvent.type != 3 &&
					nextEvent.type != 2 &&
					nextEvent.type != 1)
						lastActivity = System.currentTimeMillis();
                // Key events reach a handler only while processAll is set.
                if (processAll || (nextEvent.type != 8 && nextEvent.type != 9 && nextEvent.type != 10))
				{
					if(nextEvent.type == 1)
					{
						// A paint event starts from a full-screen clip, using the size stored by
						// the last requestRedraw.
						painter.setClip(0, 0, screenWidth, screenHeight);
					}
					try
					{
						// Before ready only the start event is dispatched; other events still get
						// housekeeping below.
						if (nextEvent.type == 4 || ready)
						{
							synchronized (eventLock)
							{
								// The first start event only moves stage 0 to 1 and starts
								// gameScreen; it is not passed on to any handler.
								if ((nextEvent.type == 4) && (stage == 0))
								{
									advanceStage();
									eventProcessed = true;
								}
								else
								{
									boolean doContinue = false;
									switch (stage)
									{
										case 1:
											doContinue = gameScreen.handleEvent(nextEvent.type, nextEvent.data);
											// A screen that returns false gets event 7 as its last
											// event and is released before the next stage starts.
											if (!doContinue)
											{
												gameScreen.handleEvent(7, null);
												gameScreen = null;
												advanceStage();
											}
											break;
										case 2:
											doContinue = titleScreen.handleEvent(nextEvent.type, nextEvent.data);
											if (!doContinue)
											{
												titleScreen.handleEvent(7, null);
												titleScreen = null;
												// The collection and yield run before the next stage
												// starts, letting the released screen be reclaimed
												// first.
												System.gc();
	    										Thread.yield();
												advanceStage();
											}
											break;
										case 5:
											doContinue = engineScreen.handleMessage(nextEvent.type, nextEvent.arg1, nextEvent.arg2, nextEvent.data);
											// The sound prompt ends once a choice has been made,
											// not when handleMessage returns false.
											if (SoundPromptView.getChoice() != 0)
											{
												engineScreen.handleMessage(7, -1, -1, null);
												engineScreen = null;
												System.gc();
												Thread.yield();
												advanceStage();
											}
											break;
										case 8:
											doContinue = handleEvent(
												nextEvent.type,
												nextEvent.arg1,
												nextEvent.arg2,
												nextEvent.data);
											break;
										default:
											break;
									}
									// Kept for the wait event below: a false result there blocks
									// the loop on wakeLock.
									eventProcessed = doContinue;
								}
							}
						}
					}
					catch (Throwable exc)
					{
						// Any throwable from a handler shows an alert, destroys the MIDlet and
						// leaves run.
						System.out.println(
							"Exception in " +
							"processEvent: " +
							exc.getMessage());
						exc.printStackTrace();
						Display.getDisplay(this).setCurrent(
							new Alert("Fatal Exception",
								exc.getMessage(), null, null));
						notifyDestroyed();
						return;
					}
				}
				switch (nextEvent.type) {
					case 1: // paint
						// Flushes the stored area and clears dirty so redrawIfDirty stops posting
						// paint events.
						view.flushGraphics(
						    0,
						    0,
						    screenWidth,
						    screenHeight);
						++flushCount;
						synchronized(flagLock) { dirty = false; }
						break;
					case 2: // timer
						// A one-shot timer is deactivated, and further queued events for the same
						// slot and parameter are dropped.
						if (!timerRepeat[nextEvent.arg1]) {
							synchronized(stateLock) {
								keyPending = false;
								timerActive[nextEvent.arg1] = false;
							}
							EventQueue.removeMatching(
								2,
								nextEvent.arg1,
								timerParam[nextEvent.arg1]);
						}
						break;
					case 4: // start
						// Handling the start event sets ready, enabling dispatch of all later
						// events, and asks for a first full redraw.
						requestRedraw();
						lastActivity = System.currentTimeMillis();
						ready = true;
						break;
				    case 5: // wait
						// Blocks until a postEvent, requestRedraw or setTickInterval notifies
						// wakeLock.
						if (!eventProcessed) {
							synchronized (wakeLock) {
								try {
									wakeLock.wait();
								}
								catch (InterruptedException ie) { }
							}
						}
						break;
					case 7: // stop
						// Stop ends the loop and the MIDlet at once, leaving any remaining events
						// unhandled.
						running = false;
						notifyDestroyed();
						return;
					default:
						break;
				}
				// After each event a pending redraw is queued and due timers become events, so
				// timers keep firing during a long drain.
				redrawIfDirty();
				processTimers();
			}
			getElapsedTime();
			EventQueue.isEmpty();
			// Checking the queue and waiting under wakeLock means a postEvent landing in between
			// cannot have its notifyAll missed, since it needs the same lock.
			synchronized (wakeLock) {
				redrawIfDirty();
				time = processTimers();
				if (EventQueue.isEmpty()) {
					try {
						// time is the nearest span from processTimers; 0 or less skips the wait,
						// and Long.MAX_VALUE, returned when no timer or tick is active, waits
						// until notified.
						if (time > 0) wakeLock.wait(time);
					}
					catch (InterruptedException ie) { }
				}
			}
		}
		--runDepth;
	} // run()

	/**
	 * Queues a paint event whenever requestRedraw has marked the screen and the paint has not yet
	 * been handled.
	 */
	private void redrawIfDirty() {
		boolean shouldRepaint;
		synchronized(flagLock) { shouldRepaint = dirty; }
		if (shouldRepaint) {
		    postEvent(1, -1, -1,
		            painter, 15);
		}
	}

	/**
	 * Posts a timer event for each due slot and a tick event when due, and returns the smallest
	 * remaining span in milliseconds, which is zero or negative when something is already due.
	 */
	private long processTimers() {
		long time = Long.MAX_VALUE;
	    for (int i = 0; i < 16; i++) {
	        if (timerActive[i]) {
	            long span = timerNext[i] + timerPeriod[i] - getElapsedTime();
	            if (span <= 0) {
	                postEvent(2, i, timerParam[i], null, 1);
	                if (timerRepeat[i]) {
	                    // Rescheduling keeps the phase: with period 100 and span -30, timerNext
	                    // becomes now - 30, since Java's % keeps the sign, so the slot next fires
	                    // 70 ms from now rather than drifting late.
	                    timerNext[i] = getElapsedTime() + span %
	                            timerPeriod[i];
	                } else timerNext[i] = Long.MAX_VALUE;
	            }
	            if (span < time) time = span;
	        }
	    }
	    if (tickEnabled) {
			long span = nextTick + tickInterval - getElapsedTime();
			if (span <= 0)
			{
				// Idle timeout: pause and resume when no key is held for too long
				int keys = 1;
				// keys stays 1 without a canvas, which counts as a held key and skips the idle
				// check.
				if (view != null) keys = view.getKeyStates();
				// No key held and idle past idleTimeout: a pause followed by a resume notifies the
				// current stage, and lastActivity restarts the count. With idleTimeout 0 or any
				// key held, activity is refreshed instead.
				if (idleTimeout != 0 && keys == 0)
				{
					now = System.currentTimeMillis();
					if ((now - lastActivity) > idleTimeout)
					{
				    	lastActivity = System.currentTimeMillis();
						pauseGame();
						resumeGame();
					}
				}
				else
				{
					lastActivity = System.currentTimeMillis();
				}
			    postEvent(3, -1, -1, null, 1);
		    	// Same phase-keeping reschedule as the timers.
		    	nextTick = getElapsedTime() + span % tickInterval;
			}
	    	if (span < time) time = span;
	    }
	    return time;
	}

	public final void setTickInterval( long interval ) {
		// Negative intervals are rejected; 0 turns ticks off and clears queued tick events through
		// EventQueue.removeType3.
		if (interval < 0)
			throw new IllegalArgumentException(
				"Invalid TICK event interval."
			);
		if (interval == 0)
		{
			tickEnabled = false;
			EventQueue.removeType3(3);
			return;
		}
		tickInterval = interval;
		// Backdating by one interval makes the first tick due at once.
		nextTick = getElapsedTime() - tickInterval;
		tickEnabled = true;
		// Wakes a waiting loop so it recomputes its wait from the new schedule.
		synchronized (wakeLock) { wakeLock.notify(); }
	}

	public static void postEvent(
		int type, int arg1, int arg2, Object data, int priorities) {
		// type must be below 38, the length of eventSizes, or the lookup throws.
		EventQueue.add(type, arg1, arg2, data, priorities,
			eventSizes[type]);
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}

	public final void requestRedraw() {
	    // Marks the whole screen, re-reading the canvas size each time, for redrawIfDirty to turn
	    // into a paint event.
	    synchronized(flagLock) {
	        clipX = 0;
	        clipY = 0;
	        screenWidth = view.getScreenWidth();
			screenHeight = view.getScreenHeight();
			dirty = true;
		}
		synchronized (wakeLock) {
		    wakeLock.notify();
		}
	}

	public final Surface getPainter() {
		return painter;
	}

	public final int getWidth() {
		return view.getScreenWidth();
	}

	public final int getHeight() {
		return view.getScreenHeight();
	}

	public final int getViewWidth() {
		return view.getActualWidth();
	}

	public final int getViewHeight() {
		return view.getActualHeight();
	}

	public final int mapKeyToAction(int key) {
		return view.getGameAction(key);
	}

	/**
	 * Uses the instance set by the constructor; called before that, it throws
	 * NullPointerException.
	 */
	public static InputStream openResource(String name) {
		return instance.getClass().getResourceAsStream(name);
	}

	public final String getProperty(String key) {
		// Case variants of Version and Name map to the standard MIDlet attribute names; any other
		// key goes to getAppProperty unchanged.
		if ("Version".equals(key) || "VERSION".equals(key) || "version".equals(key))
			key = "MIDlet-Version";
		else if ("Name".equals(key) || "NAME".equals(key) || "name".equals(key))
			key = "MIDlet-Name";
		return getAppProperty(key);
	}

	/**
	 * Resets drawing state, posts the start event and creates the loop thread once; ticks stay off
	 * until setTickInterval is called, with 83 ms kept as the interval.
	 */
	private void startEngine() {
		dirty = false;
	    clipX = 0;
	    clipY = 0;
	    screenWidth = 1;
	    screenHeight = 1;
	    processAll = true;
		finished = false;
	    lastTick = 0;
		tickEnabled = false;
		tickInterval = 83;
		nextTick = getElapsedTime() - tickInterval;
	    postEvent(4, -1, -1, null, 15);
	    if (thread == null) { thread = new Thread(this); thread.start(); }
	    started = true;
	}

	/**
	 * The first call starts the engine; later calls, after pauseApp, resume the game.
	 */
	protected final void startApp() {
		if (!started)
		{
			startEngine();
			return;
		}
		resumeGame();
	}

	protected final void pauseApp() {
		pauseGame();
	}

    public final boolean handleResize(Surface gr) {
        if (flag131)
        {
			boolean resize = false;
			if (modeLeft)
			{
				if (instance.view.getActualHeight() < instance.view.getActualWidth())
					resize = true;
			}
			else
				if (modeRight)
				{
					if (instance.view.getActualHeight() > instance.view.getActualWidth())
						resize = true;
				}
			if (resize)
			{
				// A fresh Surface is taken from the canvas graphics, so later getPainter calls
				// return the new one.
				painter = new Surface(view.getGraphics());
				Surface gr2 = painter;
				gr2.setClip(0, 0, view.getActualWidth(), view.getActualHeight());
				gr2.setColor(0x00000000);
				gr2.fillRect(0, 0, view.getActualWidth(), view.getActualHeight());
				gr2.setColor(0x00ffffff);
				gr2.drawText("Bitte richte", 4,
							    (view.getActualHeight() >> 1) - 9,
								20);
				gr2.drawText("Display neu aus", 4,
								(view.getActualHeight() >> 1) + 9,
								20);
				return true;
			}
			else
				return false;
		}
		else
			return false;
    }

	public final void pauseGame() {
		// Before ready only paused is set; resumeGame then starts the engine if it has never run.
		if (!ready) {
			paused = true;
			return;
		}
		synchronized (eventLock) {
			// Checked under eventLock so two concurrent pauses notify the stage only once.
			if (paused) return;
			try
			{
			    // Only stages 2, 5 and 8 are told of the pause and set paused; in other stages the
			    // loop keeps running.
			    switch (stage) {
				    case 2:
					    titleScreen.handleEvent(5, null);
					    paused = true;
					    break;
				    case 5:
					    engineScreen.handleMessage(5, 15, -1, null);
					    paused = true;
					    break;
				    case 8:
					    handleEvent(5, 15, -1, null);
					    paused = true;
					    break;
				    default:
					    break;
			    }
			}
			catch (Throwable exc)
			{
				System.out.println(
					"Exception in " +
					"PAUSE processEvent: " +
					exc.getMessage());
				exc.printStackTrace();
			}
		}
		// Start and stop events pending before filterPending are posted again after it, so those
		// two survive the filter.
		boolean startPending = EventQueue.contains(4);
		boolean stopPending = EventQueue.contains(7);
		EventQueue.filterPending(19);
		if (startPending) {
		    postEvent(4, -1, -1, null, 15);
		}
		if (stopPending) {
		    postEvent(7, -1, -1, null, 15);
		}
	}

	public final void resumeGame() {
		// Does nothing unless paused. Before ready it clears the flag and starts the engine if it
		// never ran; after that it posts event 6 so the stage handler learns of the resume.
		if (paused) {
			if (!ready) {
				paused = false;
				if (!started) {
					startEngine();
				}
				return;
			}
			paused = false;
			postEvent(6, 15, -1, null,
				15);
		}
	}

	protected final void destroyApp(boolean ucond) {
		// Before the first start event is handled, no handler is told. In stage 5 the
		// SoundPromptView gets event 7; in any other stage the subclass's handleEvent does.
		if (!ready) return;
		synchronized (eventLock) {
			if (stage == 5)
                engineScreen.handleMessage(7, -1, -1, null);
            else
			    handleEvent(7, -1, -1, null);
		}
	}

	public final boolean isSuspended() {
		return false;
	}

	private static long lastClock;
	private static long clockOffset;
	/**
	 * Returns the current time in milliseconds minus clockOffset, recording the reading in
	 * lastClock.
	 */
	private static long getElapsedTime()
	{
		long time = System.currentTimeMillis();
		if (lastClock != 0 && time - lastClock > 0)
		{
			clockOffset = clockOffset;
		}
		lastClock = time;
		return time - clockOffset;
	}

	/**
	 * Set by loadConfig from the config lines of the same number; the value fields hold -999 when
	 * their field is missing or empty.
	 */
	public static boolean flag21, flag41, flag131, flag211, flag256, flag257;
	public static int value21a, value21b, value41a, value41b;
	public static boolean enabledFlag = false;
	private static boolean idleEnabled = false;
	private static int idleMillis = 0;
	private static boolean modeLeft = false, modeRight = false;

	/**
	 * Shared output buffer for key-event characters; the longest fill, from key '1', uses 7 of its
	 * 10 slots including the terminator.
	 */
	private static char[] keyChars = new char[10];

	// Init main variables
	static
	{
		int i;
		// Each type defaults to a slot size of 2 before the explicit sizes below are set.
		for (i = 0; i < eventSizes.length; i++)
		{
			eventSizes[i] = 2;
		}
		eventSizes[1] = 1;
		eventSizes[2] = 2;
		eventSizes[3] = 2;
		eventSizes[4] = 1;
		eventSizes[5] = 1;
		eventSizes[6] = 1;
		eventSizes[7] = 1;
		eventSizes[8] = 8;
		eventSizes[9] = 8;
		eventSizes[10] = 8;
		eventSizes[11] = 8;
		eventSizes[12] = 8;
		eventSizes[13] = 8;
		eventSizes[15] = 4;
		eventSizes[16] = 1;
		eventSizes[17] = 1;
		eventSizes[18] = 1;
		eventSizes[19] = 8;
		eventSizes[28] = 8;
		eventSizes[21] = 8;
		eventSizes[22] = 8;
		eventSizes[23] = 8;
		eventSizes[25] = 8;
		eventSizes[26] = 8;
		eventSizes[27] = 8;
		/* Total size of all event types, used to size the event pool. */
		int s = 0;
		// With the sizes above the total is 154: 38 defaults of 2 make 76, and the overrides add a
		// net 78.
		for (i = 0; i < eventSizes.length; i++)
		{
			s += eventSizes[i];
		}
		totalEventSize = s;
	}
}
