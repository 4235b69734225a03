import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: walk the hub, talk to a character with 5; at the end of its lines its screen opens: 小乔's
 * views, 擎天柱's crafting, 箱神's treasures, 剑圣's forge, 兽大大's stage list.
 */
public class Job07HubTest {
    /** A notice opened over the character's screen, starting with the text; 5 closes it. */
    private static void notice(String start) {
        assertTrue(Game.menu().isActive());
        assertTrue(Game.text(Game.menu()).startsWith(start));
        Emu.key(Emu.FIRE);
    }

    @Test
    public void walkTalkEachScreenThenStageList() {
        Game.newGame();
        int x = Game.scene().heroSprite.posX;
        Emu.hold(Emu.LEFT, "walk left", () -> Game.scene().heroSprite.posX < x);

        // 小乔's view menu: a row opens its help page over the list.
        Game.talk(Emu.RIGHT, 3, 18);
        Emu.key(Emu.DOWN, Emu.FIRE);
        notice(GameData.viewTitles[1]);
        Emu.key(Emu.SOFT_R);
        assertFalse(Game.dialog().isActive());

        // 擎天柱 crafts 热血宝珠 from 12 热血符 once, and refuses it owned or short of materials.
        GameData.gemCounts[0] = 12; // collected in battle
        Game.talk(Emu.RIGHT, 5, 22);
        Emu.key(Emu.FIRE);
        notice("合成成功！");
        assertEquals(0, GameData.gemCounts[0]);
        assertEquals(1, GameData.gemsOwned[0]);
        GameData.gemCounts[0] = 12;
        Emu.key(Emu.FIRE);
        notice("你已拥有此宝珠！");
        assertEquals(12, GameData.gemCounts[0]);
        Emu.key(Emu.DOWN, Emu.FIRE);
        notice("你拥有的原料不足");
        assertEquals(0, GameData.gemsOwned[1]);
        Emu.key(Emu.SOFT_R);

        // 箱神 wears the owned treasure: HP max 100 becomes 200 (Job08 has his refusal of one not owned).
        assertEquals(100, GameData.statValues[0]);
        Game.talk(Emu.LEFT, 4, 20);
        Emu.key(Emu.FIRE);
        assertEquals(0, GameData.equipmentType);
        assertEquals(200, GameData.statValues[0]);
        Emu.key(Emu.SOFT_R);

        // 剑圣 forges the next weapon from 3 浩天石, and refuses without them.
        Game.talk(Emu.RIGHT, 6, 21);
        Emu.key(Emu.FIRE);
        notice("你拥有的原料不足");
        assertEquals(1, GameData.weaponLevel);
        GameData.gemCounts[4] = 3; // picked up
        Emu.key(Emu.FIRE);
        notice("锻造成功！\n" + GameData.weaponNames[1] + " → " + GameData.weaponNames[2]);
        assertEquals(2, GameData.weaponLevel);
        assertEquals(0, GameData.gemCounts[4]);
        Emu.key(Emu.SOFT_R);

        // 兽大大's stage list: the chosen chapter's first battle loads once the hero reaches the exit.
        Game.talk(Emu.LEFT, 1, 17);
        assertTrue(Game.text(Game.dialog()).contains(GameData.stageNames[1]));
        Emu.key(Emu.FIRE);
        Emu.waitFor("walk to the exit", () -> Game.scene().loadPending);
        assertEquals(39, Game.scene().heroSprite.posX / 16);
        Game.play(1);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(1, GameCanvas.gameMode);
    }
}
