/*
 * Shows a bordered text box or menu and reports the user's choice through a ResultListener. setup
 * wraps the text into line ranges by font width, sizes and centers the panel, sets active and
 * starts a thread that animates the selector for as long as active stays true. draw renders the
 * frame, the visible lines, the cursor, the captions and the scroll bar from that state. handleKey
 * scrolls or moves the cursor; on a soft or OK key it usually clears active and sends a result
 * such as 100, 101, 103 or the cursor line. release drops the text and the listener.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel implements Runnable
{
	/**
	 * Extra pixels added to each line's height, also used to lift the row frames drawn behind menu
	 * lines.
	 */
	private byte ContentMargin;
	/**
	 * setup sets scrollMax, but draw overwrites it with the exclusive end index of the visible
	 * lines.
	 */
	private int lineHeight, panelWidth, panelHeight, visibleLines, scrollPos, scrollMax, offsetY;
	private char[][] captions;
	private int captionCount;
	/**
	 * Line index of the selected item. In mode 3 the arrow keys keep it between 2 and cursorMax,
	 * and draw highlights that line.
	 */
	private byte cursor = 1;
	private int cursorMax;
	protected byte mode;
	protected boolean hideArrow, flashing;
	private char[] text;
	private int[][] lineRanges; // stores {lineStart, lineLength} for each wrapped line
	private byte animTimer; // for selector animation

	private ResultListener listener;
	private volatile boolean active = false;

	final protected void setCursor(byte value) {
        this.cursor = value;
    }

    final protected byte getCursor() {
        return this.cursor;
    }

    protected final void setup(char[] contentText, String caption1, String caption2, byte panelMode, int menuItemCount, ResultListener resultListener) {
		byte b;
		
		// Margin is 0 for modes 0, 2 and 4, except modes 0 and 2 on screen 21, which get 3. Mode 3
		// on screens 15 and 19 gets 2, and every other case gets 3.
		if (panelMode - 4 == 0 || panelMode - 2 == 0 || panelMode == 0) {
			if ((panelMode == 0 || panelMode - 2 == 0) && GameCanvas.screenId == 21) {
				b = 3;
			} else {
				b = 0;
			}
		} else if (panelMode - 3 == 0 && (GameCanvas.screenId == 19 || GameCanvas.screenId == 15)) {
			b = 2;
		} else {
			b = 3;
		}
		
		this.ContentMargin = b;
		// Font height is capped at 19 before the margin is added; a 16-pixel font with margin 3
		// gives 19.
		this.lineHeight = Math.min(GameData.font.getHeight(), 19) + this.ContentMargin;
		this.cursorMax = menuItemCount + 1;
		this.mode = panelMode;
		this.text = contentText;

		this.captions = new char[2][];
		this.captions[0] = caption1.toCharArray();
		this.captions[1] = caption2.toCharArray();
		// captions is assigned just above, so captionCount is always 2 here.
		if (this.captions != null) {
			this.captionCount = this.captions.length;
		} else {
			this.captionCount = 0;
		}

		this.panelWidth = 167;
		this.panelHeight = 200;
		// One line is reserved for the captions. Example: lineHeight 19 gives (200 - 4) / 19 - 1 =
		// 9 lines.
		this.visibleLines = Math.max(1, (this.panelHeight - 4) / this.lineHeight - 1);

		int textWidth = this.panelWidth - 4 - 10;
		this.scrollPos = 0;

		// count wrapped lines
		int idx = 0;
		int count = 0;
		char[] chars = contentText;
		while (idx - chars.length < 0) {
			int end = findLineEnd(chars, idx, chars.length - idx, textWidth);
			idx = end;
			count++;
		}

		// create line ranges
		this.lineRanges = new int[count][2];
		int lineCount = 0;
		int offset = 0;
		int start;
		for (start = 0; start - chars.length < 0; start = offset) {
			offset = findLineEnd(chars, start, chars.length - start, textWidth);
			this.lineRanges[lineCount][0] = start;
			this.lineRanges[lineCount][1] = offset - start;
			lineCount++;
		}

		this.offsetY = 0;
		this.scrollMax = this.lineRanges.length - this.visibleLines + 1;
		// Text shorter than a page shrinks the panel to fit and centers it in the 200-pixel area.
		// Example: 3 lines at 19 pixels with captions give 57 + 19 + 6 = 82, so offsetY = (200 -
		// 82) >> 1 = 59.
		if (this.lineRanges.length - this.visibleLines < 0) {
			start = this.lineRanges.length * this.lineHeight;
			if (this.captionCount > 0) {
				start += this.lineHeight;
			}
			start += 6;
			this.offsetY = this.panelHeight - start >> 1;
			this.panelHeight = start;
		}

		// active must be true before the thread starts, or the loop in run would exit at once.
		this.active = true;
		this.listener = resultListener;
		new Thread(this).start();

		if (GameCanvas.screenId != 15 && GameCanvas.screenId != 17 && GameCanvas.screenId != 12 && GameCanvas.screenId != 19
				&& GameCanvas.screenId != 10 && GameCanvas.screenId != 11 && GameCanvas.screenId != 20 && GameCanvas.screenId != 22) {
			this.cursor = 2;
		}
	}

	// helper method: find end of current line (handles word wrapping)
	private static int findLineEnd(char[] chars, int start, int length, int maxWidth) {
		// Sums character widths, each capped at 18, from start until the width reaches maxWidth, a
		// newline is met, or the scan passes one position beyond the end, which counts as a space.
		// Every return is greater than start, so the loops in setup always progress. Example: "ab"
		// from 0 with length 2 ends the scan at idx 3 and returns 2.
		int idx = start;
		char ch;
		int width = 0;
		int lastNewline = -1;

		for (; idx - start - length <= 0 && width - maxWidth < 0; idx++) {
			ch = idx == start + length ? ' ' : chars[idx];
			if (ch == '\n') {
				lastNewline = idx;
				break;
			}
			if (idx - start - length + 1 == 0) {
				lastNewline = idx + 1;
			}
			width += Math.min(GameData.font.charWidth(ch), 18);
		}

		// break at newline or end of word
		if (lastNewline - start > 0 && lastNewline - start - length + 2 < 0 && chars[lastNewline + 1] == ' ') {
			return lastNewline + 2;
		}
		if (lastNewline - start > 0 && lastNewline - start - length < 0) {
			return lastNewline + 1;
		}

		// break at width limit
		if (idx - start - 1 > 0) {
			return idx - 1;
		}
		// Reached when the scan stops at once, such as on a newline at start. That newline becomes
		// a one-character line, which draw skips.
		if (idx - start == 0) {
			return idx + 1;
		}
		return idx;
	}

	protected final void draw(Graphics g) {
		int x, y, height;

		// release and the closing keys clear active, so a closed panel draws nothing.
		if (!active) return;

		g.setColor(0x000F_3F70);
		g.fillRect(4, 10 + offsetY, panelWidth, panelHeight);

		// draw borders
		g.setColor(0x00F9_E89A);
		g.drawRect(4, 10 + offsetY, panelWidth, panelHeight);
		g.setColor(0x003E_0500);
		g.drawRect(5, 10 + offsetY + 1, panelWidth - 2, panelHeight - 2);
		g.drawRect(3, 10 + offsetY - 1, panelWidth + 2, panelHeight + 2);

		// draw corner images
		g.drawImage(MainCanvas.panelImages[3], 2, 10 + offsetY + panelHeight - 7, Graphics.LEFT | Graphics.TOP);
		g.drawImage(MainCanvas.panelImages[4], 4 + panelWidth + 3, 10 + offsetY + panelHeight - 7, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(MainCanvas.panelImages[5], (panelWidth >> 1) + 4, 10 + offsetY + panelHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);

		// draw animated indicator
		if (mode - 4 == 0) {
			int frameIdx = GameCanvas.blinkOn ? 0 : 1;
			g.drawImage(MainCanvas.bannerImages[frameIdx], 88, 12 + panelHeight + offsetY - 2 - lineHeight + 24 - 8, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(MainCanvas.panelImages[9], 88, 12 + panelHeight + offsetY - 2 - lineHeight + animTimer - 8, Graphics.HCENTER | Graphics.TOP);
		}

		// draw header images
		if (mode - 4 == 0 || (mode - 2 == 0 || mode == 0) && GameCanvas.screenId != 21 || mode - 1 == 0 && GameCanvas.screenId == 14) {
			g.drawImage(MainCanvas.panelImages[7], 1, 10 + offsetY - 11, Graphics.LEFT | Graphics.TOP);
			g.drawImage(MainCanvas.panelImages[8], 175, 10 + offsetY - 3, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(MainCanvas.panelImages[6], (panelWidth >> 1) + 4, 10 + offsetY - 3, Graphics.HCENTER | Graphics.TOP);
		}

		y = 12 + offsetY + 2;
		scrollMax = Math.min(scrollPos + visibleLines, lineRanges.length);

		for (int lnIdx = scrollPos; lnIdx - scrollMax < 0; lnIdx++) {
			int lineStart = lineRanges[lnIdx][0];
			int lineLen = lineRanges[lnIdx][1];

			// skip empty newlines
			if (lineLen - 1 != 0 || text[lineStart] != '\n') {
				// strip trailing newline
				if (text[lineStart + lineLen - 1] == '\n') {
					lineLen--;
				}

				// text color
				int textColor = 0x00FF_FF71;
				int outlineColor = 0x00C0_4530;

				if (mode - 3 == 0 || (mode == 0 || mode - 2 == 0) && GameCanvas.screenId == 21) {
					if (lnIdx == 0) {
						if (!hideArrow) {
							g.drawImage(MainCanvas.panelImages[0], 1, 10 + offsetY - 8, Graphics.LEFT | Graphics.TOP);
						}

						drawOutlinedChars(g, text, textColor, outlineColor, lineStart, lineLen, 6 + (panelWidth >> 1), y - 3, Graphics.HCENTER | Graphics.TOP);
						if (mode - 3 == 0 && GameCanvas.screenId == 15 && GameCanvas.blinkOn) {
							g.drawImage(GameCanvas.imgBadge, 88, 10 + offsetY - 8 + MainCanvas.panelImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
						}
					} else if (lnIdx - cursor == 0) {
						g.drawImage(MainCanvas.panelImages[1], (panelWidth >> 1) + 5, y - 4, 17);
					} else if (lnIdx - 1 > 0 && lnIdx - cursorMax - 1 < 0) {
						g.drawImage(MainCanvas.panelImages[2], (panelWidth >> 1) + 5, y - 4, 17);
					} else if (mode - 3 == 0 && GameCanvas.screenId == 15 && lnIdx - 6 == 0) {
						// special menu item frame
						g.setColor(0x0012_0800);
						g.drawRect(panelWidth / 6 + 4, y - ContentMargin - 1, panelWidth / 3 << 1, lineHeight);
						g.setColor(0x000D_549E);
						g.fillRect(panelWidth / 6 + 5, y - ContentMargin - 1, (panelWidth / 3 << 1) - 1, lineHeight);
					} else {
						g.setColor(0x0012_0800);
						g.drawRect(7, y - ContentMargin, panelWidth - 6, lineHeight);
						g.setColor(0x000D_549E);
						g.fillRect(8, y - ContentMargin, panelWidth - 7, lineHeight);
					}

					// draw line text
					int xOffset = mode - 3 != 0 || GameCanvas.screenId != 15 || lnIdx - 2 < 0 || lnIdx - 5 > 0 ? 2 : 3;
					if (lnIdx - cursor == 0 && GameCanvas.blinkOn) {
						drawOutlinedChars(g, text, 0x00FF_FF71, outlineColor, lineStart, lineLen, 6 + panelWidth / xOffset, y, Graphics.HCENTER | Graphics.TOP);
					} else if (lnIdx != 0) {
						drawOutlinedChars(g, text, 0x00FF_C600, outlineColor, lineStart, lineLen, 6 + panelWidth / xOffset, y, Graphics.HCENTER | Graphics.TOP);
					}

					// draw progress values and bar
					if (mode - 3 == 0 && GameCanvas.screenId == 15 && lnIdx - 2 >= 0 && lnIdx - 5 <= 0) {
						// The shift applies to the sum: (176 + buttonClip[2]) >> 1.
						int trophiesX = 176 + GameData.buttonClip[2] >> 1;
						int trophyIdx = GameData.numberClip[2] - 1;
						g.drawImage(GameCanvas.imgIcon, trophiesX + (trophyIdx >> 1), y - 1, Graphics.HCENTER | Graphics.TOP);
						GameScene.drawNumber(g, GameCanvas.imgNumbers, GameData.expProgress[lnIdx - 2], trophiesX - trophyIdx, trophyIdx, y - 2, 1);
						GameScene.drawNumber(g, GameCanvas.imgNumbers, GameData.baseCap[lnIdx - 2], trophiesX + trophyIdx, trophyIdx, y - 2, 0);
						g.drawImage(GameCanvas.imgSlot, 89, y + 8, Graphics.LEFT | Graphics.TOP);
						// Bar width is buttonClip[2] scaled by value over maximum, so each maximum
						// here must be nonzero. The clip is then reset to the full 176 x 220
						// screen.
						g.setClip(88, y + 7, GameData.buttonClip[2] * GameData.expProgress[lnIdx - 2] / GameData.baseCap[lnIdx - 2], GameData.buttonClip[3]);
						g.drawImage(GameCanvas.imgButton, 88, y + 7, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, 176, 220);
					}
				}
				if (mode - 3 != 0 && (mode != 0 && mode - 2 != 0 || GameCanvas.screenId != 21)) {
					drawOutlinedChars(g, text, textColor, outlineColor, lineStart, lineLen, 6 + (panelWidth >> 1), y - 1, 17);
				}
			}
			y += lineHeight;
		}

		// draw captions
		if (captionCount > 0 && !flashing) {
			y = 12 + panelHeight + offsetY - 2 - lineHeight;
			MainCanvas.drawOutlinedText(g, 0x00FF_FF71, 0x00C0_4530, String.valueOf(captions[0]), 8, y + 2, 0);
			char[] caption = captions[1];
			int xPos = panelWidth + 4;
			MainCanvas.drawOutlinedText(g, 0x00FF_FF71, 0x00C0_4530, String.valueOf(caption), xPos - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
		}

		// draw scroll bar
		if (visibleLines - lineRanges.length < 0) {
			height = panelHeight / lineRanges.length / 2 * 3 - 1;
			y = 4 + panelWidth - 5 - 2;
			g.setColor(0x00FF_C600);
			g.fillRect(y, 12 + scrollPos * height, 5, height * 5);
		}

		switch (mode) {
			case 3:
				switch (GameCanvas.screenId) {
					case 20:
						// On screen 20, when equipmentType is below the length of gemsOwned, row
						// equipmentType + 2 gets arrows on both sides that shift by one pixel with
						// blinkOn.
						if (GameData.equipmentType - GameData.gemsOwned.length < 0) {
							x = GameCanvas.blinkOn ? 1 : 0;
							g.drawImage(GameCanvas.imgHudLeft, 8 + x, 10 + offsetY + (GameData.equipmentType + 2) * lineHeight - 1, Graphics.LEFT | Graphics.TOP);
							g.drawImage(GameCanvas.imgHudRight, 6 + panelWidth - 5 - x, 10 + offsetY + (GameData.equipmentType + 2) * lineHeight - 1, Graphics.RIGHT | Graphics.TOP);
						}
						break;
				}
				break;
		}

		// for flashing text panels, just draw background
		if (flashing) {
			g.setColor(0x000F_3F70);
			g.fillRect(6, 10 + offsetY + 21, panelWidth - 3, panelHeight - 22);
		}
	}

	// draw text with outline
	private static void drawOutlinedChars(Graphics g, char[] chars, int fontColor, int outlineColor, int start, int len, int x, int y, int anchor) {
		// The outline color is drawn at four one-pixel offsets, then the text on top; 17 is
		// HCENTER | TOP.
		g.setColor(outlineColor);
		g.drawChars(chars, start, len, x - 1, y, 17);
		g.drawChars(chars, start, len, x, y - 1, 17);
		g.drawChars(chars, start, len, x + 1, y, 17);
		g.drawChars(chars, start, len, x, y + 1, 17);
		g.setColor(fontColor);
		g.drawChars(chars, start, len, x, y, 17);
	}

	// handle keyboard input
	protected final void handleKey(int keyCode) {
		if (!active) return;

		if (captionCount - 1 < 0) {
			active = false;
			if (listener != null) {
				listener.onResult((byte) 101);
				return;
			}
		} else {
			switch (keyCode) {
				case -7:  // soft key
					// Only when a listener is set: modes 0, 2 and 3 close with 101 and mode 4 with
					// 100, while mode 1 stays open.
					if ((mode == 2 && GameCanvas.screenId == 10 || mode == 3 && GameCanvas.screenId == 18) && GameData.helpTexts != null) {
						GameData.helpTexts = null;
					}
					if (listener != null) {
						if (mode == 0 || mode - 2 == 0 || mode - 3 == 0) {
							active = false;
							listener.onResult((byte) 101);
						} else if (mode - 4 == 0) {
							active = false;
							listener.onResult((byte) 100);
						}
					}
					notifyHost();
					break;
				case -6:  // soft key
					// In state 15 this key is ignored while GameScene.experience is 0, and the panel
					// stays open.
					if (GameCanvas.screenId == 15 && mode - 4 != 0 && GameScene.experience == 0) {
						return;
					}
					// Screen 15 closes with 100 in mode 4 and with 103 otherwise. Mode 3 on the
					// listed screens, or with multiPage set, closes with 100, and modes 0, 1 and 4
					// close with 100. Other mode 3 cases send the cursor line, and mode 2 stays
					// open away from screen 15.
					if (listener != null) {
						if (GameCanvas.screenId == 15) {
							active = false;
							if (mode - 4 == 0) {
								listener.onResult((byte) 100);
							} else {
								listener.onResult((byte) 103);
							}
						} else if (mode - 3 == 0 && (GameCanvas.screenId == 12 || GameCanvas.screenId == 11 || GameCanvas.screenId == 19
								|| GameCanvas.screenId == 20 || GameCanvas.screenId == 22 || MainCanvas.instance.multiPage)) {
							active = false;
							listener.onResult((byte) 100);
						} else if (mode == 0 || mode - 1 == 0 || mode - 4 == 0) {
							active = false;
							listener.onResult((byte) 100);
						} else if (mode - 3 == 0) {
							active = false;
							listener.onResult(cursor);
						}
					}
					notifyHost();
					break;
				case -3:
				case -1:
				case 50:
				case 52:  // previous
					// Mode 3 moves the cursor up, wrapping from 2 to cursorMax; other modes scroll
					// up five lines, stopping at 0.
					if (mode - 3 == 0) {
						cursor--;
						if (cursor - 2 < 0) {
							cursor = (byte) cursorMax;
						}
					} else {
						scrollPos -= 5;
						if (scrollPos < 0) {
							scrollPos = 0;
						}
					}
					// On these screens the listener hears each cursor move while the panel stays
					// open.
					if (GameCanvas.screenId == 15 || GameCanvas.screenId == 12 || GameCanvas.screenId == 19
							|| GameCanvas.screenId == 11 || GameCanvas.screenId == 20 || GameCanvas.screenId == 22) {
						listener.onResult(cursor);
					}
					break;
				case -4:
				case -2:
				case 54:
				case 56:  // next
					if (mode - 3 == 0) {
						cursor++;
						if (cursor - cursorMax > 0) {
							cursor = 2;
						}
					} else {
						// Scrolls down five lines but never past the last full page. Example: with
						// 20 lines and 9 visible, scrollPos 10 becomes 15 and is then set to 11.
						if (lineRanges.length - visibleLines > 0) {
							scrollPos += 5;
							if (scrollPos - lineRanges.length + visibleLines > 0) {
								scrollPos = lineRanges.length - visibleLines;
							}
						}
					}
					if (GameCanvas.screenId == 15 || GameCanvas.screenId == 12 || GameCanvas.screenId == 19
							|| GameCanvas.screenId == 11 || GameCanvas.screenId == 20 || GameCanvas.screenId == 22) {
						listener.onResult(cursor);
					}
					break;
				case -5:
				case 53:  // center/OK
					if (GameCanvas.screenId == 15 && mode - 4 != 0 && GameScene.experience == 0) {
						return;
					}
					if (mode == 2 && GameCanvas.screenId == 10 && GameData.helpTexts != null) {
						GameData.helpTexts = null;
					}
					// Unlike the soft keys, OK clears active even when no listener is set or no
					// result is sent.
					active = false;
					if (listener != null) {
						// Same choices as the -6 key, except that mode 2 closes with 101 instead
						// of staying open.
						if (GameCanvas.screenId == 15) {
							if (mode - 4 == 0) {
								listener.onResult((byte) 100);
							} else {
								listener.onResult((byte) 103);
							}
						} else if (mode - 3 == 0 && (GameCanvas.screenId == 12 || GameCanvas.screenId == 11 || GameCanvas.screenId == 19
								|| GameCanvas.screenId == 20 || GameCanvas.screenId == 22 || MainCanvas.instance.multiPage)) {
							listener.onResult((byte) 100);
						} else if (mode != 0 && mode - 1 != 0 && mode - 4 != 0) {
							if (mode - 2 == 0) {
								listener.onResult((byte) 101);
							} else if (mode - 3 == 0) {
								listener.onResult(cursor);
							}
						} else {
							listener.onResult((byte) 100);
						}
					}
					notifyHost();
					break;
			}
		}
	}

	// the panel's owner, the game canvas, is told to repaint
	private static void notifyHost() {
		if (MainCanvas.gameCanvas != null) {
			MainCanvas.gameCanvas.repaint();
		}
	}

	protected final boolean isActive() {
		return active;
	}

	public final void run() {
		long startTime = 0;

		while (active) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException err) {
			}

			// animate selector every 50ms
			if (System.currentTimeMillis() - startTime - 50 > 0) {
				startTime = System.currentTimeMillis();
				animTimer += 2;
				if (animTimer - 10 >= 0) {
					animTimer = 0;
				}
			}

			if (mode - 3 == 0 && GameCanvas.screenId == 23 && cursor - 1 == 0) {
				cursor = 2;
			}
		}
	}

	// cleanup
	protected final void release() {
		// With active false, draw and handleKey return at once, and the selector thread stops
		// after its current pass.
		active = false;
		text = null;
		captions = null;
		listener = null;
		lineRanges = null;
		if (mode - 3 != 0 || GameCanvas.screenId != 15) {
			System.gc();
		}
	}
}
