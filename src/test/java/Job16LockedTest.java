import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: unpaid, chapter 2 stays locked at level 2 and stat upgrades stop at levels 5 and 15. */
public class Job16LockedTest {
    /** Upgrades HP one level with a held key and closes the level-up notice. */
    private static void levelUp() {
        int next = GameData.statLevels[0] + 1;
        Emu.hold(Emu.FIRE, "level " + next, () -> GameData.statLevels[0] == next);
        Emu.key(Emu.FIRE);
    }

    /** At the gate the upgrade key opens a purchase; the unpaid answer changes nothing. */
    private static void gate(int level, String prompt) {
        int experience = GameScene.experience;
        Emu.key(Emu.FIRE);
        assertTrue(Game.text(Game.menu()).startsWith(prompt));
        Emu.key(Emu.SOFT_L);
        Game.answered();
        assertEquals(level, GameData.statLevels[0]);
        assertEquals(experience, GameScene.experience);
        assertEquals(0, GameData.expProgress[0]);
    }

    @Test
    public void lockedUnpaid() {
        Game.newGame();
        GameScene.experience = 11000; // as kills earn it
        Emu.key(Emu.SOFT_R, Emu.FIRE);
        while (GameData.statLevels[0] < 5) {
            levelUp();
        }
        gate(5, "购买生命");
        assertFalse(GameData.unlockedStages[0]);

        // Levels 6 to 15 need the extension, bought here with two paid sends.
        Emu.key(Emu.FIRE, Emu.SOFT_L);
        Game.paid();
        Emu.key(Emu.SOFT_L);
        Game.paid();
        assertTrue(GameData.unlockedStages[0]);
        Emu.key(Emu.FIRE);
        while (GameData.statLevels[0] < 15) {
            levelUp();
        }
        gate(15, "购买解除生命");
        assertFalse(GameData.claimedRewards[0]);
        Emu.key(Emu.SOFT_R);

        // Chapter 2 at level 2: the stage list asks for the unlock and stays in the hub.
        GameScene.level = 2; // as after chapter 1
        Game.talk(Emu.RIGHT, 1, 17);
        Emu.key(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("unlock prompt", () -> Game.menu().isActive());
        assertTrue(Game.text(Game.menu()).startsWith("开启所有的关卡"));
        Emu.key(Emu.SOFT_L);
        Game.answered();
        assertFalse(GameData.isMuted);
        Emu.key(Emu.FIRE);
        Emu.waitFor("unlock prompt again", () -> Game.menu().isActive());
        assertFalse(Game.scene().loadPending);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(0, GameCanvas.gameMode);
    }
}
