import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: walk the hub, talk to a character with 5; at the end of its lines its screen opens. */
public class Job07HubTest {
    @Test
    public void walkTalkViewMenuThenStageList() {
        Game.newGame();
        int x = Game.scene().heroSprite.posX;
        Emu.hold(Emu.LEFT, "walk left", () -> Game.scene().heroSprite.posX < x);

        // 小乔's view menu: a row opens its help page over the list.
        Game.talk(Emu.RIGHT, 3, 18);
        Emu.key(Emu.DOWN, Emu.FIRE);
        assertTrue(Game.menu().isActive());
        assertTrue(Game.text(Game.menu()).startsWith(GameData.viewTitles[1]));
        Emu.key(Emu.FIRE, Emu.SOFT_R);
        assertFalse(Game.dialog().isActive());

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
