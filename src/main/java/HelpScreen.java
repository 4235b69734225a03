import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's first screen: a black screen with a loading word, shown while the title canvas is
 * built. After a short moment it creates MainCanvas, starts its thread and shows it. It also ends
 * the MIDlet for the exit rows of the title menu and the in-game system menu.
 */
public final class HelpScreen extends Canvas implements Runnable {
    public static HelpScreen instance;
    private final DragonCraft midlet;

    public HelpScreen(DragonCraft midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public final void init() {
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * MainCanvas reads cover.bin, ui.bin and dialog.bin in its constructor and opens the sound
     * prompt, so it is ready when shown.
     */
    public final void run() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        new MainCanvas().startThread();
        DragonCraft.display.setCurrent(MainCanvas.instance);
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.setFont(GameData.font);
        g.drawString("\u8f7d\u5165\u4e2d\u2026", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    public final void quit() {
        midlet.quit();
    }
}
