import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a new game over a save asks first, then the story, the loader with its bar and tip, and the chapter 1 hub. */
public class Job04NewGameTest {
    @Test
    public void confirmStoryLoaderHub() {
        // The first new game has no save to ask about; reaching the hub saves.
        Game.newGame();
        Emu.key(Emu.SOFT_L, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // system menu: back to the title
        Emu.waitFor("title", () -> Emu.shown() == MainCanvas.instance);

        Emu.key(Emu.UP, Emu.FIRE);
        assertTrue(MainCanvas.textPanel.isActive());
        assertEquals(0, MainCanvas.instance.introTime);
        Emu.key(Emu.SOFT_L);
        assertNotEquals(0, MainCanvas.instance.introTime);
        assertEquals(5, ((String[][]) Emu.get(MainCanvas.instance, "storyLines")).length);

        Emu.key(Emu.SOFT_R);
        LoadingScreen loader = MainCanvas.loadingScreen;
        assertSame(loader, Emu.shown());
        Game.play(0);
        assertEquals(53, Emu.get(loader, "progress"));
        assertEquals(1, GameCanvas.chapter);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(1, GameScene.level);
        assertEquals(40, GameScene.mapWidth);
    }
}
