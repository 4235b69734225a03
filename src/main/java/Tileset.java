import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A foreground tile object: an image from GameData.foregroundImages and its collision attribute
 * (0 none, 1 solid, 2 push left, 3 push right).
 */
public final class Tileset {
    private byte image;
    private byte attribute;

    /** Reads byte image index, byte attribute. */
    public final void load(final DataInputStream dis) throws IOException {
        image = dis.readByte();
        attribute = dis.readByte();
    }

    /** x, y is the cell's top-left on screen. An image that was not loaded is skipped. */
    public final void draw(final Graphics g, final int x, final int y) {
        Image img;
        if ((img = GameData.foregroundImages[image]) != null) {
            g.drawImage(img, x, y, 0);
        }
    }

    public final byte getAttribute() {
        return attribute;
    }
}
