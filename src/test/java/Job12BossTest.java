import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: the boss stage (walk-in, lines, boss bar, closing lines, exit) and the special stage,
 * which 纯爷们 offers past level 2 and whose four battles lead back to the hub the hero came from.
 * Stages are entered the way the program moves between them.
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
        assertEquals(GameData.gateColumns[1], hero.posX / 16);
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

        // 纯爷们 at level 2 (after chapter 1): his lines end and no list follows.
        Game.unlockStages();
        assertEquals(2, GameScene.level);
        Emu.hold(Emu.RIGHT, "纯爷们", () -> Game.scene().collidedIndex == 2);
        Emu.key(53);
        Emu.repeat("纯爷们's last line", () -> GameCanvas.screenId == 23, () -> {
            if (Game.dialog().isActive()) {
                Emu.key(53);
            }
        });
        Emu.drain(Emu.display()); // the frame that ended his lines is over
        assertFalse(Game.dialog().isActive());

        // As after chapter 2, his list's 进入 starts the special stage's first battle.
        GameScene.level = 3;
        Game.talk(Emu.RIGHT, 2, 23);
        assertTrue(Game.text(Game.dialog()).contains(GameData.stageNames[6]));
        Emu.key(Emu.FIRE);
        Game.play(1);
        assertEquals(6, GameCanvas.chapter);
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
