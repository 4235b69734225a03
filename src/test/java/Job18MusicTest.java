import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: with sound on, the title, hub, battle and boss tunes play. */
public class Job18MusicTest {
    @Test
    public void tunesPlay() {
        Emu.title(true);
        assertEquals(Emu.tune("title"), Emu.playing());
        Emu.newGame();
        GameScene scene = MainCanvas.gameCanvas.player;
        assertEquals(Emu.tune("town"), Emu.playing());

        // 兽大大's stage list: chapter 1's first battle.
        Game.talk(Emu.RIGHT, 1, 17);
        Emu.key(Emu.FIRE);
        Game.play(1);
        assertEquals(Emu.tune("stage-1"), Emu.playing());

        playOnTo(2);
        playOnTo(3);
        Emu.waitFor("boss tune", () -> Emu.playing() == Emu.tune("boss"));
        assertTrue(scene.bossStage);
    }

    /** Plays the tutorial's keys and lines, and walks right (jumping where blocked) to the exit. */
    private static void playOnTo(int mode) {
        long end = System.currentTimeMillis() + 90000;
        while (GameCanvas.gameMode != mode && System.currentTimeMillis() < end) {
            GameCanvas game = MainCanvas.gameCanvas;
            if (game.dialog.isActive() || game.menu.isActive() || GameData.tutorialSteps[0] == 2) {
                Emu.key(Emu.FIRE);
            } else if (GameData.tutorialSteps[1] == 2) {
                Emu.key(55);
            } else {
                int x = game.player.heroSprite.posX;
                Emu.press(Emu.RIGHT);
                Emu.pause(300);
                if (game.player.heroSprite.posX == x) {
                    Emu.key(Emu.UP);
                    Emu.pause(300);
                }
                Emu.release(Emu.RIGHT);
            }
        }
        Game.play(mode);
    }
}
