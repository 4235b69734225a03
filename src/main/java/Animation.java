/*
 * Plays a sequence of AnimationPart frames that are read from a stream or deep-copied from another
 * Animation. play draws the part at count and moves count on only when that part's drawStep
 * returns true and the game is not paused. Mode 1 always draws part 0, mode 2 steps backwards and
 * wraps, and any other mode steps forwards and wraps; mode 0 also returns true at each wrap.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
	public AnimationPart[] parts;
	/**
	 * Index of the part being played. Sprite reads parts[count] for its hit and body boxes.
	 */
	public int count;
	protected byte partCount;

	public final void copyFrom(final Animation animation) {
        this.partCount = animation.partCount;
        this.parts = new AnimationPart[this.partCount];
        for (int i = 0; i - this.partCount < 0; ++i) {
            (this.parts[i] = new AnimationPart()).copyFrom(animation.parts[i]);
        }
    }

    public final void load(final DataInputStream dis) {
        try {
            this.partCount = dis.readByte();
            this.parts = new AnimationPart[this.partCount];
            for (int i = 0; i - this.partCount < 0; ++i) {
                (this.parts[i] = new AnimationPart()).load(dis);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final boolean play(final Graphics graphics, final int offsetX, final int offsetY, final int direction, final int mode) {
        if (mode - 1 == 0) {
            this.parts[0].draw(graphics, offsetX, offsetY, direction);
        }
        else if (mode - 2 == 0) {
            if (this.parts[this.count].drawStep(graphics, offsetX, offsetY, direction) && !GameCanvas.paused) {
                // Wraps before decrementing: with 3 parts, count 0 becomes 3 and then 2.
                if (this.count <= 0) {
                    this.count = this.partCount;
                }
                --this.count;
            }
        }
        else if (this.parts[this.count].drawStep(graphics, offsetX, offsetY, direction) && !GameCanvas.paused && ++this.count - this.partCount >= 0) {
            this.count = 0;
            if (mode == 0) {
                return true;
            }
        }
        return false;
    }
}
