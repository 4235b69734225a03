import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One timed frame of an animation: a region of a role image placed relative to the sprite's
 * anchor (bottom centre), drawn for a number of frames, with its hit box and body box. The art is
 * stored facing right; direction 0 (left) draws it mirrored about the anchor.
 */
public final class AnimationPart {
    private static final int MIRROR = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;

    private byte image;
    private short clipX, clipY, clipW, clipH;
    private short drawX, drawY;
    private byte duration;
    private int frame;
    private int[] hitBox;
    private int[] bodyBox;

    /**
     * Box arrays are shared, as nothing writes them; the frame count starts again so each sprite
     * times its own parts.
     */
    public final void copyFrom(final AnimationPart part) {
        image = part.image;
        clipX = part.clipX;
        clipY = part.clipY;
        clipW = part.clipW;
        clipH = part.clipH;
        drawX = part.drawX;
        drawY = part.drawY;
        duration = part.duration;
        hitBox = part.hitBox;
        bodyBox = part.bodyBox;
        frame = 0;
    }

    /**
     * Reads byte image, shorts clipX, clipY, clipW, clipH, drawX, drawY, byte duration, then the
     * hit box and the body box as four shorts each.
     */
    public final void load(final DataInputStream dis) throws IOException {
        image = dis.readByte();
        clipX = dis.readShort();
        clipY = dis.readShort();
        clipW = dis.readShort();
        clipH = dis.readShort();
        drawX = dis.readShort();
        drawY = dis.readShort();
        duration = dis.readByte();
        hitBox = readBox(dis);
        bodyBox = readBox(dis);
        frame = 0;
    }

    private static int[] readBox(final DataInputStream dis) throws IOException {
        int[] box = new int[4];
        for (int i = 0; i < 4; i++) {
            box[i] = dis.readShort();
        }
        return box;
    }

    /**
     * Nothing is drawn for a negative image index or an image the stage did not load. The clip is
     * set to the part, as TileMap leaves its last region as the clip; callers reset it after.
     */
    public final void draw(final Graphics g, final int x, final int y, final int param) {
        Image img;
        if (image < 0 || GameData.roleImages == null || (img = GameData.roleImages[image]) == null) {
            return;
        }
        int left = param == 0 ? x - drawX - clipW : x + drawX;
        g.setClip(left, y + drawY, clipW, clipH);
        g.drawRegion(img, clipX, clipY, clipW, clipH, param == 0 ? MIRROR : 0, left, y + drawY, 0);
    }

    /**
     * Draws and counts one frame; returns true once the part has lasted its duration, and then
     * starts counting again.
     */
    public final boolean drawStep(final Graphics g, final int x, final int y, final int param) {
        draw(g, x, y, param);
        if (++frame >= duration) {
            frame = 0;
            return true;
        }
        return false;
    }

    /** x, y, w, h relative to the anchor. */
    public final int[] getHitBox() {
        return hitBox;
    }

    /** x, y, w, h relative to the anchor, for direction 0; GameScene mirrors it for direction 1. */
    public final int[] getBodyBox() {
        return bodyBox;
    }
}
