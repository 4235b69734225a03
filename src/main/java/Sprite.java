/*
 * Models a movable game object whose position is in pixels and whose look comes from a set of
 * Animations. The animations are loaded from a stream, or deep-copied from a template sprite by
 * initFrom, which also places the sprite on a 16-pixel tile grid. moveByKey shifts the position by
 * the speed fields within the map bounds. setAnimation picks the animation, direction and play
 * mode, and draw plays it relative to a camera offset; getHitBox and getBodyBox read the part
 * currently shown.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	/**
	 * _len is the number of loaded animations and bounds the frame passed to setAnimation. The
	 * speed fields are the pixels moved by one moveByKey call.
	 */
	protected byte health, damage, hitTop, hitRight, hitBottom, _len, walkSpeed, creepSpeed, fallSpeed, climbSpeed, popupStep;
	protected byte state;
	/**
	 * Mode passed to Animation.play. draw switches it to 1 once a mode-0 animation finishes.
	 */
	private int playMode;
	protected int startX, startY, attack, defense, direction, maxHitPoints, damageRise, hitPoints, hitCount;
	protected int posX, posY;
	protected Animation[] animations;
	protected boolean visible, loop;
	private byte frameIndex;
	/**
	 * Set by setAnimation when it gets an out-of-range frame; while it is true, moveByKey does
	 * nothing.
	 */
	private boolean stopped;
	protected long lastUpdateTime, startTime, endTime, itemTime;
	
	public Sprite() {
		this.walkSpeed = 4;
		this.creepSpeed = 3;
		this.climbSpeed = 5;
		this.fallSpeed = 8;
		this.popupStep = 15;
		this.state = 0;
	}

	/**
	 * A move is applied only if the new coordinate stays strictly between 0 and the map size in
	 * pixels (tiles times 16); otherwise the sprite stays where it is instead of being clamped.
	 * Example: posX 3 with walkSpeed 4 gives 3 - 4 = -1, so there is no move.
	 */
	protected final void moveByKey(final int keyCode) {
        if (this.stopped) return;
        switch (keyCode) {
            case -3:
            case 52:
            case 106: {
                if (this.posX - this.walkSpeed > 0) {
                    this.posX -= this.walkSpeed;
                    return;
                }
                return;
            }
            case -4:
            case 54:
            case 107: {
                if (this.posX - (GameScene.mapWidth << 4) + this.walkSpeed < 0) {
                    this.posX += this.walkSpeed;
                    return;
                }
                return;
            }
            case 108: {
                if (this.posY - this.climbSpeed > 0) {
                    this.posY -= this.climbSpeed;
                    return;
                }
                return;
            }
            case 101:
            case 109: {
                if (this.posY - (GameScene.mapHeight << 4) + this.fallSpeed < 0) {
                    this.posY += this.fallSpeed;
                    return;
                }
                return;
            }
            case 110:
            case 111: {
                // Direction 1 creeps left. Any other direction, or direction 1 when the left edge
                // is too close, takes the else branch and creeps right.
                if (this.direction - 1 == 0 && this.posX - this.creepSpeed > 0) {
                    this.posX -= this.creepSpeed;
                }
                else if (this.posX - (GameScene.mapWidth << 4) + this.creepSpeed < 0) {
                    this.posX += this.creepSpeed;
                }
                if (keyCode - 110 == 0 && this.posY - this.climbSpeed > 0) {
                    this.posY -= this.climbSpeed;
                    return;
                }
                if (this.posY - (GameScene.mapHeight << 4) + this.fallSpeed < 0) {
                    this.posY += this.fallSpeed;
                    return;
                }
                return;
            }
            case 102:
            case 112: {
                if (this.posX - this.creepSpeed > 0) {
                    this.posX -= this.creepSpeed;
                    return;
                }
                return;
            }
            case 103:
            case 113: {
                if (this.posX - (GameScene.mapWidth << 4) + this.creepSpeed < 0) {
                    this.posX += this.creepSpeed;
                    return;
                }
                return;
            }
            case 100:
            case 104:
            case 105: {
                // Here direction 0 moves left, the reverse of the creep case above. Key 104 then
                // falls; the other keys, or 104 when blocked at the bottom, climb.
                if (this.direction == 0 && this.posX - this.walkSpeed > 0) {
                    this.posX -= this.walkSpeed;
                }
                else if (this.posX - (GameScene.mapWidth << 4) + this.walkSpeed < 0) {
                    this.posX += this.walkSpeed;
                }
                if (keyCode - 104 == 0 && this.posY - (GameScene.mapHeight << 4) + this.fallSpeed < 0) {
                    this.posY += this.fallSpeed;
                    return;
                }
                if (this.posY - this.climbSpeed > 0) {
                    this.posY -= this.climbSpeed;
                }
            }
        }
    }

	/**
	 * Passing -1 for any argument keeps its current value. A frame of _len or above, past the
	 * last animation, stops the sprite.
	 */
	protected final void setAnimation(final byte frame, final int direction, final int playMode) {
        if (frame - this._len >= 0) {
            this.stopped = true;
            return;
        }
        this.stopped = false;
        // -1 also passes the range check above, since -1 - _len is negative, so it keeps the
        // current frame.
        if (frame + 1 != 0) {
            this.frameIndex = frame;
        }
        if (direction + 1 != 0) {
            this.direction = direction;
        }
        if (playMode + 1 != 0) {
            this.playMode = playMode;
        }
    }
	
	protected final void draw(final Graphics g, final int offsetX, final int offsetY) {
		// Screen position is world position minus the camera offset. A true result means a mode-0
		// animation has just wrapped, so the sprite falls back to mode 1 and state 2 ends.
		if (this.animations[frameIndex].play(g, this.posX - offsetX, this.posY - offsetY, this.direction, this.playMode)) {
			this.playMode = 1;
			if (this.state - 2 == 0) {
				this.state = 0;
			}
		}
	}

	protected final int[] getHitBox() {
		Animation anim;
		// Uses the part index that count holds after the last play call.
		return (anim = this.animations[this.frameIndex]).parts[anim.count].getHitBox();
	}
	
	protected final int[] getBodyBox() {
		Animation anim;
		return (anim = this.animations[this.frameIndex]).parts[anim.count].getBodyBox();
	}
	
	protected final void load(DataInputStream dis) {
		try {
            // A leading int is read and discarded before the animation count.
            dis.readInt();
		    this._len = dis.readByte();
		    this.animations = new Animation[this._len];
		    for (byte i = 0; i - this._len < 0; ++i) {
		        (this.animations[i] = new Animation()).load(dis);
		    }
        }
		catch (IOException ex) {
		    ex.printStackTrace();
		}
	}
	
	protected final void initFrom(final Sprite sprite, final byte yOffset, final byte xOffset) {
		this._len = sprite._len;
		this.animations = new Animation[sprite._len];
		// Each sprite gets its own Animation objects, so each has its own count, starting at 0.
		for (byte i = 0; i - this._len < 0; ++i) {
		    (this.animations[i] = new Animation()).copyFrom(sprite.animations[i]);
		}
		// Tile coordinates become pixels by a left shift of 4, and y is placed one tile lower.
		// Example: yOffset 3 and xOffset 5 give posY 64 and posX 80.
		this.startY = (this.posY = (yOffset << 4) + 16);
		this.startX = (this.posX = xOffset << 4);
	}
}
