import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the function menu (−7) with upgrade, 箱神, items and the SMS shop. */
public class Job08FunctionMenuTest {
    @Test
    public void upgradeTreasureItemsShop() {
        Game.newGame();
        GameScene.experience = 1000; // as kills earn it

        // Upgrade: a held key moves more experience each frame, up to the level-up.
        Emu.key(Emu.SOFT_R);
        assertEquals(11, GameCanvas.screenId);
        Emu.key(Emu.FIRE);
        assertEquals(15, GameCanvas.screenId);
        int[] step = {0};
        Emu.hold(Emu.FIRE, "level 2", () -> {
            step[0] = Math.max(step[0], (Integer) Emu.get(MainCanvas.gameCanvas, "stepAmount"));
            return GameData.statLevels[0] == 2;
        });
        assertTrue(step[0] > 1);
        assertEquals(900, GameScene.experience);
        assertEquals(200, GameData.baseCap[0]);
        assertEquals(110, GameData.statValues[0]);
        assertTrue(Game.text(Game.menu()).startsWith("升级成功"));
        Emu.key(Emu.FIRE, Emu.SOFT_R);

        // 箱神: a treasure not owned cannot be worn.
        Emu.key(Emu.SOFT_R, Emu.DOWN, Emu.FIRE);
        assertEquals(20, GameCanvas.screenId);
        Emu.key(Emu.FIRE);
        assertTrue(Game.menu().isActive());
        assertEquals("找飞空艇的擎天柱合成此宝珠，才可佩带", Game.text(Game.menu()));
        assertEquals(GameData.gemsOwned.length, GameData.equipmentType);
        Emu.key(Emu.FIRE, Emu.SOFT_R);

        // Items: six of the first material give three points of its stat.
        GameData.gemCounts[0] = 6; // collected in battle
        Emu.key(Emu.SOFT_R, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(19, GameCanvas.screenId);
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertEquals(0, GameData.gemCounts[0]);
        assertEquals(3, GameData.equipmentBonus[0]);
        assertEquals(113, GameData.statValues[0]);
        Emu.key(Emu.FIRE, Emu.SOFT_R);

        // SMS shop.
        Emu.key(Emu.SOFT_R, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        assertEquals(12, GameCanvas.screenId);
        assertTrue(Game.text(Game.dialog()).startsWith("短信商城"));
    }
}
