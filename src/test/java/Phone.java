/*
 * Runs the real MIDlet in MicroEmulator's headless host on a daemon thread and lets tests act on
 * it as a user would. Every wait is counted in MatchCanvas.frameCounter, the paint loop's frame
 * number, so press, reach, until and mainMenu all rest on frames. Statics of MatchCanvas and other
 * classes are read and written by reflection, and still lets a test change them while the paint
 * loop is held. boot must run first, since press and hold use the canvas it stores.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The test phone: starts the real MIDlet once per JVM in MicroEmulator's
 * headless host, then presses keys on its canvas and waits for frames of
 * the MIDlet's own paint loop.
 */
final class Phone {
    /**
     * Key codes of the number keys 2, 8, 4, 6 and 5 as the canvas gets them (ASCII '2' is 50, and
     * so on).
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    /** Up-arrow: the back softkey (4096). */
    static final int BACK = -1;

    /**
     * Set once by boot and never cleared, so all tests in the JVM share one canvas and later boots
     * return at once.
     */
    private static MatchCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet (once) and waits for its first frame. */
    static synchronized void boot() throws Exception {
        if (canvas != null)
            return;
        // At the test phase target/RealFootball.jad may not exist yet: fill in the template.
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/RealFootball.jad")),
                "UTF-8").replace("@VERSION@", "1.0.0").replace("@JARSIZE@", "0");
        // The filled-in JAD goes to a temp file deleted at JVM exit, and the emulator is told to
        // keep its record stores in memory.
        File file = File.createTempFile("RealFootball", ".jad");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write(jad);
        }
        final String[] args = {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", file.getPath(), "RealFootball"};
        // As a daemon thread the emulator does not keep the JVM alive after the tests.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "headless");
        t.setDaemon(true);
        t.start();
        // Display.getDisplay is not thread-safe in MicroEmulator: called here before the MIDlet's
        // own first call it makes a second Display, and the canvas is never painted. So wait,
        // reading only, until startApp has made its Display and shown the canvas.
        long end = System.currentTimeMillis() + 30000;
        // Polls every 10 ms for up to 30 s; current() only reads, so it creates no Display.
        while (!(current() instanceof MatchCanvas)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not show its canvas");
            Thread.sleep(10);
        }
        canvas = (MatchCanvas) current();
        // One frame proves the paint loop is running before any test acts.
        frames(1);
    }

    /**
     * Null until the MIDlet has an instance and a display, which lets boot's poll start before
     * either exists.
     */
    private static Object current() {
        RealFootball m = RealFootball.instance;
        DisplayAccess d = m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the paint loop has run n more frames. */
    static void frames(int n) {
        // The target counts from now, and the timeout grows with n: 2 s plus 0.4 s a frame, e.g.
        // 2.8 s for two frames.
        long target = MatchCanvas.frameCounter + n;
        long end = System.currentTimeMillis() + 2000L + n * 400L;
        while (MatchCanvas.frameCounter < target) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no frame painted (frameCounter " + MatchCanvas.frameCounter + ")");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One key press as a person's: down and up each span a paint, since the canvas takes its
     * key edges once a paint (two frames, as a release late in one paint is seen only by the
     * paint after the next).
     */
    static void press(int keyCode) {
        // The key handlers are called directly on the test thread.
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key down (keyPressed only). */
    static void hold(int keyCode) {
        // Waits for no frame; release ends the hold and waits two frames so the release is seen.
        canvas.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static MatchCanvas canvas() {
        return canvas;
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    /** Reads a MatchCanvas static, private ones too. */
    static Object get(String name) {
        try {
            // get(null) because only static fields are read.
            return field(MatchCanvas.class, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a MatchCanvas static, private ones too. */
    static void set(String name, Object value) {
        set(MatchCanvas.class, name, value);
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            field(c, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared by c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Holds the paint loop still (no frame runs) while r sets the game up, then lets it go on. */
    static void still(Runnable r) {
        set("paused", true);
        // The 250 ms sleep lets a frame already in progress end before r changes state; paused is
        // cleared in finally even if r throws.
        try {
            Thread.sleep(250);
            r.run();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            set("paused", false);
        }
    }

    /** Waits (at most maxFrames) until c holds. */
    static boolean until(int maxFrames, java.util.function.BooleanSupplier c) {
        // The condition is checked before each frame, so one already true costs no frame; false
        // once maxFrames frames pass without it.
        for (int i = 0; !c.getAsBoolean(); i++) {
            if (i == maxFrames)
                return false;
            frames(1);
        }
        return true;
    }

    static int menu() {
        return (Integer) get("menuState");
    }

    /** Waits (at most maxFrames) until the screen, and on screen 2 the menu, are these. */
    static boolean reach(int screen, int menu, int maxFrames) {
        // On screens other than 2 only screenState is compared and menu is ignored.
        for (int i = 0; !(MatchCanvas.screenState == screen && (screen != 2 || menu() == menu)); i++) {
            if (i == maxFrames)
                return false;
            frames(1);
        }
        return true;
    }

    /** Boots if needed, answers the start screens, then backs out to the main menu. */
    static void mainMenu() throws Exception {
        boot();
        // Gives the logo up to 60 frames to pass.
        for (int i = 0; i < 60 && MatchCanvas.screenState == 1; i++)
            frames(1);
        for (int i = 0; i < 12 && !reach(2, 201, 1); i++)
            press(MatchCanvas.screenState != 2 || menu() == 207 || menu() == 213 ? FIRE : BACK);
        if (!reach(2, 201, 1))
            throw new AssertionError("not back at the main menu: screen "
                    + MatchCanvas.screenState + " menu " + menu());
    }

    /** From the main menu, opens row n (moving up from the current row). */
    static void open(int row) {
        // The main menu has seven rows that wrap; pressing UP (current - row) mod 7 times reaches
        // row, e.g. from row 1 to row 5 is (1 - 5 + 7) % 7 = 3 presses.
        press(UP, (MatchCanvas.menuIndex - row + 7) % 7);
        press(FIRE);
    }
}
