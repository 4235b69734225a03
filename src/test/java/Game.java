import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The game canvas for job and rule tests: its stages, panels, hub talks and paid sends. */
final class Game {
    /** Starts the MIDlet without music and a new game, and waits for the chapter 1 hub. */
    static void newGame() {
        Emu.title(false);
        Emu.newGame();
    }

    /**
     * A new game at level 2 (as after chapter 1) with the stages bought, then 兽大大's stage list
     * into chapter 2's first battle.
     */
    static void chapterTwoBattle() {
        newGame();
        GameScene.level = 2;
        unlockStages();
        talk(Emu.RIGHT, 1, 17);
        Emu.key(Emu.DOWN, Emu.FIRE);
        play(1);
    }

    /** Waits until a stage of the mode (0 the hub, 1–4 the battles) is shown and its fade-in has ended. */
    static void play(int mode) {
        Emu.waitFor("stage mode " + mode, () -> GameCanvas.gameMode == mode && MainCanvas.gameCanvas != null
                && Emu.shown() == MainCanvas.gameCanvas && !scene().loadPending && !scene().fadeInActive);
    }

    /**
     * Loads a stage the way the program moves from one stage to the next (GameScene.advanceStage):
     * chapter and mode set, then the fade that starts the loader.
     */
    static void stage(int chapter, int mode) {
        GameCanvas.chapter = chapter;
        GameCanvas.gameMode = mode;
        scene().loadPending = true;
        MainCanvas.gameCanvas.setFade(false);
        play(mode);
    }

    static GameScene scene() {
        return MainCanvas.gameCanvas.player;
    }

    static TextPanel dialog() {
        return MainCanvas.gameCanvas.dialog;
    }

    static TextPanel menu() {
        return MainCanvas.gameCanvas.menu;
    }

    static String text(TextPanel panel) {
        return new String((char[]) Emu.get(panel, "text"));
    }

    /** Walks the hub (arrow key) to the character, talks to it with 5 and reads its lines to the end, where its screen opens. */
    static void talk(int arrow, int who, int screen) {
        Emu.hold(arrow, "character " + who, () -> scene().collidedIndex == who);
        Emu.key(53);
        Emu.repeat("screen " + screen, () -> GameCanvas.screenId == screen, () -> {
            Emu.key(53);
            Emu.waitFor("next line", () -> dialog().isActive());
        });
    }

    /** Waits until the send in progress has been answered and its answer shown. */
    static void answered() {
        Emu.waitFor("send answer", () -> (Integer) Emu.get(MainCanvas.gameCanvas, "screenState") == 0);
    }

    /**
     * Waits for the billing stand-in's answer to the send just confirmed (unpaid, so nothing is
     * granted), then answers that send paid as the real service would.
     */
    static void paid() {
        answered();
        MainCanvas.gameCanvas.onSendResult(true);
        answered();
    }

    /**
     * Buys the unlock of all stages, the paid content past chapter 1, with two sends that the test
     * itself answers paid, then closes the answer and the stage list the program opens.
     */
    static void unlockStages() {
        set("pendingAction", (byte) 15);
        for (int sent = 0; sent < 2; sent++) {
            call("startSend");
            paid();
        }
        Emu.key(Emu.FIRE, Emu.SOFT_R);
    }

    /** Sets a private field of the game canvas, for rule tests. */
    static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(MainCanvas.gameCanvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method of the game canvas, for rule tests. */
    static void call(String name, Object... args) {
        try {
            for (Method method : GameCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(MainCanvas.gameCanvas, args);
                    return;
                }
            }
            throw new AssertionError(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
