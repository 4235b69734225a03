/*
 * Starts a new game and presses SOFT_R then FIRE to reach the upgrade screen. Each test then calls
 * the private upgradeStat with a chosen stepAmount through Game.set and Game.call. The stat helper
 * sets a stat's base cap to level × 100, and each test closes the panels it opens with a key.
 * Purchase gates are checked through pendingAction and Game.paid.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The upgrade screen's rules: the step clamp, the level-up and the purchase gates at levels 5 and 15. */
public class UpgradeRulesTest {
    @BeforeClass
    public static void upgradeScreen() {
        Game.newGame();
        Emu.key(Emu.SOFT_R, Emu.FIRE);
    }

    private static void stat(int stat, int level, int progress) {
        GameData.statLevels[stat] = level;
        GameData.expProgress[stat] = progress;
        // Need is cap minus progress, so stat(1, 1, 90) leaves 10 to the next level.
        GameData.baseCap[stat] = level * 100;
    }

    private static void upgrade(int stat, int step) {
        Game.set("stepAmount", step);
        Game.call("upgradeStat", stat);
    }

    @Test
    public void stepClampedToExperienceThenToNeed() {
        stat(1, 1, 90);
        GameScene.experience = 5;
        // Step 80 is cut to the 5 experience held: progress goes from 90 to 95.
        upgrade(1, 80);
        assertEquals(95, GameData.expProgress[1]);
        assertEquals(0, GameScene.experience);
        // With no experience left, nothing moves.
        upgrade(1, 80);
        assertEquals(95, GameData.expProgress[1]);

        GameScene.experience = 100;
        GameScene.heroHealth = 1;
        GameScene.rage = 0;
        // Step 80 is cut to the 5 still needed: experience goes from 100 to 95, and the stat
        // levels up with progress 0 and cap 200.
        upgrade(1, 80);
        assertEquals(95, GameScene.experience);
        assertEquals(2, GameData.statLevels[1]);
        assertEquals(0, GameData.expProgress[1]);
        assertEquals(200, GameData.baseCap[1]);
        assertEquals(GameData.baseHp[1] + 2 * GameData.statIncrements[1], GameData.statValues[1]);
        assertEquals(GameData.statValues[0], GameScene.heroHealth);
        assertEquals(250, GameScene.rage);
        assertTrue(Game.text(Game.menu()).startsWith("升级成功"));
        // Closes the success panel.
        Emu.key(Emu.FIRE);
    }

    @Test
    public void critGainsOnePointPerLevel() {
        stat(3, 1, 99);
        GameData.statValues[3] = 10; // raised by materials before
        GameScene.experience = 1;
        upgrade(3, 1);
        assertEquals(2, GameData.statLevels[3]);
        // The value goes from 10 to 11, so the level-up adds one point to the current value rather
        // than resetting it.
        assertEquals(11, GameData.statValues[3]);
        Emu.key(Emu.FIRE);
    }

    /** The gate opens a prompt for that stat's purchase and spends nothing. */
    private static void gated(int stat, int pending) {
        GameScene.experience = 1000;
        upgrade(stat, 50);
        assertTrue(Game.menu().isActive());
        assertEquals((byte) pending, Emu.get(MainCanvas.gameCanvas, "pendingAction"));
        assertEquals(1000, GameScene.experience);
        assertEquals(0, GameData.expProgress[stat]);
        Emu.key(Emu.SOFT_R);
    }

    private static void open(int stat) {
        GameScene.experience = 1000;
        upgrade(stat, 50);
        assertEquals(50, GameData.expProgress[stat]);
        GameData.expProgress[stat] = 0;
    }

    @Test
    public void gatesAtLevelsFiveAndFifteen() {
        stat(1, 5, 0);
        stat(2, 5, 0);
        gated(2, 9);
        // The extension bought for stat 2 opens level 5 of stat 2 alone.
        upgrade(2, 50);
        // Two SOFT_L presses, each answered by Game.paid, complete the purchase for stat 2.
        Emu.key(Emu.SOFT_L);
        Game.paid();
        Emu.key(Emu.SOFT_L);
        Game.paid();
        open(2);
        // Stat 1 at level 5 is still gated, with its own action 8.
        gated(1, 8);
        stat(2, 15, 0);
        // At level 15, stat 2 meets the second gate, action 13, despite its extension.
        gated(2, 13);

        // The full version opens both gates of every stat.
        Emu.key(Emu.SOFT_R, Emu.SOFT_L, Emu.FIRE, Emu.SOFT_L);
        // Answered paid twice, like the extension, which sets fullVersion.
        Game.paid();
        Emu.key(Emu.SOFT_L);
        Game.paid();
        assertTrue(GameData.fullVersion);
        open(1);
        open(2);
    }
}
