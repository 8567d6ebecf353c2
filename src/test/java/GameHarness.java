import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

// Runs the real MainMidlet in MicroEmulator's headless mode at 360x640 and drives it as a player would.
// The emulator starts once per JVM (surefire forks one per test class); each start() after the first
// loads MainMidlet again through a new class loader, so the game's statics start fresh too.
public final class GameHarness {
	// Key codes as the emulator sends them; digits are '0'..'9' (48..57)
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public interface Check {
		boolean ok() throws Exception;
	}

	private static File jad;
	private static MIDlet midlet;
	private static DisplayAccess display;

	// Starts MainMidlet with empty record stores; props are application property name, value pairs
	public static void start(String... props) throws Exception {
		MIDlet old = midlet;
		// The first start boots the emulator from the jad; later starts reuse the running
		// emulator.
		if (jad == null) {
			jad = File.createTempFile("harness", ".jad");
			jad.deleteOnExit();
			writeJad(props);
			Headless.main(new String[] {"--resizableDevice", "360", "640", "--propertiesjad", jad.getPath(), "MainMidlet"});
		} else {
			stop();
			writeJad(props);
			// Fresh memory stores, so every start() begins on empty record stores, while restart()
			// keeps them.
			common().setRecordStoreManager(new MemoryRecordStoreManager());
			common().initMIDlet(true);
		}
		// Waits for a MainMidlet other than old.
		awaitStart(old);
	}

	// Ends the running MainMidlet as the phone does on exit and starts a new one on the same record stores
	public static void restart() throws Exception {
		MIDlet old = midlet;
		stop();
		common().initMIDlet(true);
		awaitStart(old);
	}

	// Calls destroyApp(true), unless the game has exited; the emulator then ends the MIDlet's threads
	public static void stop() throws Exception {
		if (!exited()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	// True once the MIDlet is destroyed (the game called notifyDestroyed, or stop ran)
	public static boolean exited() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	private static void writeJad(String... props) throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		for (int i = 0; i < props.length; i += 2) {
			// One "name: value" line per pair; an odd number of props throws
			// ArrayIndexOutOfBoundsException.
			w.write(props[i] + ": " + props[i + 1] + "\n");
		}
		w.close();
	}

	private static Common common() {
		return (Common) MIDletBridge.getMicroEmulator();
	}

	private static void awaitStart(MIDlet old) throws Exception {
		waitUntil(() -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// Only a new MainMidlet instance with a current Displayable counts as started.
			return m != null && m != old && m.getClass().getName().equals("MainMidlet")
					&& MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
					&& MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null;
		}, 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		sync();
	}

	public static DisplayAccess display() {
		return display;
	}

	// Waits until the emulator's event thread has handled every event queued so far, or the game has exited
	public static void sync() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after every event queued before it; the wait fails with an
		// AssertionError after 10 s.
		display().getDisplay().callSerially(done::countDown);
		long end = System.currentTimeMillis() + 10000;
		while (!done.await(10, TimeUnit.MILLISECONDS) && !exited()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("event thread stuck");
			}
		}
	}

	public static void keyDown(int key) throws Exception {
		display().keyPressed(key);
		// Synced, so the game has taken the key before this returns.
		sync();
	}

	public static void keyUp(int key) throws Exception {
		display().keyReleased(key);
		sync();
	}

	// Presses and releases a key
	public static void press(int key) throws Exception {
		keyDown(key);
		keyUp(key);
	}

	// Taps the screen at (x, y)
	public static void tap(int x, int y) throws Exception {
		// Press and release are synced apart, so the game gets them as two events.
		display().pointerPressed(x, y);
		sync();
		display().pointerReleased(x, y);
		sync();
	}

	// Lets the game loop run for ms milliseconds
	public static void sleep(long ms) throws Exception {
		Thread.sleep(ms);
	}

	// Polls every 10 ms until check holds; fails after timeoutMs
	public static void waitUntil(Check check, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			Thread.sleep(10);
		}
	}

	// The GameScreen class the emulator loaded (its own class loader, not the test's)
	public static Class<?> game() throws Exception {
		// A GameScreen from the test's own loader would be another class with its own statics.
		return midlet.getClass().getClassLoader().loadClass("GameScreen");
	}

	// Reads a static field of GameScreen
	@SuppressWarnings("unchecked")
	public static <T> T get(String name) throws Exception {
		Field f = game().getDeclaredField(name);
		f.setAccessible(true);
		// Reads static fields only (get(null)). An int comes back boxed, and a wrong T fails at
		// the caller with ClassCastException.
		return (T) f.get(null);
	}

	// Writes a static field of GameScreen
	public static void set(String name, Object value) throws Exception {
		Field f = game().getDeclaredField(name);
		f.setAccessible(true);
		// An Integer is unboxed into an int field; a value of the wrong type throws
		// IllegalArgumentException.
		f.set(null, value);
	}

	// The menu page on top of the page stack, -1 while the stack is empty (loadMenu empties it first)
	public static int page() throws Exception {
		int top = get("pageStackTop");
		return top < 0 ? -1 : GameHarness.<int[]>get("pageStack")[top];
	}

	// Waits until the game loop has run a whole frame from now
	public static void nextFrame() throws Exception {
		int frame = get("frameCounter");
		// Waits for +2 because the count read may be mid-frame; only the second step ensures a
		// whole frame has run.
		waitUntil(() -> GameHarness.<Integer>get("frameCounter") >= frame + 2, 20000);
	}

	// Colour (0xRRGGBB) of the screen's pixel at (x, y), as last painted (read on the event thread, which paints)
	public static int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		display().getDisplay().callSerially(
				() -> DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1));
		sync();
		// Drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	// Names of the record stores the game created, or null if none
	public static String[] stores() {
		return common().getRecordStoreManager().listRecordStores();
	}

	// Record id of a record store as the game wrote it, or null if there is no such store or record
	public static byte[] record(String store, int id) throws Exception {
		try {
			// Left open: the memory store hands out one shared instance, closing it here would close the game's
			return common().getRecordStoreManager().openRecordStore(store, false).getRecord(id);
		} catch (RecordStoreNotFoundException e) {
			// No such store.
			return null;
		} catch (InvalidRecordIDException e) {
			// No record with that id.
			return null;
		}
	}
}
