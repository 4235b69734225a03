import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: the boss stage (walk-in, lines, boss bar, closing lines, exit) and the special stage,
 * whose four battles lead back to the hub the hero came from. Stages are entered the way the
 * program moves between them.
 */
public class Job12BossTest {
    @Test
    public void bossStageThenSpecialStage() {
        Game.newGame();
        Game.stage(1, 3);
        GameScene scene = Game.scene();
        Sprite hero = scene.heroSprite;
        int x = hero.posX;
        assertTrue(GameCanvas.cutsceneOn);
        Emu.waitFor("walk-in and lines", () -> Game.dialog().isActive());
        assertEquals(GameData.slotTypeB[1], hero.posX / 16);
        assertTrue(hero.posX > x);
        BattleRulesTest.cutscene();
        assertFalse(scene.stageLocked);

        Emu.hold(Emu.RIGHT, "boss hit", () -> {
            Emu.key(53);
            return scene.bossHealth < scene.bossMaxHp;
        });
        BattleRulesTest.defeatBoss();
        BattleRulesTest.walkToExit(true);
        Game.play(0);
        assertEquals(2, GameCanvas.chapter);

        Game.unlockStages();
        Game.stage(6, 1);
        BattleRulesTest.walkToExit(false);
        Game.play(2);
        BattleRulesTest.walkToExit(true);
        Game.play(3);
        BattleRulesTest.walkToExit(false);
        Game.play(4);
        Sprite minion = BattleRulesTest.units()[0];
        BattleRulesTest.cutscene();
        Emu.waitFor("summons", () -> minion.state != 0);
        BattleRulesTest.defeatBoss();
        BattleRulesTest.walkToExit(true);
        Game.play(0);
        assertEquals(2, GameCanvas.chapter);
    }
}
