/*
 * Drives TextPanel through setup and handleKey, and reads its private lineRanges, scrollPos and
 * visibleLines with Emu.get. The panel helper builds a fresh panel, resets screenId and the shared
 * result, and passes a callback that stores each answer in result. press uses that callback to
 * learn what a single key produced. The mode argument selects how keys are answered (the tests use
 * 0, 2, 3 and 4), and rows gives a menu's entry count.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text panel: wrapping to the 153 px text width, scrolling, the menu cursor and the results of each key. */
public class TextPanelTest {
    /**
     * The last answer handed to the panel's callback; 0 means none yet.
     */
    private static byte result;

    @BeforeClass
    public static void start() {
        Emu.start();
    }

    private static TextPanel panel(String text, int mode, int rows) {
        // Reset because results() switches to screen 15, which changes how FIRE is handled.
        GameCanvas.screenId = 0;
        result = 0;
        TextPanel panel = new TextPanel();
        panel.setup(text.toCharArray(), "确定", "返回", (byte) mode, rows, r -> result = r);
        return panel;
    }

    private static String[] lines(TextPanel panel) {
        String text = Game.text(panel);
        // Each range is a start offset and a length into the panel's text.
        int[][] ranges = (int[][]) Emu.get(panel, "lineRanges");
        String[] lines = new String[ranges.length];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(ranges[i][0], ranges[i][0] + ranges[i][1]);
        }
        return lines;
    }

    private static int width(String s) {
        return GameData.font.stringWidth(s);
    }

    @Test
    public void wrapping() {
        // Empty text gives no lines, and a newline ends its line while staying part of it.
        assertEquals(0, lines(panel("", 2, 0)).length);
        assertArrayEquals(new String[] {"一二三\n", "四五六"}, lines(panel("一二三\n四五六", 2, 0)));

        // A long text with no newline, so every break must come from the width rule alone.
        String text = "";
        for (int i = 0; i < 4; i++) {
            text += "a一二三四五六七八九十一二三四五六";
        }
        String[] lines = lines(panel(text, 2, 0));
        assertEquals(text, String.join("", lines));
        // Each line fits in 153 px, and each break is as late as possible: adding the next line's
        // first character would overflow.
        for (int i = 0; i < lines.length; i++) {
            assertTrue(width(lines[i]) <= 153);
            if (i + 1 < lines.length) {
                assertTrue(width(lines[i] + lines[i + 1].charAt(0)) > 153);
            }
        }
    }

    private static int scroll(TextPanel panel, int key) {
        panel.handleKey(key);
        return (Integer) Emu.get(panel, "scrollPos");
    }

    @Test
    public void scrolling() {
        String text = "";
        for (int i = 0; i < 30; i++) {
            text += i + "\n";
        }
        TextPanel panel = panel(text, 2, 0);
        int visible = (Integer) Emu.get(panel, "visibleLines");
        // Keeping visible below 25 makes 25 − visible positive, so the UP step checked below is
        // not clamped at 0.
        assertTrue(visible < 25);
        // One DOWN moves five lines, from 0 to 5.
        assertEquals(5, scroll(panel, Emu.DOWN));
        for (int i = 0; i < 6; i++) {
            scroll(panel, Emu.DOWN);
        }
        // Eight DOWNs would reach 40, but the position is clamped to 30 − visible, the last full
        // page.
        assertEquals(30 - visible, scroll(panel, Emu.DOWN));
        // UP moves back five from the clamped end.
        assertEquals(25 - visible, scroll(panel, Emu.UP));
        for (int i = 0; i < 6; i++) {
            scroll(panel, Emu.UP);
        }
        // Eight UPs in all hold the position at 0, never below it.
        assertEquals(0, scroll(panel, Emu.UP));
        // Text shorter than the view does not scroll.
        assertEquals(0, scroll(panel("一\n二", 2, 0), Emu.DOWN));

        // A menu's cursor runs over its rows, 2 to rows + 1, and wraps both ways.
        panel = panel("菜单\n\n一\n二\n三\n四\n", 3, 4);
        // Starts on row 2, the first entry after the title and the blank line.
        assertEquals(2, panel.getCursor());
        panel.handleKey(Emu.UP);
        // UP from the first row wraps to rows + 1, here 5.
        assertEquals(5, panel.getCursor());
        panel.handleKey(Emu.DOWN);
        assertEquals(2, panel.getCursor());
        panel.handleKey(Emu.DOWN);
        assertEquals(3, panel.getCursor());
        assertTrue(panel.isActive());
    }

    /** The result of the key, or 0 when there was none; a panel closes exactly when it answers. */
    private static int press(TextPanel panel, int key) {
        boolean open = panel.isActive();
        result = 0;
        panel.handleKey(key);
        assertEquals(open && result == 0, panel.isActive());
        return result;
    }

    @Test
    public void results() {
        // Mode 0 answers 100 to SOFT_L or FIRE and 101 to SOFT_R. Mode 2 ignores SOFT_L and closes
        // with 101. Mode 4 answers 100 to FIRE or SOFT_R.
        assertEquals(100, press(panel("是否", 0, 0), Emu.SOFT_L));
        assertEquals(100, press(panel("是否", 0, 0), Emu.FIRE));
        assertEquals(101, press(panel("是否", 0, 0), Emu.SOFT_R));
        assertEquals(0, press(panel("帮助", 2, 0), Emu.SOFT_L));
        assertEquals(101, press(panel("帮助", 2, 0), Emu.FIRE));
        assertEquals(101, press(panel("帮助", 2, 0), Emu.SOFT_R));
        assertEquals(100, press(panel("通知", 4, 0), Emu.FIRE));
        assertEquals(100, press(panel("通知", 4, 0), Emu.SOFT_R));
        TextPanel menu = panel("菜单\n\n一\n二\n", 3, 2);
        // DOWN moves the cursor from 2 to 3 without answering. FIRE then answers 3 and closes the
        // panel, so a second FIRE gets nothing.
        assertEquals(0, press(menu, Emu.DOWN));
        assertEquals(3, press(menu, Emu.FIRE));
        assertEquals(0, press(menu, Emu.FIRE));
        // SOFT_L on a fresh menu picks its first row, 2, and SOFT_R backs out with 101.
        assertEquals(2, press(panel("菜单\n\n一\n二\n", 3, 2), Emu.SOFT_L));
        assertEquals(101, press(panel("菜单\n\n一\n二\n", 3, 2), Emu.SOFT_R));

        // The upgrade screen answers 103, and ignores the key while there is no experience.
        TextPanel upgrade = panel("升级\n\n生命\n", 3, 1);
        // Set after setup, because panel() resets screenId to 0.
        GameCanvas.screenId = 15;
        GameScene.experience = 0;
        assertEquals(0, press(upgrade, Emu.FIRE));
        GameScene.experience = 1;
        assertEquals(103, press(upgrade, Emu.FIRE));
        // Restored so later panels see screen 0.
        GameCanvas.screenId = 0;
    }
}
