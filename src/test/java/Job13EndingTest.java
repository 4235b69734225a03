import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 13: after chapter 5's boss, the ending; −7 pays the reward, raises the level and returns to the
 * title. Job 5: from the level the ending saved, continue offers a page choice.
 */
public class Job13EndingTest {
    @Test
    public void endingPaysAndReturnsToTitle() {
        Game.newGame();
        Game.unlockStages();
        Game.stage(5, 0); // the hub saves level 5
        Game.stage(5, 3);
        BattleRulesTest.cutscene();
        BattleRulesTest.defeatBoss();
        Emu.waitFor("ending", () -> (Boolean) Emu.get(MainCanvas.gameCanvas, "endingActive"));
        assertEquals(2, ((String[][]) Emu.get(MainCanvas.gameCanvas, "endingText")).length);

        int experience = GameScene.experience;
        int reward = Game.scene().killReward;
        assertEquals(5, GameScene.level);
        Emu.key(Emu.SOFT_R);
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);
        assertEquals(experience + reward, GameScene.experience);
        assertEquals(6, GameScene.level);

        // Job 5: continue reads the saved level 6 and offers two pages, the newest chosen; by
        // MainCanvas's rule page 1 plays chapter 5 (level 6 is past its five) and page 2 chapter 1.
        assertEquals(5, page(1));
        Emu.key(Emu.SOFT_L, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // 返回主菜单
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);
        assertEquals(1, page(2));
    }

    /** From the title, continue (the level as a new run holds it) on the page; the chapter whose hub plays. */
    private static int page(int page) {
        GameScene.level = 0;
        Emu.repeat("continue highlighted", () -> Emu.top() == 1, () -> Emu.key(Emu.DOWN));
        Emu.key(Emu.FIRE);
        assertEquals(6, GameScene.level);
        assertTrue(MainCanvas.instance.multiPage);
        assertEquals(3, MainCanvas.textPanel.getCursor());
        Emu.repeat("page " + page, () -> MainCanvas.textPanel.getCursor() == page + 1, () -> Emu.key(Emu.DOWN));
        Emu.key(Emu.FIRE);
        Game.play(0);
        return GameCanvas.chapter;
    }
}
