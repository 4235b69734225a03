import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a battle: walk, pick up, jump, attack (5), special (7), heal (1); enemies take damage. */
public class Job10BattleTest {
    @Test
    public void walkPickUpAttackSpecialHeal() {
        Game.chapterTwoBattle();
        assertEquals(2, GameCanvas.chapter);
        GameScene scene = Game.scene();
        Sprite hero = scene.heroSprite;

        // The stage runs right to left; a wing lies on the way.
        Emu.hold(Emu.LEFT, "wing", () -> GameData.itemCounts[0] == 1);
        Emu.key(Emu.UP);
        assertEquals(6, hero.state);
        Emu.waitFor("landing", () -> hero.state == 0);

        Sprite[] units = (Sprite[]) Emu.get(scene, "units");
        // Walks on until an enemy stands within the hero's reach ahead, then strikes until a blow lands.
        Emu.hold(Emu.LEFT, "an enemy in reach", () -> {
            for (Sprite unit : units) {
                int ahead = hero.posX - unit.posX;
                if (unit._len == 9 && ahead > 8 && ahead < 36 && Math.abs(unit.posY - hero.posY) < 16) {
                    return true;
                }
            }
            return false;
        });
        Emu.repeat("an enemy hit", () -> {
            for (Sprite unit : units) {
                if (unit._len == 9 && unit.hitPoints < unit.maxHitPoints) {
                    return true;
                }
            }
            return false;
        }, () -> {
            Emu.key(53);
            Emu.pause(50);
        });

        Emu.waitFor("attack over", () -> hero.state == 0);
        Emu.key(55);
        assertEquals(24, hero.state);
        Emu.waitFor("rage spent", () -> GameScene.rage < 250);
        Emu.waitFor("special over", () -> hero.state != 24);

        scene.lastDamageTime = System.currentTimeMillis(); // the guard after a hit: no blow lands meanwhile
        GameScene.heroHealth = 10;
        Emu.key(49);
        assertEquals(0, GameData.itemCounts[0]);
        assertEquals(10 + GameData.statValues[0] / 4, GameScene.heroHealth);
    }
}
