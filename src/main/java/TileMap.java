/*
 * Draws a scrolling map of 16-pixel tiles onto a 176 x 220 screen through an off-screen buffer one
 * tile wider and taller than the screen. The buffer wraps in both directions: each tile has a
 * fixed slot at (col * 16) mod bufWidth and (row * 16) mod bufHeight. When the view moves, draw
 * repaints only the newly exposed columns or rows, then copies the buffer to the screen in up to
 * four clipped pieces. tiles is indexed [row][col].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private final int viewCols;
    private final int viewRows;
    private final int bufCols;
    private final int bufRows;
    private final int bufWidth;
    private final int bufHeight;
    private final int mapCols;
    private final int mapRows;
    private int lastTileX;
    private int lastTileY;
    private int viewX = 0;
    private int viewY = 0;
    private byte[][] tiles;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private boolean firstDraw = true;

    public TileMap(int width, int height, byte[][] mapData) {
        mapCols = tilesFor(width, 16);
        mapRows = tilesFor(height, 16);
        // The screen needs 11 columns and 14 rows, so the buffer holds 12 x 15 tiles, which is 192
        // x 240 pixels.
        viewCols = tilesFor(176, 16);
        viewRows = tilesFor(220, 16);
        bufCols = viewCols + 1;
        bufRows = viewRows + 1;
        bufWidth = bufCols << 4;
        bufHeight = bufRows << 4;
        buffer = Image.createImage(bufWidth, bufHeight);
        bufferGraphics = buffer.getGraphics();
        firstDraw = true;
        tiles = mapData;
    }

    private static int tilesFor(int size, int tileSize) {
        if (size <= 0) {
            throw new IllegalArgumentException();
        } else {
            // Rounds up to whole 16-pixel tiles and rejects sizes of zero or less; for example,
            // 220 gives 13 + 1 = 14.
            return size / 16 + (size % 16 == 0 ? 0 : 1);
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        viewX = x;
        viewY = y;
        int tileX = viewX / 16;
        int tileY = viewY / 16;
        int endTileX = tileX + viewCols;
        int endTileY = tileY + viewRows;
        if (firstDraw) {
            firstDraw = false;
            redrawTiles(bufferGraphics, tileX, tileY, endTileX, endTileY);
            lastTileX = tileX;
            lastTileY = tileY;
        }

        // Columns are handled before rows, and the row pass uses the new column range, so a
        // diagonal move also covers the corner tiles.
        if (tileX != lastTileX) {
            if (tileX > lastTileX) {
                // The buffer holds columns lastTileX to lastTileX + 11. Moving right from 0 to 1
                // redraws only column 12, which lands in slot 0, the column that just left the
                // view.
                redrawTiles(bufferGraphics, lastTileX + bufCols, tileY, tileX + viewCols, endTileY);
            } else {
                // Moving left redraws the columns from the new left edge up to the old one.
                redrawTiles(bufferGraphics, tileX, tileY, lastTileX - 1, endTileY);
            }

            lastTileX = tileX;
        }

        if (tileY != lastTileY) {
            if (tileY > lastTileY) {
                redrawTiles(bufferGraphics, tileX, lastTileY + bufRows, endTileX, tileY + viewRows);
            } else {
                redrawTiles(bufferGraphics, tileX, tileY, endTileX, lastTileY - 1);
            }

            lastTileY = tileY;
        }

        // the buffer wraps around, so the visible area may be split into up to four parts
        int srcLeft = viewX % bufWidth;
        // Example: viewX 40 gives srcLeft 40 and srcRight 216 mod 192 = 24. Buffer columns 40 to
        // 191 go to screen x 0 to 151, and columns 0 to 23 go to x 152 to 175.
        int srcRight = (viewX + 176) % bufWidth;
        int srcTop = viewY % bufHeight;
        int srcBottom = (viewY + 220) % bufHeight;
        // When the end wraps to exactly 0, as at viewX 16, the first piece alone is 176 wide and
        // the second has zero width.
        if (srcRight > srcLeft) {
            if (srcBottom > srcTop) {
                drawRegion(graphics, srcLeft, srcTop, 176, 220, 0, 0);
            } else {
                drawRegion(graphics, srcLeft, srcTop, 176, 220 - srcBottom, 0, 0);
                drawRegion(graphics, srcLeft, 0, 176, srcBottom, 0, 220 - srcBottom);
            }
        } else if (srcBottom > srcTop) {
            drawRegion(graphics, srcLeft, srcTop, 176 - srcRight, 220, 0, 0);
            drawRegion(graphics, 0, srcTop, srcRight, 220, 176 - srcRight, 0);
        } else {
            drawRegion(graphics, srcLeft, srcTop, 176 - srcRight, 220 - srcBottom, 0, 0);
            drawRegion(graphics, srcLeft, 0, 176 - srcRight, srcBottom, 0, 220 - srcBottom);
            drawRegion(graphics, 0, srcTop, srcRight, 220 - srcBottom, 176 - srcRight, 0);
            drawRegion(graphics, 0, 0, srcRight, srcBottom, 176 - srcRight, 220 - srcBottom);
        }

    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
     * lands on (destX, destY). The clip stays set to this rectangle afterwards.
     */
    private void drawRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
    }

    /**
     * Column and row ranges are inclusive and are cut off at the map's last column and row. x and
     * y go back to 0 whenever they reach the buffer size, so one strip can cross the wrap seam.
     */
    private void redrawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow) {
        int limit;
        if (toCol > (limit = mapCols - 1)) {
            toCol = limit;
        }

        if (toRow > (limit = mapRows - 1)) {
            toRow = limit;
        }

        int y = (fromRow << 4) % bufHeight;

        for(int row = fromRow; row <= toRow; ++row) {
            int x = (fromCol << 4) % bufWidth;

            for(int col = fromCol; col <= toCol; ++col) {
                // Tile 0 is filled with the background colour; tile n uses tileImages[n-1].
                if (tiles[row][col] != 0) {
                    graphics.drawImage(GameData.tileImages[tiles[row][col] - 1], x, y, 0);
                } else {
                    graphics.setColor(GameCanvas.backgroundColor);
                    graphics.fillRect(x, y, 16, 16);
                }

                if ((x += 16) >= bufWidth) {
                    x -= bufWidth;
                }
            }

            if ((y += 16) >= bufHeight) {
                y -= bufHeight;
            }
        }

    }
}
