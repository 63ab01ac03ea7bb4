/*
 * Runs a MIDlet's lifecycle and its single game thread. startApp starts a thread that drains the
 * PriorityPool event queue, and each event goes through dispatchEvent to the screen chosen by
 * screenState: the splash screen, then the menu, then the sound prompt, then the subclass's own
 * handleEvent, each taking over as the one before finishes. The loop computes the key-repeat and
 * periodic kind 3 timers itself, waits on eventLock between events, and wakes when postEvent
 * notifies it. Static configuration is read once at construction from the /boxal.inf resource into
 * the public cfg fields, and JAD properties decide demo mode and the more-games links.
 * eventsEnabled is set when a kind 4 event is processed and gates dispatch of every other kind, so
 * startGame must queue one.
 */
package com.ralvidor.maglet;

import com.ralvidor.ralvidorSound.ui.SoundPrompt;
import com.ralvidor.pykegame.SplashScreen;
import com.ralvidor.ui.EventScreen;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.MenuScreen;
import com.ralvidor.ui.game.GameBase;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
   // Per-kind slot count handed to the event pool; their sum sizes the pool.
   private static final int[] eventSizes;
   SoundPrompt soundScreen;
   EventScreen menuScreen;
   EventScreen gameScreen;
   /**
    * Step in the screen sequence: 0 before the first kind 4 event, 1 splash, 2 menu, 5 sound
    * prompt, 8 the subclass's own handleEvent; advanceScreen passes through 3, 4, 6 and 7 without
    * stopping.
    */
   public static byte screenState;
   private boolean loaded = false;
   /**
    * Sum of eventSizes, which is 154 with the table set in the static block: fourteen kinds of 8,
    * eight kinds of 1, kind 15 of 4, and fifteen kinds left at 2 (112 + 8 + 4 + 30).
    */
   public static final int totalEventSize;
   public static String cachedLocale;
   /**
    * eventLock is the monitor the loop waits on and that postEvent, setTickInterval and
    * onRepaintRequest notify. keyLock guards keyPending and keyDown, and pauseLock guards
    * flushPending and the clip. processLock keeps screen dispatch apart from pauseGame and
    * destroyApp, which MIDP lifecycle callbacks may call on another thread.
    */
   private static final Object eventLock;
   private static final Object keyLock;
   private static final Object pauseLock;
   static final Object processLock;
   protected GameView canvas;
   private Graphics painter;
   private boolean initialized;
   private boolean running;
   boolean eventsEnabled;
   /**
    * When false, kinds 8, 9 and 10 are dequeued but not dispatched; startGame sets it true.
    */
   private boolean alwaysProcess;
   /**
    * tickEnabled and tickDelay govern the idle kind 16 event that the loop posts when the queue
    * runs dry; tickActive, tickInterval and tickNextTime govern the timed kind 3 event from
    * processKeyRepeats.
    */
   private boolean tickEnabled;
   private boolean tickActive;
   private long tickDelay;
   private boolean flushPending;
   /**
    * Region passed to setClip before a kind 1 event is dispatched and to flushGraphics after it;
    * onRepaintRequest resets it to the whole view under pauseLock.
    */
   int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
   private int tickCounter;
   /**
    * Per-slot key state for 16 slots: whether the slot is held, whether it repeats, its repeat
    * interval, the base time of its next kind 2 event, and the key code sent with that event.
    */
   private boolean[] keyDown;
   private boolean[] keyRepeat;
   private long[] keyRepeatInterval;
   private long[] keyNextTime;
   private int[] keyCodes;
   private PriorityPool currentEvent;
   private boolean keyPending;
   private long tickInterval;
   private long tickNextTime;
   /**
    * Count of active run() calls; only the outermost one shows the canvas, and a nested call posts
    * a repaint first.
    */
   private int runDepth;
   private static GameMidlet instance;
   /**
    * Priority and timestamp of the event being dispatched, kept while it is handled.
    */
   private int eventParam;
   private long eventTime;
   private int frameCount;
   private long lastTime;
   private long startTime;
   private Thread gameThread;
   public boolean paused;
   public boolean noMenuLink;
   public boolean noExitLink;
   public boolean demoMode;
   static int cachedKey;
   static String cachedRecord;
   static Hashtable propertyTable;
   public static boolean cfgFlag1;
   public static boolean cfgFlag2;
   public static int cfgInt2;
   public static boolean cfgFlag3;
   public static boolean cfgFlag11;
   public static int cfgInt11;
   public static boolean cfgFlag12;
   public static boolean cfgFlag13;
   public static boolean cfgFlag21;
   public static int cfgInt21a;
   public static int cfgInt21b;
   public static boolean cfgFlag22;
   public static boolean cfgFlag23;
   public static int cfgInt23;
   public static boolean cfgFlag41;
   public static int cfgInt41a;
   public static int cfgInt41b;
   public static int cfgInt41c;
   public static int cfgInt41d;
   public static int cfgInt41e;
   public static int cfgInt41f;
   public static int cfgInt41g;
   public static boolean cfgFlag42;
   public static boolean cfgFlag43;
   public static boolean cfgFlag60;
   public static boolean cfgFlag61;
   public static int cfgInt61;
   public static boolean cfgFlag63;
   public static int cfgInt63;
   public static boolean cfgFlag65;
   public static int cfgInt65a;
   public static int cfgInt65b;
   public static boolean cfgFlag68;
   public static int cfgInt68a;
   public static int cfgInt68b;
   public static int cfgInt68c;
   public static int cfgInt68d;
   public static boolean cfgFlag73;
   public static boolean cfgFlag74;
   public static int cfgInt74;
   public static boolean cfgFlag76;
   public static boolean cfgFlag77;
   public static boolean cfgFlag78;
   public static boolean cfgFlag79;
   public static boolean cfgFlag80;
   public static boolean cfgFlag81;
   public static boolean cfgFlag82;
   public static boolean cfgFlag83;
   public static int cfgInt101;
   public static boolean cfgFlag102;
   public static boolean cfgFlag103;
   public static int cfgInt103;
   public static boolean cfgFlag131;
   public static boolean cfgMode1;
   public static boolean cfgMode2;
   public static boolean cfgMode3;
   public static String cfgString200;
   public static boolean cfgFlag211;
   private long lastTickTime = 0L;
   public static boolean spareFlag = false;
   private static long lastMillis = 0L;
   private static long timeOffset = 0L;
   private boolean hasUrl;
   private String primaryUrl;
   private String fallbackUrl;
   /**
    * Shared output of keyToChars. The longest sequence plus its terminator uses seven of the ten
    * chars.
    */
   private static char[] charBuffer;

   static {
      eventSizes = new int[38];

      // Every kind defaults to two slots; the overrides below set the kinds that get one, four or
      // eight.
      for(int kind = 0; kind < 38; ++kind) {
         eventSizes[kind] = 2;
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
      screenState = 0;
      int total = 0;

      for(int kind = 0; kind < 38; ++kind) {
         total += eventSizes[kind];
      }

      totalEventSize = total;
      cachedLocale = null;
      eventLock = new Object();
      keyLock = new Object();
      pauseLock = new Object();
      processLock = new Object();
      cachedKey = -1;
      spareFlag = false;
      lastMillis = 0L;
      timeOffset = 0L;
      charBuffer = new char[10];
   }

   /**
    * Decides demo mode and which more-games links are offered, from JAD properties. A missing
    * property makes getAppProperty return null, so the following equals or indexOf throws, and the
    * catch picks the restrictive value: demo mode on and both links off.
    */
   public void loadAppProperties() {
      try {
         // Demo mode is off only when C2M-Demo equals this exact string.
         this.demoMode = !this.getAppProperty("C2M-Demo").equals("C2M_DEMO_KEY_PLACEHOLDER");
      } catch (Exception e) {
         this.demoMode = true;
      }

      try {
         String buySetup = this.getAppProperty("C2M-BuySetup");
         // A link is kept only if C2M-BuySetup names it; for example "menu" alone keeps the menu
         // link and drops the exit link.
         if(buySetup.indexOf("menu") == -1) {
            this.noMenuLink = true;
         }

         if(buySetup.indexOf("exit") == -1) {
            this.noExitLink = true;
         }

         // Without a URL for the current locale, neither link is offered, whatever BuySetup says.
         if(this.getAppProperty("C2M-URL-" + getLocale()) == null) {
            this.noMenuLink = true;
            this.noExitLink = true;
            return;
         }
      } catch (Exception e) {
         this.noMenuLink = true;
         this.noExitLink = true;
         return;
      }

   }

   /**
    * Fixed locale. It selects the C2M-URL- and C2M-Label- property names, for example
    * C2M-URL-de-DE.
    */
   public static String getLocale() {
      return "de-DE";
   }

   public boolean isDemoMode() {
      return this.demoMode;
   }

   public boolean hasAnyLink() {
      return !this.noMenuLink || !this.noExitLink;
   }

   public boolean hasMenuLink() {
      return !this.noMenuLink;
   }

   public boolean hasExitLink() {
      return !this.noExitLink;
   }

   /**
    * Falls back to the built-in German label when the locale's property is missing or empty.
    */
   public String getMoreGamesLabel() {
      String label = this.getAppProperty("C2M-Label-" + getLocale());
      if(label == null) {
         label = "Mehr Spiele";
      } else if(label.equals("")) {
         label = "Mehr Spiele";
      }

      return label;
   }

   public String getMoreGamesUrl() {
      return this.getAppProperty("C2M-URL-" + getLocale());
   }

   /**
    * True when the field exists and is non-empty. Index 0 holds the key text itself, which
    * loadBoxalInf only stores when it is non-empty, so hasConfigFlag(k, 0) is true exactly when
    * the file had a line with key k.
    */
   static boolean hasConfigFlag(int key, int index) {
      boolean result = false;
      if(propertyTable == null) {
         return result;
      } else {
         String value = getConfigValue(key, index);
         if(value != null) {
            if(value.equals("")) {
               result = false;
            } else {
               result = true;
            }
         }

         return result;
      }
   }

   /**
    * Returns -999 when the table is gone, when the key or field is absent, or when the field is
    * empty. A non-numeric field makes Integer.valueOf throw NumberFormatException to the caller.
    */
   static int getConfigInt(int key, int index) {
      if(propertyTable == null) {
         return -999;
      } else {
         int result = -999;
         String value = getConfigValue(key, index);
         if(value != null) {
            if(value.equals("")) {
               result = -999;
            } else {
               result = Integer.valueOf(value).intValue();
            }
         }

         return result;
      }
   }

   /**
    * Returns the trimmed text of field number index in the stored line for key, counting from 0 at
    * the key text. For the line "21, 5, 7", index 1 gives "5", index 2 gives "7" and index 3 gives
    * null.
    */
   static String getConfigValue(int key, int index) {
      if(propertyTable == null) {
         return null;
      } else {
         // The last record looked up is cached, so a run of reads for one key in loadConfig costs
         // one hash lookup; a miss resets the cache to -1.
         if(cachedKey != key) {
            cachedRecord = (String)propertyTable.get(new Integer(key));
            if(cachedRecord == null) {
               cachedKey = -1;
               return null;
            }

            cachedKey = key;
         }

         int start = -1;

         // Skips index commas. start ends on the comma before the wanted field, or stays -1 for
         // index 0.
         for(int i = 0; i < index; ++i) {
            start = cachedRecord.indexOf(44, start + 1);
            if(start == -1) {
               return null;
            }
         }

         int end = cachedRecord.indexOf(44, start + 1);
         String value;
         // The last field runs to the end of the line.
         if(end == -1) {
            value = cachedRecord.substring(start + 1).trim();
         } else {
            value = cachedRecord.substring(start + 1, end).trim();
         }

         return value;
      }
   }

   /**
    * Copies the parsed file into the static cfg fields, so it must run while propertyTable is set;
    * loadBoxalInf calls it just before dropping the table. For a key without a line, flags stay
    * false, ints get -999 and cfgString200 gets null.
    */
   static void loadConfig() {
      cfgFlag1 = hasConfigFlag(1, 0);
      cfgFlag2 = hasConfigFlag(2, 0);
      cfgInt2 = getConfigInt(2, 1);
      cfgFlag3 = hasConfigFlag(3, 0);
      cfgFlag11 = hasConfigFlag(11, 0);
      cfgInt11 = getConfigInt(11, 1);
      cfgFlag12 = hasConfigFlag(12, 0);
      cfgFlag13 = hasConfigFlag(13, 0);
      cfgFlag21 = hasConfigFlag(21, 0);
      cfgInt21a = getConfigInt(21, 1);
      cfgInt21b = getConfigInt(21, 2);
      cfgFlag22 = hasConfigFlag(22, 0);
      cfgFlag23 = hasConfigFlag(23, 0);
      cfgInt23 = getConfigInt(23, 1);
      cfgFlag41 = hasConfigFlag(41, 0);
      cfgInt41a = getConfigInt(41, 1);
      cfgInt41b = getConfigInt(41, 2);
      cfgInt41c = getConfigInt(41, 3);
      cfgInt41d = getConfigInt(41, 4);
      cfgInt41e = getConfigInt(41, 5);
      cfgInt41f = getConfigInt(41, 6);
      cfgInt41g = getConfigInt(41, 7);
      cfgFlag42 = hasConfigFlag(42, 0);
      cfgFlag43 = hasConfigFlag(43, 0);
      cfgFlag60 = hasConfigFlag(60, 0);
      cfgFlag61 = hasConfigFlag(61, 0);
      cfgInt61 = getConfigInt(61, 1);
      cfgFlag63 = hasConfigFlag(63, 0);
      cfgInt63 = getConfigInt(63, 1);
      cfgFlag65 = hasConfigFlag(65, 0);
      cfgInt65a = getConfigInt(65, 1);
      cfgInt65b = getConfigInt(65, 2);
      cfgFlag68 = hasConfigFlag(68, 0);
      cfgInt68a = getConfigInt(68, 1);
      cfgInt68b = getConfigInt(68, 2);
      cfgInt68c = getConfigInt(68, 3);
      cfgInt68d = getConfigInt(68, 4);
      cfgFlag73 = hasConfigFlag(73, 0);
      cfgFlag74 = hasConfigFlag(74, 0);
      cfgInt74 = getConfigInt(74, 1);
      cfgFlag76 = hasConfigFlag(76, 0);
      cfgFlag77 = hasConfigFlag(77, 0);
      cfgFlag78 = hasConfigFlag(78, 0);
      cfgFlag79 = hasConfigFlag(79, 0);
      cfgFlag80 = hasConfigFlag(80, 0);
      cfgFlag81 = hasConfigFlag(81, 0);
      cfgFlag82 = hasConfigFlag(82, 0);
      cfgFlag83 = hasConfigFlag(83, 0);
      cfgInt101 = getConfigInt(101, 1);
      cfgFlag102 = hasConfigFlag(102, 0);
      cfgFlag103 = hasConfigFlag(103, 0);
      cfgInt103 = getConfigInt(103, 1);
      cfgFlag131 = hasConfigFlag(131, 0);
      // Field 1 of key 131 selects one of three modes; any other value, or a missing field, leaves
      // all three false.
      cfgMode1 = getConfigInt(131, 1) == 1;
      cfgMode2 = getConfigInt(131, 1) == 2;
      cfgMode3 = getConfigInt(131, 1) == 3;
      cfgString200 = getConfigValue(200, 1);
      cfgFlag211 = hasConfigFlag(211, 0);
   }

   // Each line of the file is a comma-separated record keyed by its leading number.
   static boolean loadBoxalInf() {
      // On a missing resource, or a read or parse failure, returns false and leaves the cfg fields
      // at their Java defaults (false, 0, null, not -999). A failure inside loadConfig also leaves
      // every field after the failing one unset.
      String path = "/boxal.inf";

      try {
         // path.getClass() is String.class, so the absolute name /boxal.inf is resolved from the
         // root of the application's resources.
         InputStream in = path.getClass().getResourceAsStream(path);
         if(in == null) {
            System.out.println("no stream");
            return false;
         }

         try {
            StringBuffer lineBuffer = new StringBuffer();
            propertyTable = new Hashtable();

            int read;
            // Bytes are read one at a time and cast to char, so each byte becomes one char with no
            // multi-byte decoding.
            while((read = in.read()) != -1) {
               char ch = (char)read;
               // Only '\n' ends a line. A '\r' before it is removed by trim from the key and the
               // fields, and text after the last '\n' is never stored.
               if(ch == 10) {
                  String line = lineBuffer.toString();
                  int comma = line.indexOf(44);
                  if(comma == -1) {
                     // A line with no comma is taken as key only. A blank line is skipped.
                     comma = line.length();
                  }

                  String keyText = line.substring(0, comma).trim();
                  if(keyText.length() > 0) {
                     // A key that is not a decimal integer makes parseInt throw, and the load ends
                     // with false. A repeated key replaces the earlier line.
                     Integer key = new Integer(Integer.parseInt(keyText));
                     propertyTable.put(key, line);
                  }
                  lineBuffer.delete(0, lineBuffer.length());
               } else {
                  lineBuffer.append(ch);
               }
            }

            in.close();
            loadConfig();
            // The table is only needed by loadConfig; after this the config getters return their
            // absent values.
            propertyTable = null;
            return true;
         } catch (Exception e) {
            System.out.println(e.toString());
            return false;
         }
      } catch (Exception e) {
         System.out.println(e.toString());
         return false;
      }
   }

   /**
    * instance is set before the canvas and screens are built, so getInstance returns this inside
    * their constructors. The canvas is cleared to black and flushed, and initPool runs, before any
    * screen exists. loadBoxalInf runs last, so the cfg fields still hold their defaults while
    * those constructors run.
    */
   public GameMidlet() {
      this.tickCounter = 0;
      this.keyDown = new boolean[16];
      this.keyRepeat = new boolean[16];
      this.keyRepeatInterval = new long[16];
      this.keyNextTime = new long[16];
      this.keyCodes = new int[16];
      this.currentEvent = null;
      this.keyPending = false;
      this.runDepth = 0;
      this.lastTime = 0L;
      this.startTime = 0L;
      this.paused = false;
      this.noMenuLink = false;
      this.noExitLink = false;
      this.demoMode = false;
      this.loadAppProperties();
      instance = this;
      this.eventsEnabled = false;
      screenState = 0;
      this.canvas = new GameView();
      this.painter = new Graphics(this.canvas.getGraphics());
      this.painter.setColor(0);
      this.painter.fillRect(0, 0, this.canvasWidth(), this.canvasHeight());
      this.painter.flush();
      PriorityPool.initPool(totalEventSize);
      this.soundScreen = new SoundPrompt(this);
      this.menuScreen = new MenuScreen();
      this.gameScreen = new SplashScreen();
      loadBoxalInf();
   }

   public static GameMidlet getInstance() {
      return instance;
   }

   public abstract boolean handleEvent(int kind, int valueA, int valueB, Object payload);

   /**
    * Moves screenState one step and sends kind 4 to the screen that is now current. The
    * fall-through cases skip steps: from 2 the value goes 3, 4, 5 and the sound prompt gets the
    * kind 4; from 5 it goes 6, 7, 8 and the subclass's handleEvent gets it. If called with 8
    * already set, the value becomes 9 and matches no case.
    */
   private void advanceScreen() {
      switch(++screenState) {
      case 1:
         this.gameScreen.handleEvent(4, -1, -1, (Object)null);
         break;
      case 2:
         this.menuScreen.handleEvent(4, -1, -1, (Object)null);
         break;
      case 3:
         ++screenState;
      case 4:
         ++screenState;
      case 5:
         this.soundScreen.handleEvent(4, -1, -1, (Object)null);
         break;
      case 6:
         ++screenState;
      case 7:
         ++screenState;
      case 8:
         this.handleEvent(4, -1, -1, (Object)null);
      }

   }

   /**
    * Routes an event to the current screen. The splash and menu screens end by returning false.
    * Each then gets kind 7, its reference is cleared so it can be collected, and advanceScreen
    * starts the next screen. States with no screen drop the event and return false.
    */
   public boolean dispatchEvent(int kind, int valueA, int valueB, Object payload) {
      boolean handled = false;
      switch(screenState) {
      case 1:
         handled = this.gameScreen.handleEvent(kind, valueA, valueB, payload);
         if(!handled) {
            this.gameScreen.handleEvent(7, -1, -1, (Object)null);
            this.gameScreen = null;
            this.advanceScreen();
         }
         break;
      case 2:
         handled = this.menuScreen.handleEvent(kind, valueA, valueB, payload);
         if(!handled) {
            this.menuScreen.handleEvent(7, -1, -1, (Object)null);
            this.menuScreen = null;
            System.gc();
            Thread.yield();
            this.advanceScreen();
         }
         break;
      case 5:
         handled = this.soundScreen.handleEvent(kind, valueA, valueB, payload);
         // For the prompt, the return value does not end the screen; a non-zero shared prompt
         // state does, and it is checked after every event the prompt handles.
         if(SoundPrompt.getPromptState() != 0) {
            this.soundScreen.handleEvent(7, -1, -1, (Object)null);
            this.soundScreen = null;
            System.gc();
            Thread.yield();
            this.advanceScreen();
         }
         break;
      case 6:
      case 7:
      default:
         break;
      case 8:
         handled = this.handleEvent(kind, valueA, valueB, payload);
      }

      return handled;
   }

   /**
    * Main loop of the game thread. It drains the queue, handing each event to dispatchEvent and
    * then doing the kind's built-in follow-up. It then posts idle and timer events and waits on
    * eventLock until notified or until the next key repeat or tick is due. It returns on a kind 7
    * event or on an exception from a handler.
    */
   public void run() {
      // A nested run, entered while another is active, begins with a full-priority repaint.
      if(++this.runDepth > 1) {
         this.postEvent(1, -1, -1, this.painter, 15);
      }

      if(this.runDepth == 1) {
         this.showCanvas();
      }

      nowMillis();
      boolean handled = false;
      int lastKind = 16;
      long lastLoopTime = nowMillis();
      this.startTime = nowMillis();
      this.running = true;

      eventLoop:
      while(this.running) {
         // While paused, the queue is left untouched and checked again every 100 ms.
         if(this.paused) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
         } else {
            this.lastTickTime = nowMillis();

            while(!PriorityPool.isEmpty()) {
               if(this.paused) {
                  continue eventLoop;
               }

               long now;
               // After more than 20 ms of unbroken processing, the thread sleeps 1 ms before
               // taking the next event, letting other threads run.
               if((now = nowMillis()) - this.lastTickTime > 20L) {
                  try {
                     Thread.sleep(1L);
                  } catch (InterruptedException e) {
                  }

                  this.lastTickTime = now;
               } else {
                  PriorityPool event = this.currentEvent = PriorityPool.dequeue();
                  // Kinds 8, 9 and 10 carry a key in valueA; their payload is replaced with that
                  // key's multi-tap characters from keyToChars.
                  if(event.kind == 9 || event.kind == 8 || event.kind == 10) {
                     event.payload = this.keyToChars(event.valueA);
                  }

                  lastKind = event.kind;
                  this.eventParam = event.priority;
                  this.eventTime = event.timestamp;
                  if(this.alwaysProcess || event.kind != 8 && event.kind != 9 && event.kind != 10) {
                     if(event.kind == 1) {
                        this.painter.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                     }

                     try {
                        // Until the first kind 4 has set eventsEnabled, only kind 4 reaches a
                        // screen. The first kind 4 seen while screenState is 0 is not dispatched;
                        // it starts the sequence at the splash screen instead.
                        if(event.kind == 4 || this.eventsEnabled) {
                           // Held during dispatch, so pauseGame and destroyApp cannot run a
                           // screen's handler at the same time.
                           synchronized(processLock) {
                              if(event.kind == 4 && screenState == 0) {
                                 this.advanceScreen();
                                 handled = true;
                              } else {
                                 handled = this.dispatchEvent(event.kind, event.valueA, event.valueB, event.payload);
                              }
                           }
                        }
                     } catch (Throwable e) {
                        // Any throwable from a handler shows an alert with its message and ends
                        // the MIDlet; run returns at once.
                        System.out.println("Exception in processEvent: " + e.getMessage());
                        e.printStackTrace();
                        Display.getDisplay(this).setCurrent(new Alert("Fatal Exception", e.getMessage(), null, null));
                        this.notifyDestroyed();
                        return;
                     }
                  }

                  // Built-in follow-up by kind, done after dispatch whether or not a screen
                  // handled the event.
                  switch(event.kind) {
                  case 1:
                     ((GameCanvas)this.canvas).flushGraphics(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                     // Kind 1 copies the clipped region to the screen, counts a frame and clears
                     // the pending flag.
                     ++this.frameCount;
                     synchronized(pauseLock) {
                        this.flushPending = false;
                        break;
                     }
                  case 2:
                     // For kind 2, a repeating key with no keyPending is left held. Otherwise the
                     // slot is released, and any further queued kind 2 events for the same slot
                     // and code are removed.
                     if(!this.keyPending && this.keyRepeat[event.valueA]) {
                        break;
                     }

                     synchronized(keyLock) {
                        this.keyPending = false;
                        this.keyDown[event.valueA] = false;
                     }

                     PriorityPool.removeMatching(2, event.valueA, this.keyCodes[event.valueA]);
                     break;
                  case 4:
                     // Kind 4 asks for a full-view repaint and opens dispatch to every kind.
                     this.onRepaintRequest();
                     this.eventsEnabled = true;
                     break;
                  case 5:
                     // An unhandled kind 5 parks the thread on eventLock until the next postEvent
                     // or other notify.
                     if(!handled) {
                        synchronized(eventLock) {
                           try {
                              eventLock.wait();
                           } catch (InterruptedException e) {
                           }
                        }
                     }
                     break;
                  case 7:
                     // Kind 7 stops the loop and ends the MIDlet.
                     this.running = false;
                     this.notifyDestroyed();
                     return;
                  case 17:
                     this.onTick();
                  }

                  // After every event, a pending repaint is queued and due key-repeat and tick
                  // events are posted, so the timers keep running while the queue is busy.
                  this.flushPendingPaint();
                  this.processKeyRepeats();
               }
            }

            long now = nowMillis();
            long elapsed = now - lastLoopTime;
            lastLoopTime = now;
            this.currentEvent = null;
            // When the queue is empty and tickEnabled is set, the idle kind 16 is posted: at once
            // if the previous event was of another kind, otherwise once tickDelay has passed since
            // the last pass. For example, with tickDelay 50 and a 30 ms pass after a kind 16,
            // nothing is posted.
            if(PriorityPool.isEmpty() && this.tickEnabled && (lastKind != 16 || elapsed >= this.tickDelay)) {
               this.postEvent(16, -1, -1, (Object)null, 1);
            }

            // The final check and the wait happen under eventLock. postEvent must take that lock
            // to notify, so an event queued between the emptiness test and the wait still wakes
            // the loop.
            synchronized(eventLock) {
               this.flushPendingPaint();
               long waitTime = this.processKeyRepeats();
               if(PriorityPool.isEmpty()) {
                  try {
                     // The wait is the time to the next key repeat or tick, capped at tickDelay
                     // when idle events are on. With no timers it is Long.MAX_VALUE, in effect
                     // until notified, and a zero or negative value skips the wait.
                     if(this.tickEnabled && this.tickDelay < waitTime) {
                        waitTime = this.tickDelay;
                     }

                     if(waitTime > 0L) {
                        eventLock.wait(waitTime);
                     }
                  } catch (InterruptedException e) {
                  }
               }
            }
         }
      }

      --this.runDepth;
   }

   /**
    * Turns a repaint request into a kind 1 event at priority 15 carrying the painter. flushPending
    * stays set until a kind 1 event is processed.
    */
   private void flushPendingPaint() {
      boolean pending;
      synchronized(pauseLock) {
         pending = this.flushPending;
      }

      if(pending) {
         this.postEvent(1, -1, -1, this.painter, 15);
      }

   }

   // Posts due key-repeat and tick events; returns the time until the next one is due.
   private long processKeyRepeats() {
      // Long.MAX_VALUE means nothing is due.
      long nextDelay = Long.MAX_VALUE;

      for(int key = 0; key < 16; ++key) {
         if(this.keyDown[key]) {
            // remaining is the time until the slot is due; it fires when this reaches zero or
            // below.
            long remaining = this.keyNextTime[key] + this.keyRepeatInterval[key] - nowMillis();
            if(remaining <= 0L) {
               this.postEvent(2, key, this.keyCodes[key], (Object)null, 1);
               if(this.keyRepeat[key]) {
                  // The overshoot is carried into the next period so repeats keep their phase.
                  // With interval 100, nextTime 1000 and now 1130, remaining is -30, and -30 % 100
                  // is -30 in Java. So nextTime becomes 1100 and the next repeat is due at 1200.
                  this.keyNextTime[key] = nowMillis() + remaining % this.keyRepeatInterval[key];
               } else {
                  this.keyNextTime[key] = Long.MAX_VALUE;
               }
            }

            // The value before rescheduling is what counts here, so a slot that just fired yields
            // zero or less and the loop does not wait.
            if(remaining < nextDelay) {
               nextDelay = remaining;
            }
         }
      }

      if(this.tickActive) {
         // The kind 3 tick uses the same due test and phase-keeping reschedule as the key slots.
         long remaining = this.tickNextTime + this.tickInterval - nowMillis();
         if(remaining <= 0L) {
            this.postEvent(3, -1, -1, (Object)null, 1);
            this.tickNextTime = nowMillis() + remaining % this.tickInterval;
         }

         if(remaining < nextDelay) {
            nextDelay = remaining;
         }
      }

      return nextDelay;
   }

   /**
    * Zero stops the tick and negative values are rejected. tickNextTime is set one interval back
    * so the first kind 3 is due at once, and the notify wakes a waiting loop to post it.
    */
   public final void setTickInterval(long interval) {
      if(interval < 0L) {
         throw new IllegalArgumentException("Invalid TICK event interval.");
      } else if(interval == 0L) {
         this.stopTick();
      } else {
         this.tickInterval = interval;
         this.tickNextTime = nowMillis() - this.tickInterval;
         this.tickActive = true;
         synchronized(eventLock) {
            eventLock.notify();
         }
      }
   }

   public final void stopTick() {
      this.tickActive = false;
      PriorityPool.removeKind(3);
   }

   /**
    * Queues an event with the slot size for its kind from eventSizes, then wakes the loop. kind
    * must lie in 0 to 37, or the table lookup throws ArrayIndexOutOfBoundsException.
    */
   public void postEvent(int kind, int valueA, int valueB, Object payload, int priority) {
      PriorityPool.enqueue(kind, valueA, valueB, payload, priority, eventSizes[kind]);
      synchronized(eventLock) {
         eventLock.notifyAll();
      }
   }

   /**
    * Marks the whole view for the next flush. The clip and the flag change together under
    * pauseLock, then the loop is woken to post the kind 1 event.
    */
   public void onRepaintRequest() {
      synchronized(pauseLock) {
         this.clipX = 0;
         this.clipY = 0;
         this.clipWidth = this.canvasWidth();
         this.clipHeight = this.canvasHeight();
         this.flushPending = true;
      }

      synchronized(eventLock) {
         eventLock.notify();
      }
   }

   public Graphics getPainter() {
      return this.painter;
   }

   public int canvasWidth() {
      return ((GameBase)this.canvas).getViewWidth();
   }

   public int canvasHeight() {
      return ((GameBase)this.canvas).getViewHeight();
   }

   public int screenWidth() {
      return ((GameBase)this.canvas).getScreenWidth();
   }

   public int screenHeight() {
      return ((GameBase)this.canvas).getScreenHeight();
   }

   public int getGameAction(int keyCode) {
      return this.canvas.getGameAction(keyCode);
   }

   public static InputStream openResource(String name) {
      return getInstance().getClass().getResourceAsStream(name);
   }

   /**
    * Version and name keys in lower, upper or capitalized form map to MIDlet-Version and
    * MIDlet-Name. Any other key, including other casings, goes straight to getAppProperty.
    */
   public String getSystemProperty(String key) {
      return !"Version".equals(key) && !"VERSION".equals(key) && !"version".equals(key)?(!"Name".equals(key) && !"NAME".equals(key) && !"name".equals(key)?this.getAppProperty(key):this.getAppProperty("MIDlet-Name")):this.getAppProperty("MIDlet-Version");
   }

   /**
    * Resets the loop state, queues the kind 4 that starts the screen sequence at priority 15, runs
    * the onStart hook, and starts the game thread once. An 83 ms tick interval is preset with its
    * first tick already due, but tickActive stays false until setTickInterval sets it.
    */
   protected final void startGame() {
      this.flushPending = false;
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 1;
      this.clipHeight = 1;
      this.alwaysProcess = true;
      this.tickEnabled = false;
      this.tickDelay = 0L;
      this.tickCounter = 0;
      this.tickActive = false;
      this.tickInterval = 83L;
      this.tickNextTime = nowMillis() - this.tickInterval;
      this.postEvent(4, -1, -1, (Object)null, 15);
      this.onStart();
      if(this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

      this.initialized = true;
   }

   /**
    * MIDP calls startApp at launch and again after each pause; only the first call starts the
    * game.
    */
   protected final void startApp() {
      if(!this.initialized) {
         this.startGame();
      } else {
         this.resumeGame();
      }

   }

   private void showCanvas() {
      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected final void pauseApp() {
      this.requestPause();
   }

   /**
    * When config key 131 is present with mode 1 or 2, checks the screen orientation: mode 1
    * expects height at least width, mode 2 expects height at most width. On a mismatch it replaces
    * the painter with a fresh Graphics over the canvas, clears the screen to black, draws a
    * two-line German prompt in white to realign the display, and returns true. Otherwise it
    * returns false.
    */
   public boolean showDisplayMessage(Graphics target) {
      boolean wrongOrientation = false;
      if(cfgFlag131) {
         if(cfgMode1) {
            if(getInstance().screenHeight() < getInstance().screenWidth()) {
               wrongOrientation = true;
            }
         } else if(cfgMode2 && getInstance().screenHeight() > getInstance().screenWidth()) {
            wrongOrientation = true;
         }

         if(wrongOrientation) {
            Graphics g = this.painter = new Graphics(this.canvas.getGraphics());
            g.setClip(0, 0, this.screenWidth(), this.screenHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth(), this.screenHeight());
            g.setColor(16777215);
            // The two lines sit 9 pixels above and below the vertical middle; on a 320-pixel-high
            // screen they are at y 151 and 169.
            g.drawString("Bitte richte", 4, (this.screenHeight() >> 1) - 9, 20);
            g.drawString("Display neu aus", 4, (this.screenHeight() >> 1) + 9, 20);
            return true;
         }
      }

      return false;
   }

   /**
    * Before the first kind 4 is processed, only the flag is set and run idles; after that,
    * pauseGame tells the current screen.
    */
   public final void requestPause() {
      if(!this.eventsEnabled) {
         this.paused = true;
      } else {
         this.pauseGame();
      }
   }

   /**
    * Does nothing unless paused. Before dispatch is enabled, it clears the flag and starts the
    * game if startApp has not already done so. After that, it clears the flag and queues a kind 6
    * with valueA 15 at priority 15 for the current screen.
    */
   public final void resumeGame() {
      if(this.paused) {
         if(!this.eventsEnabled) {
            this.paused = false;
            if(!this.initialized) {
               this.startGame();
            }

         } else {
            this.paused = false;
            this.postEvent(6, 15, -1, (Object)null, 15);
         }
      }
   }

   /**
    * Sends kind 7 only once dispatch is enabled: to the sound prompt if it is current, otherwise
    * to the subclass's handleEvent in any state.
    */
   protected final void destroyApp(boolean unconditional) {
      if(this.eventsEnabled) {
         synchronized(processLock) {
            if(screenState == 5) {
               this.soundScreen.handleEvent(7, -1, -1, (Object)null);
            } else {
               this.handleEvent(7, -1, -1, (Object)null);
            }

         }
      }
   }

   /**
    * All loop and timer times are read through here. It returns the system clock less timeOffset
    * and keeps the reading in lastMillis.
    */
   public static long nowMillis() {
      long now = System.currentTimeMillis();
      if(lastMillis != 0L && now - lastMillis > 0L) {
         timeOffset += 0L;
      }

      lastMillis = now;
      return now - timeOffset;
   }

   public boolean allowsRepaint() {
      return true;
   }

   public void onTick() {
   }

   public void onStart() {
   }

   public boolean needsResources() {
      return false;
   }

   public boolean hasPendingUrl() {
      return this.hasUrl && (this.primaryUrl != null || this.fallbackUrl != null);
   }

   // Maps a keypad key to its multi-tap characters, ending with the digit and a '\0' terminator.
   private char[] keyToChars(int key) {
      int count = 0;
      // Codes for 'A' to 'Z' are shifted by 32 to their lower-case form.
      if(key >= 65 && key <= 90) {
         key += 32;
      }

      // First come the multi-tap letters or symbols: '1' gives . , @ _ -, '7' and '9' give four
      // letters each, and '#' gives '#' and a space. Any code not listed gives nothing here.
      switch(key) {
      case 35:
         charBuffer[count++] = '#';
         charBuffer[count++] = 32;
         break;
      case 42:
         charBuffer[count++] = '*';
         break;
      case 49:
         charBuffer[count++] = '.';
         charBuffer[count++] = ',';
         charBuffer[count++] = 64;
         charBuffer[count++] = '_';
         charBuffer[count++] = '-';
         break;
      case 50:
         charBuffer[count++] = 'a';
         charBuffer[count++] = 'b';
         charBuffer[count++] = 'c';
         break;
      case 51:
         charBuffer[count++] = 'd';
         charBuffer[count++] = 'e';
         charBuffer[count++] = 'f';
         break;
      case 52:
         charBuffer[count++] = 'g';
         charBuffer[count++] = 'h';
         charBuffer[count++] = 'i';
         break;
      case 53:
         charBuffer[count++] = 'j';
         charBuffer[count++] = 'k';
         charBuffer[count++] = 'l';
         break;
      case 54:
         charBuffer[count++] = 'm';
         charBuffer[count++] = 'n';
         charBuffer[count++] = 'o';
         break;
      case 55:
         charBuffer[count++] = 'p';
         charBuffer[count++] = 'q';
         charBuffer[count++] = 'r';
         charBuffer[count++] = 's';
         break;
      case 56:
         charBuffer[count++] = 't';
         charBuffer[count++] = 'u';
         charBuffer[count++] = 'v';
         break;
      case 57:
         charBuffer[count++] = 'w';
         charBuffer[count++] = 'x';
         charBuffer[count++] = 'y';
         charBuffer[count++] = 'z';
      }

      // Then comes the digit itself for '0' to '9', so '2' yields a, b, c, 2 and '0' yields only
      // 0.
      switch(key) {
      case 48:
         charBuffer[count++] = 48;
         break;
      case 49:
         charBuffer[count++] = 49;
         break;
      case 50:
         charBuffer[count++] = 50;
         break;
      case 51:
         charBuffer[count++] = 51;
         break;
      case 52:
         charBuffer[count++] = 52;
         break;
      case 53:
         charBuffer[count++] = 53;
         break;
      case 54:
         charBuffer[count++] = 54;
         break;
      case 55:
         charBuffer[count++] = 55;
         break;
      case 56:
         charBuffer[count++] = 56;
         break;
      case 57:
         charBuffer[count++] = 57;
      }

      // The terminator marks the end. The shared static buffer is overwritten by the next call, so
      // an event's payload changes when a later key event is dequeued.
      charBuffer[count] = 0;
      return charBuffer;
   }

   /**
    * Sends kind 5 with valueA 15 to the current screen and marks the game paused. In states other
    * than 2, 5 and 8 nothing is sent and paused stays false. If the handler throws, the exception
    * is printed and paused stays unset.
    */
   public void pauseGame() {
      synchronized(processLock) {
         if(this.paused) {
            return;
         }

         try {
            switch(screenState) {
            case 2:
               this.menuScreen.handleEvent(5, 15, -1, (Object)null);
               this.paused = true;
               break;
            case 5:
               this.soundScreen.handleEvent(5, 15, -1, (Object)null);
               this.paused = true;
               break;
            case 8:
               this.handleEvent(5, 15, -1, (Object)null);
               this.paused = true;
            }
         } catch (Throwable e) {
            System.out.println("Exception in PAUSE processEvent: " + e.getMessage());
            e.printStackTrace();
         }
      }

      // A queued start or exit is noted before retainKind(19) and posted again afterwards at
      // priority 15. This step is skipped when the game was already paused.
      boolean hadStart = PriorityPool.contains(4);
      boolean hadExit = PriorityPool.contains(7);
      PriorityPool.retainKind(19);
      if(hadStart) {
         this.postEvent(4, -1, -1, (Object)null, 15);
      }

      if(hadExit) {
         this.postEvent(7, -1, -1, (Object)null, 15);
      }

   }
}
