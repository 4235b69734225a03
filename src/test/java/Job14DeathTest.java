import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: death opens the revive prompt; refusing it offers a retry or the way back to the hub. */
public class Job14DeathTest {
    /** Hit points run out; the hero dies when it next lands, and the prompt follows. */
    private static void die() {
        GameScene.heroHealth = 0;
        Emu.key(Emu.UP);
        Emu.waitFor("revive prompt", () -> GameCanvas.screenId == 13 && Game.dialog().isActive());
        assertTrue(Game.text(Game.dialog()).startsWith("立即原地复活"));
        Emu.key(Emu.SOFT_R);
        assertEquals(16, GameCanvas.screenId);
    }

    @Test
    public void retryThenBackToHub() {
        Game.chapterTwoBattle();
        int x = Game.scene().heroSprite.posX;

        GameScene.rage = 0;
        die();
        Emu.key(Emu.SOFT_L);
        Game.play(1);
        assertEquals(2, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(x, Game.scene().heroSprite.posX);
        assertEquals(GameData.statValues[0], GameScene.heroHealth);
        assertEquals(250, GameScene.rage);

        die();
        Emu.key(Emu.SOFT_R);
        Game.play(0);
        assertEquals(2, GameCanvas.chapter);
    }
}
