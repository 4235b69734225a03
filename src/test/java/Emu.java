import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode (record stores in memory) and sends it keys
 * through the emulator's display, as the device's keypad does.
 */
final class Emu {
    static final int SOFT_L = -6, SOFT_R = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static {
        System.setProperty("javax.sound.midi.Synthesizer", "NullSynth");
    }

    /** Starts the MIDlet, or starts it again in the same emulator once it has ended, and waits for the title's sound prompt. */
    static void start() {
        launch();
        waitTitle();
    }

    private static MainCanvas old;

    static void launch() {
        old = MainCanvas.instance;
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DragonCraft"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
    }

    static void waitTitle() {
        waitFor("title prompt", () -> MainCanvas.instance != old && shown() == MainCanvas.instance
                && MainCanvas.textPanel.isActive());
    }

    /** Starts the MIDlet and answers the sound prompt: 是 with music, 否 without. */
    static void title(boolean music) {
        start();
        key(music ? SOFT_L : SOFT_R);
        waitFor("menu", () -> !MainCanvas.textPanel.isActive());
    }

    static Displayable shown() {
        return DragonCraft.display == null ? null : DragonCraft.display.getCurrent();
    }

    static boolean ended() {
        return DragonCraft.display == null && !(MIDletBridge.getCurrentMIDlet() instanceof DragonCraft);
    }

    static DisplayAccess display() {
        return ended() ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        drain(display);
    }

    /** A key let go once the MIDlet has ended goes nowhere. */
    static void release(int code) {
        DisplayAccess display = display();
        if (display != null) {
            display.keyReleased(code);
            drain(display);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            press(code);
            release(code);
        }
    }

    /** Holds a key down until the condition holds. */
    static void hold(int code, String what, BooleanSupplier until) {
        press(code);
        try {
            waitFor(what, until);
        } finally {
            release(code);
        }
    }

    /** Waits until the emulator's event queue has handled everything sent before, or the MIDlet has ended. */
    static void drain(DisplayAccess display) {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitFor("key handled", () -> done.getCount() == 0 || display() != display);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Does the step again and again until the condition holds, within the same time limit as waitFor. */
    static void repeat(String what, BooleanSupplier until, Runnable step) {
        waitFor(what, () -> {
            if (until.getAsBoolean()) {
                return true;
            }
            step.run();
            return false;
        });
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the program, read as the program holds it. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The length of a tune in the program's data. */
    static long tune(String name) {
        try {
            return MidiSystem.getSequence(Emu.class.getResourceAsStream("/mid/" + name + ".mid")).getMicrosecondLength();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The length of the tune the program is playing now, or -1 when none plays. */
    static long playing() {
        Player bgm = MainCanvas.bgm;
        if (bgm == null || bgm.getState() != Player.STARTED) {
            return -1;
        }
        return ((Sequence) get(bgm, "sequence")).getMicrosecondLength();
    }

    static int top() {
        return (Byte) get(MainCanvas.instance, "selectedTop");
    }

    /** From the title menu: new game (confirmed when a save exists), the story skipped, until the hub plays. */
    static void newGame() {
        repeat("new game highlighted", () -> top() == 0, () -> key(UP));
        key(FIRE);
        if (MainCanvas.textPanel.isActive()) {
            key(SOFT_L);
        }
        waitFor("story", () -> MainCanvas.instance.introTime != 0);
        key(SOFT_R);
        Game.play(0);
    }
}
