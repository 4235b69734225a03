import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the tutorial: teach lines, three presses of 5, one of 7, then free play. */
public class Job11TutorialTest {
    /** Reads the teach lines shown with 5 until the step waits for its key. */
    private static void lines(int step) {
        Emu.waitFor("teach line", () -> Game.dialog().isActive());
        Emu.repeat("step " + step + " waiting for its key", () -> GameData.tutorialSteps[step] == 2, () -> {
            Emu.key(53);
            Emu.pause(50);
        });
    }

    /** One press of 5, and the strike played out. */
    private static void strike() {
        Emu.key(53);
        Emu.waitFor("strike", () -> Game.scene().heroSprite.state == 0);
    }

    @Test
    public void teachLinesThenFreePlay() {
        Game.newGame();
        Game.talk(Emu.RIGHT, 1, 17);
        Emu.key(Emu.FIRE);
        Game.play(1);
        assertTrue(GameCanvas.tutorialOn);

        lines(0);
        strike();
        strike();
        assertEquals(2, GameData.tutorialSteps[0]);
        strike();
        assertEquals(3, GameData.tutorialSteps[0]);

        lines(1);
        strike();
        assertEquals(2, GameData.tutorialSteps[1]);
        Emu.key(55);
        assertEquals(3, GameData.tutorialSteps[1]);

        Emu.waitFor("teach line", () -> Game.dialog().isActive());
        Emu.repeat("end of the tutorial", () -> !GameCanvas.tutorialOn, () -> {
            Emu.key(53);
            Emu.pause(50);
        });
        // The next 5 that a frame sees (so it is held) shows the last teach line; then play is free.
        // A direction pressed during a strike is not taken, so the walk waits for the strike's end.
        Emu.hold(53, "last teach line", () -> GameData.tutorialSteps[3] == 3);
        Emu.repeat("last teach line closed", () -> !Game.dialog().isActive(), () -> Emu.key(53));
        Emu.waitFor("strike played out", () -> Game.scene().heroSprite.state == 0);
        int x = Game.scene().heroSprite.posX;
        Emu.hold(Emu.RIGHT, "free walk", () -> Game.scene().heroSprite.posX > x);
    }
}
