import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battle rules: damage and defence, the stage index, item pickup and the exits. */
public class BattleRulesTest {
    @BeforeClass
    public static void hub() {
        Game.newGame();
        Game.unlockStages();
    }

    static Sprite[] units() {
        return (Sprite[]) Emu.get(Game.scene(), "units");
    }

    /** The first (or last) exit column of the hero's floor row. */
    static int exit(boolean last) {
        byte[] row = ((byte[][]) Emu.get(Game.scene(), "collisionGrid"))[Game.scene().heroSprite.posY / 16];
        int found = -1;
        for (int col = 0; col < row.length; col++) {
            if (row[col] <= -100 && row[col] >= -122 && (found < 0 || last)) {
                found = col;
            }
        }
        return found;
    }

    /** Puts the hero three tiles before the exit at the end he faces, and walks him on. */
    static void walkToExit(boolean right) {
        Game.scene().heroSprite.posX = (right ? exit(false) - 3 : exit(true) + 3) * 16 + 8;
        Emu.hold(right ? Emu.RIGHT : Emu.LEFT, "exit", () -> Game.scene().loadPending);
    }

    /** Reads the boss stage's opening lines with 5. */
    static void cutscene() {
        Emu.repeat("end of the opening lines", () -> !GameCanvas.cutsceneOn, () -> {
            Emu.key(53);
            Emu.pause(100);
        });
    }

    /**
     * Strikes the boss with 5 until it falls (its hit points cut to 1 to keep it short), then reads
     * the closing lines. The hero is kept inside the program's 2 s guard after a hit, so no blow
     * of the boss or its summons lands meanwhile.
     */
    static void defeatBoss() {
        GameScene scene = Game.scene();
        Sprite boss = units()[GameData.bossUnitIndices[GameCanvas.chapter]];
        boss.hitPoints = 1;
        Emu.repeat("boss down", () -> scene.exitTriggered, () -> {
            scene.lastDamageTime = System.currentTimeMillis();
            scene.heroSprite.posX = boss.posX + (scene.heroSprite.direction == 1 ? -20 : 20);
            Emu.key(53);
            Emu.pause(100);
        });
        Emu.repeat("end of the closing lines", () -> !GameCanvas.endingOn, () -> {
            Emu.key(53);
            Emu.pause(50);
        });
        Emu.waitFor("play", () -> !scene.stageLocked || GameCanvas.chapter == 5);
    }

    /** Frames count from 0, so the frame numbered as the count is past the last: the sprite keeps the frame it shows. */
    @Test
    public void frameAtTheCountKeepsTheFrameShown() {
        Sprite sprite = new Sprite();
        sprite.initFrom(Game.scene().heroSprite, (byte) 1, (byte) 2);
        int[] box = sprite.getHitBox();
        sprite.setAnimation(sprite._len, -1, 0);
        assertArrayEquals(box, sprite.getHitBox());
    }

    @Test
    public void damageAndDefence() {
        assertEquals(10, GameData.getDefenseReduction(30, 10));
        assertEquals(2, GameData.getDefenseReduction(5, 10));
        assertEquals(2, GameData.getDefenseReduction(13, 10));

        Game.stage(2, 1);
        GameScene scene = Game.scene();
        Sprite hero = scene.heroSprite;
        Sprite enemy = null;
        for (Sprite unit : units()) {
            if (unit._len == 9 && (enemy == null || Math.abs(unit.posX - hero.posX) < Math.abs(enemy.posX - hero.posX))) {
                enemy = unit;
            }
        }
        Sprite target = enemy;
        // The hero faces left in this stage; he stands right of the enemy and strikes.
        hero.posX = target.posX + 20;
        hero.posY = target.posY;
        int health = GameScene.heroHealth;
        int attack = GameData.statValues[1] + GameData.weaponLevel * 20 + GameData.bonusAttack + GameData.equipmentBonus[1];
        int hit = GameData.getDefenseReduction(attack, target.defense) << 1;
        Emu.repeat("enemy hit", () -> target.hitPoints != target.maxHitPoints, () -> {
            Emu.key(53);
            Emu.pause(50);
        });
        assertTrue(target.hitCount == hit || target.hitCount == hit << 1);
        assertEquals(0, (target.maxHitPoints - target.hitPoints) % hit);

        // The enemy strikes back: twice its attack less the hero's defence, halved.
        Emu.waitFor("enemy hit", () -> GameScene.heroHealth < health);
        int defence = GameData.statValues[2] + GameData.bonusDefense + GameData.equipmentBonus[2];
        assertEquals(GameData.getDefenseReduction(target.attack, defence) << 1, hero.hitCount);
    }

    @Test
    public void stageIndexScalesUnits() {
        assertEquals(1, GameData.getStageIndex(1, 1));
        assertEquals(8, GameData.getStageIndex(2, 3));
        assertEquals(96, GameData.getStageIndex(5, 1));

        Game.stage(3, 2);
        for (Sprite unit : units()) {
            if (unit != Game.scene().heroSprite) {
                assertEquals(1800, unit.maxHitPoints);
                assertEquals(45, unit.attack);
                assertEquals(15, unit.defense);
            }
        }
        Game.stage(3, 3);
        Sprite boss = units()[GameData.bossUnitIndices[3]];
        assertEquals(9000, boss.maxHitPoints);
        assertEquals(90, boss.attack);
        assertEquals(9000, Game.scene().bossMaxHp);
    }

    @Test
    public void pickupOfEachItemKind() {
        Game.stage(1, 2);
        GameScene scene = Game.scene();
        int max = GameData.statValues[0];
        boolean[] seen = new boolean[10];
        for (Sprite item : units()) {
            if (item._len != 2) {
                continue;
            }
            int type = item.animations[1].partCount - 1;
            int wings = GameData.itemCounts[0];
            int stones = type >= 2 && type <= 6 ? GameData.gemCounts[type - 2] : 0;
            GameScene.heroHealth = 10;
            GameScene.rage = 0;
            scene.lastDamageTime = System.currentTimeMillis();
            scene.heroSprite.posX = item.posX;
            scene.heroSprite.posY = item.posY - 16;
            Emu.waitFor("pickup", () -> item.state == 7);
            switch (type) {
                case 0:
                    assertEquals(wings + 1, GameData.itemCounts[0]);
                    break;
                case 7:
                    assertEquals(10 + max / 2, GameScene.heroHealth);
                    break;
                case 8:
                    assertEquals(max, GameScene.heroHealth);
                    break;
                case 9:
                    assertEquals(250, GameScene.rage);
                    break;
                default:
                    assertEquals(stones + 1, GameData.gemCounts[type - 2]);
            }
            seen[type] = true;
        }
        assertTrue(seen[0] && seen[6] && seen[7] && seen[8] && seen[9]);
    }

    @Test
    public void exitToNextStageAndChapter() {
        Game.stage(1, 2);
        walkToExit(true);
        Game.play(3);
        assertEquals(1, GameCanvas.chapter);

        // The boss stage's exit opens only once the boss is down.
        cutscene();
        Game.scene().heroSprite.posX = exit(false) * 16 + 8;
        Emu.press(Emu.RIGHT);
        Emu.pause(500);
        Emu.release(Emu.RIGHT);
        assertFalse(Game.scene().loadPending);
        Game.scene().exitTriggered = true;
        walkToExit(true);
        Game.play(0);
        assertEquals(2, GameCanvas.chapter);

        // The special stage's last battle returns to the hub the hero came from.
        Game.stage(6, 4);
        cutscene();
        Game.scene().exitTriggered = true;
        walkToExit(true);
        Game.play(0);
        assertEquals(2, GameCanvas.chapter);
    }
}
