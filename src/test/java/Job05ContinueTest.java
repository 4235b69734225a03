import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: continue reads the saved level, the loader restores progress and settings, and play resumes in that chapter's hub. */
public class Job05ContinueTest {
    @Test
    public void continueFromSave() {
        Emu.title(false);
        Emu.newGame();
        GameScene.experience = 50; // as kills would give it
        Emu.key(Emu.SOFT_L, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // exit
        Emu.waitFor("end", Emu::ended);

        // What a new run of the program would hold before loading.
        GameScene.level = 0;
        GameScene.experience = 0;
        GameData.statLevels[0] = 0;
        GameData.smsCounters[0] = 1;
        GameCanvas.chapter = 3;

        Emu.title(false);
        assertEquals(1, Emu.top());
        Emu.key(Emu.FIRE);
        Game.play(0);
        assertEquals(1, GameScene.level);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(50, GameScene.experience);
        assertEquals(1, GameData.statLevels[0]);
        assertEquals(0, GameData.smsCounters[0]);
    }
}
