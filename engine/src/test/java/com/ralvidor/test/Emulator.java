package com.ralvidor.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless host, in this JVM and with the
 * system class loader (so a test sees the game's own classes and statics), and drives it by keys.
 * One MIDlet per JVM: the build forks a JVM per test class.
 */
public final class Emulator
{
	private Emulator()
	{
	}

	/** Starts the MIDlet class with the given JAD properties and in-memory record stores. */
	public static void start(String midletClass, Map<String, String> jad) throws IOException
	{
		// MicroEmulator reads JAD properties from a file, so they go through a temporary file that
		// is deleted when the JVM exits.
		File file = File.createTempFile("suite", ".jad");
		file.deleteOnExit();
		try (FileWriter out = new FileWriter(file))
		{
			// MIDlet-1 names the class to run; Name, Vendor and Version are required MIDP
			// attributes.
			out.write("MIDlet-1: Game,," + midletClass + "\nMIDlet-Name: Game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
			for (Map.Entry<String, String> e : jad.entrySet())
			{
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		}
		// The system class loader gives the test and the game one shared copy of the game's
		// statics. Memory RMS starts each JVM with empty record stores.
		final String[] args = {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", file.getPath(), midletClass};
		Thread host = new Thread(() -> Headless.main(args), "headless-host");
		// A daemon thread, so a host that is still running does not keep the test JVM alive.
		host.setDaemon(true);
		host.start();
	}

	/** The running MIDlet, or null before it is made. */
	public static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the condition holds, failing after the given time. */
	public static void await(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms. A condition that throws ends the wait with that exception.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key on the current screen, then lets the game run for the given time. */
	public static void key(int keyCode, long settleMillis) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// 60 ms between press and release lets the game see the key held.
		Thread.sleep(60);
		display.keyReleased(keyCode);
		Thread.sleep(settleMillis);
	}

	/** Taps the current screen at (x, y). */
	public static void tap(int x, int y, long settleMillis) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x, y);
		Thread.sleep(60);
		display.pointerReleased(x, y);
		Thread.sleep(settleMillis);
	}

	/** A condition a test waits for. */
	public interface Condition
	{
		boolean holds() throws Exception;
	}
}
