import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: after chapter 5's boss, the ending; −7 pays the reward, raises the level and returns to the title. */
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

        int gold = GameScene.gold;
        int reward = Game.scene().difficultyLevel;
        assertEquals(5, GameScene.level);
        Emu.key(Emu.SOFT_R);
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);
        assertEquals(gold + reward, GameScene.gold);
        assertEquals(6, GameScene.level);
    }
}
