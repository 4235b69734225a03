/*
 * Runs the title screen and main menu. The constructor loads text and images from bundled
 * resources, checks for a saved game and opens a two-choice text panel whose answer turns the
 * music on or off. startThread begins a loop that flips GameCanvas.blinkOn and repaints until
 * running is cleared. keyPressed sends each key to exactly one place: the intro story while
 * introTime is nonzero, the text panel while it is active, or the menu cursors otherwise, and
 * paint draws the matching view. Menu choices open a dialog, start the intro story, or call
 * startScene, which drops the menu's resources and gives the display to a LoadingScreen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable, ResultListener {
    /**
     * Read by the repaint thread on each pass. It is volatile so that the false written by
     * startScene reaches that thread and its loop ends.
     */
    private volatile boolean running;
    public static MainCanvas instance;
    public static GameCanvas gameCanvas;
    public static TextPanel textPanel;
    /**
     * Which dialog the text panel shows decides how keyPressed reads its result: onTitle is the
     * opening music question, infoOpen the story question and multiPage the group chooser. The
     * help and option 5 dialogs set none of them.
     */
    private boolean onTitle;
    private static boolean saveExists;
    public static LoadingScreen loadingScreen;
    private String coverA;
    private String coverB;
    private String coverC;
    private String coverD;
    private String coverE;
    private String coverF;
    private String coverG;
    private Image bgImage;
    private Image spriteSheet;
    private Image overlayImage;
    /**
     * Filled by loadDialogImages and kept static, so these outlive startScene, which clears only
     * the instance images.
     */
    public static Image[] panelImages;
    public static Image[] iconImages;
    public static Image[] frameImages;
    public static Image[] bannerImages;
    private Image[] cgImages;
    private String[][] storyLines;
    /**
     * Zero while the menu is showing. loadStoryImages sets it to the story's start time, which
     * switches both paint and keyPressed into the intro branch, and nothing in this class sets it
     * back to zero.
     */
    protected long introTime = 0;
    /**
     * Written by onResult. keyPressed clears it to 0 before handing a key to the text panel and
     * then acts only on 100 or 101.
     */
    private byte resultCode;
    /**
     * Option in the large highlighted slot, which a confirm key acts on. Options run from 0 to 6,
     * and 2 and 3 are the two forms of the music entry; only the form that matches musicOn is
     * meant to appear.
     */
    private byte selectedTop;
    /**
     * Option in the small slot drawn above the large one. selectedBottom is the slot below. Both
     * step with the same nextOption and prevOption calls as selectedTop, so the three slots move
     * together.
     */
    private byte selectedMiddle;
    protected byte selectedBottom;
    /**
     * Set when the class loads, so every use goes through the one shared MusicPlayer.
     */
    public static MusicPlayer music = MusicPlayer.getInstance();
    public static boolean musicOn;
    /**
     * The current title tune. MusicPlayer.stopPlayer closes it, so it must be loaded again before
     * it can play.
     */
    public static Player bgm;
    /**
     * Group of five levels, computed as (level - 1) / 5 + 1: levels 1 to 5 give 1, and level 12
     * gives 3.
     */
    public static int tier;
    private boolean infoOpen;
    protected boolean multiPage;
    /**
     * MusicPlayer.loadMidi passes this to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    public static int volume = 44;

    public final void run() {
        while (this.running) {
            try {
                // Flips blinkOn once more than 150 ms have passed since the last flip. With the 40
                // ms sleep, that happens on about every fourth pass.
                if (System.currentTimeMillis() - GameCanvas.blinkTime - 150 > 0) {
                    GameCanvas.blinkOn = !GameCanvas.blinkOn;
                    GameCanvas.blinkTime = System.currentTimeMillis();
                }
                repaint();
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The constructor sets running but starts no thread, so this call begins the loop. Each call
     * starts a new thread.
     */
    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    protected final void showNotify() {
        if (musicOn) {
            MusicPlayer.startPlayer(bgm);
        }
    }

    /**
     * stopPlayer closes the player rather than pausing it, so a later showNotify cannot restart
     * the same tune.
     */
    protected final void hideNotify() {
        if (musicOn) {
            MusicPlayer.stopPlayer(bgm);
        }
    }

    public final void resume() {
        if (musicOn) {
            // A new Player is needed because hideNotify closed the previous one.
            bgm = music.loadMidi("/mid/title.mid");
        }
        showNotify();
    }

    public final void pause() {
        hideNotify();
    }

    /**
     * The order matters here. loadCover supplies coverE for the opening dialog and checkSave sets
     * the first cursors. onTitle is set before showDialog so the arrow is hidden and the answer is
     * read as the music choice.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        instance = this;
        running = true;
        textPanel = new TextPanel();
        loadCover();
        loadUiImages();
        loadDialogImages();
        checkSave();
        repaint();
        onTitle = true;
        showDialog(coverE.toCharArray(), "\u662f", "\u5426", (byte) 0, 0);
    }

    /**
     * With a save, the large slot starts on option 1 with option 0 above it. Without one, it
     * starts on option 0 with option 6 above it, wrapping round. The music answer sets
     * selectedBottom later.
     */
    protected final void checkSave() {
        SaveStore store;
        if ((store = new SaveStore()).hasRecord("dcRms_sms_sms_1")) {
            saveExists = true;
            selectedTop = 1;
            selectedMiddle = 0;
        } else {
            saveExists = false;
            selectedTop = 0;
            selectedMiddle = 6;
        }
    }

    /**
     * Drops every menu string, image and the text panel before the next stage loads. It also
     * clears running, so the repaint loop stops after its current pass. The menu passes mode 0 and
     * the story passes mode 1. Afterwards textPanel is null.
     */
    private void startScene(int mode) {
        coverG = null;
        coverF = null;
        coverE = null;
        coverD = null;
        coverC = null;
        coverB = null;
        coverA = null;
        GameData.helpTexts = null;
        overlayImage = null;
        spriteSheet = null;
        bgImage = null;
        textPanel.release();
        textPanel = null;
        running = false;
        loadingScreen = null;
        loadingScreen = new LoadingScreen(mode);
        (new Thread(loadingScreen)).start();
        // LoadingScreen runs on its own thread and takes the display straight away.
        DragonCraft.display.setCurrent(loadingScreen);
    }

    /**
     * Fills GameData.helpTexts. The help dialog reads entries 0, 1, 2 and 4, so the list needs at
     * least five entries.
     */
    protected final void loadHelp() {
        try {
            InputStream in = (this.getClass()).getResourceAsStream("/help.bin");
            DataInputStream dis;
            GameData.helpTexts = GameCanvas.readStringList(dis = new DataInputStream(in));
            dis.close();
            in.close();
        } catch (IOException e) {
            (e).printStackTrace();
        }

    }

    /**
     * Reads seven length-prefixed readUTF strings in the order coverA to coverG, so the order in
     * cover.bin must match. The code uses them as follows: coverA to coverD are the group chooser
     * pages, coverE is the opening question, coverF is the story question and coverG is the option
     * 5 text.
     */
    protected final void loadCover() {
        try {
            InputStream in = (this.getClass()).getResourceAsStream("/cover.bin");
            DataInputStream dis;
            dis = new DataInputStream(in);
            coverA = dis.readUTF();
            coverB = dis.readUTF();
            coverC = dis.readUTF();
            coverD = dis.readUTF();
            coverE = dis.readUTF();
            coverF = dis.readUTF();
            coverG = dis.readUTF();
            dis.close();
            in.close();
        } catch (IOException e) {
            (e).printStackTrace();
        }

    }

    /**
     * glyphTable entries are byte offsets into ui.bin for loadImage. Entry 0 is the menu sprite
     * sheet, entry 2 the background and entry 18 the overlay used while a dialog is open. paint
     * draws no menu until all three are non-null.
     */
    protected final void loadUiImages() {
        spriteSheet = loadImage("ui.bin", GameData.glyphTable[0]);
        bgImage = loadImage("ui.bin", GameData.glyphTable[2]);
        overlayImage = loadImage("ui.bin", GameData.glyphTable[18]);
    }

    /**
     * dialog.bin starts with a count, and the first count-6 rows of the table that follows become
     * dialog sprites. For example, a count of 21 gives 15 sprites from rows 0 to 14. Rows 10 and
     * 11 give the widths of the enemy health bar's fill and frame, and rows 15 to 20 give the
     * icon, frame and banner pairs, so the table needs at least 21 rows.
     */
    private void loadDialogImages()
    {
        Image image = loadImage("ui.bin", GameData.glyphTable[1]);
        try {
            InputStream in = (this.getClass()).getResourceAsStream("/dialog.bin");
            DataInputStream dis = new DataInputStream(in);

            panelImages = new Image[dis.readInt() - 6];
            GameData.dialogClips = GameCanvas.readIntTable(dis);
            dis.close();
            in.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        for (byte i = 0; i < panelImages.length; i++) {
            panelImages[i] = GameCanvas.cropImage(GameData.dialogClips[i], image);
        }
        GameData.enemyHpFillWidth = GameData.dialogClips[10][2];
        GameData.enemyHpFrameWidth = GameData.dialogClips[11][2];

        iconImages = new Image[2];
        iconImages[0] = GameCanvas.cropImage(GameData.dialogClips[15], image);
        iconImages[1] = GameCanvas.cropImage(GameData.dialogClips[16], image);

        frameImages = new Image[2];
        frameImages[0] = GameCanvas.cropImage(GameData.dialogClips[17], image);
        frameImages[1] = GameCanvas.cropImage(GameData.dialogClips[18], image);

        bannerImages = new Image[2];
        bannerImages[0] = GameCanvas.cropImage(GameData.dialogClips[19], image);
        bannerImages[1] = GameCanvas.cropImage(GameData.dialogClips[20], image);

        // The clip table is needed only for cropping, so it is cleared once every sprite and both
        // bar widths have been taken from it.
        GameData.dialogClips = null;
    }

    /**
     * Pictures 0 to 4 come from glyphTable entries 21 to 25, and slot 5, the panned backdrop,
     * comes from entry 20. storyLines holds one array of lines per picture, so it needs at least
     * five rows.
     */
    private void loadStoryImages() {
        cgImages = new Image[6];
        for (int i = 0; i < 5; i++)
        {
            cgImages[i] = loadImage("cg.bin", GameData.glyphTable[i+21]);
        }
        cgImages[5] = loadImage("cg.bin", GameData.glyphTable[20]);
        try {
            InputStream in = (this.getClass()).getResourceAsStream("/story.bin");
            DataInputStream dis;
            dis = new DataInputStream(in);
            storyLines = GameCanvas.readStringTable(dis);
            dis.close();
            in.close();
        } catch (IOException e) {
            (e).printStackTrace();
        }
        // introTime is set last so the 30-second clock starts only once loading has finished. From
        // then on, paint and keyPressed take the intro branch.
        introTime = System.currentTimeMillis();
    }

    private void skipStory() {
        // A paint or a second -7 already queued before the loader takes the display finds the
        // story gone and starts nothing.
        if (cgImages == null) {
            return;
        }
        // cgImages is cleared only after startScene, and that null is what makes any later call
        // return early.
        startScene(1);
        cgImages = null;
        storyLines = null;
    }

    /**
     * Anchor 40 is RIGHT | BOTTOM, so the label's bottom-right corner sits at (175, 219), the last
     * pixel of the 176 x 220 screen. The fill colour alternates with GameCanvas.blinkOn.
     */
    protected static void drawSkipButton(Graphics graphics) {
        drawOutlinedText(graphics, GameCanvas.blinkOn?0xFFFF71:0xFFC600, 0xC04530, ">> 跳过", 175, 219, 40);
    }

    public final void paint(Graphics graphics) {
        // Every string drawn below uses GameData.font, and its height also spaces the story lines.
        if (graphics.getFont() != GameData.font) {
            graphics.setFont(GameData.font);
        }
        if (introTime != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawSkipButton(graphics);
            // the intro story runs for 30 seconds, one picture every 6 seconds
            if (System.currentTimeMillis() - introTime - 30000L < 0) {
                if (cgImages != null && storyLines != null) {
                    byte cgIndex;
                    // For example, 13,500 ms after introTime the 6000 and 12000 checks fail and
                    // the 18000 check passes, so picture 2 is shown.
                    if (System.currentTimeMillis() - introTime - 6000L < 0) {
                        cgIndex = 0;
                    } else if (System.currentTimeMillis() - introTime - 12000L < 0) {
                        cgIndex = 1;
                    } else if (System.currentTimeMillis() - introTime - 18000L < 0) {
                        cgIndex = 2;
                    } else if (System.currentTimeMillis() - introTime - 24000L < 0) {
                        cgIndex = 3;
                    } else {
                        cgIndex = 4;
                    }

                    // The backdrop is clipped to rows 8 to 117 and shifted left by
                    // storyPanOffsets[cgIndex] pixels for each picture.
                    graphics.setClip(0, 8, 176, 110);
                    graphics.drawImage(cgImages[5], -GameData.storyPanOffsets[cgIndex], 8, 0);
                    // The clip is widened again for the foreground picture and the text, stopping
                    // above the bottom eight rows.
                    graphics.setClip(0, 0, 176, 212);
                    graphics.drawImage(cgImages[cgIndex], 0, 8, 0);
                    // Lines are centred on x = 88, since anchor 33 is HCENTER | BOTTOM. Line i
                    // ends at 110 + height * (i + 1) - 1, so with a 12-pixel font the first two
                    // lines end at y 121 and 133.
                    for (int i = 0; i < storyLines[cgIndex].length; i++) {
                        drawOutlinedText(graphics, 0xFFFF71, 0xC04530, storyLines[cgIndex][i], 88, 110 + GameData.font.getHeight() * (1 + i) - 1, 33);
                    }
                }
            } else {
                // After 30 seconds the story ends by itself, through the same path as the skip
                // key.
                skipStory();
            }
        }
        else
        {
            // The menu is not drawn until all three images have loaded. loadImage returns null
            // when a read fails.
            if (bgImage != null && spriteSheet != null && overlayImage != null) {
                graphics.drawImage(this.bgImage, 0, 0, 0);
                graphics.setColor(0);
                // Black fills whatever height the background image leaves below it.
                graphics.fillRect(0, this.bgImage.getHeight(), 176, 220 - this.bgImage.getHeight());
                // The cursors are drawn only while no dialog is open. Otherwise the overlay covers
                // the menu area.
                if (!onTitle && !multiPage && !infoOpen) {
                    // Each option has its own row in the sprite sheet: 17-pixel rows at x 0 for
                    // the large slot and 12-pixel rows at x 85 for the small ones. For example,
                    // selectedTop = 2 shows sheet rows 34 to 50.
                    drawImagePart(graphics, spriteSheet, 8, 43, 85, 17, 0, 0 + selectedTop * 17);
                    drawImagePart(graphics, spriteSheet, 18, 23, 65, 12, 85, 0 + selectedMiddle * 12);
                    drawImagePart(graphics, spriteSheet, 18, 68, 65, 12, 85, 0 + selectedBottom * 12);
                } else {
                    graphics.drawImage(this.overlayImage, 3, 19, 0);
                }
            }
            if (textPanel != null && textPanel.isActive()) {
                textPanel.draw(graphics);
            }
        }

    }

    /**
     * Copies the width x height block at (srcX, srcY) to (x, y). It clips to the destination,
     * draws the whole image shifted by the source offset, and then restores the caller's clip so
     * later drawing is not cut off.
     */
    private static void drawImagePart(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the text four times in outlineColor, offset one pixel left, up, right and down, then
     * once in color on top. Drawing the fill last keeps it visible over the outline. The current
     * colour is left as color.
     */
    public static void drawOutlinedText(Graphics graphics, int color, int outlineColor, String text, int x, int y, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Resets a panel that is still showing before reusing it, then passes this canvas to setup as
     * the ResultListener.
     */
    private void showDialog(char[] text, String leftLabel, String rightLabel, byte type, int cursor) {
        if (textPanel.isActive()) {
            textPanel.hideArrow = false;
            textPanel.release();
        }

        textPanel.setup(text, leftLabel, rightLabel, type, cursor, this);
        // The help and option 5 callers hide the arrow themselves after this call.
        if (onTitle || infoOpen) {
            textPanel.hideArrow = true;
        } else {
            textPanel.hideArrow = false;
        }

    }

    /**
     * Only stores the value. keyPressed reads it right after textPanel.handleKey returns.
     */
    public final void onResult(byte result) {
        resultCode = result;
    }

    /**
     * offset is a byte position in the named resource. It holds a 4-byte big-endian length
     * followed by that many bytes of encoded image data; for example, length bytes 00 00 01 2C
     * give a 300-byte image. Any exception while reading is printed and null is returned.
     */
    protected final Image loadImage(String fileName, int offset) {
        byte[] rawBytes;
        try {
            InputStream in;
            (in = (this.getClass()).getResourceAsStream(new StringBuffer().append("/").append(fileName).toString())).skip((long)offset);
            // each entry starts with a 4-byte big-endian length
            rawBytes = new byte[(in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255];
            // readFully keeps reading until the array is full or throws EOFException.
            new DataInputStream(in).readFully(rawBytes);
            in.close();
        } catch (Exception e) {
            (e).printStackTrace();
            System.out.println((e).getMessage());
            return null;
        }

        return Image.createImage(rawBytes, 0, rawBytes.length);
    }

    /**
     * Steps back one option, skipping hidden ones: option 1 when there is no save, and whichever
     * of 2 and 3 does not match musicOn. 0 wraps to 6. For example, with a save and music off, 4
     * gives 3, which stays, and 3 gives 2, which becomes 1.
     */
    private static byte prevOption(byte option) {
        byte result;
        if (option > 0) {
            result = (byte) (option - 1);
            if (!saveExists && result - 1 == 0) {
                result = 0;
            } else if (result - 3 == 0 && musicOn) {
                result = 2;
            } else if (result - 2 == 0) {
                if (!saveExists) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
        } else {
            result = 6;
        }
        return result;
    }

    /**
     * Steps forward one option, and 6 wraps to 0. With no save, 0 goes to 2 or 3 depending on
     * musicOn. Any step that lands on 3 moves on to 4. For example, with a save, 1 gives 2 and 2
     * gives 4.
     */
    private static byte nextOption(byte option) {
        byte result;
        if (option - 6 < 0) {
            result = (byte) (option + 1);
            if (!saveExists && result - 1 == 0) {
                if (musicOn) {
                    result = 2;
                } else {
                    result = 3;
                }
            } else if (result - 3 == 0) {
                result = 4;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * 50, 52, 53, 54 and 56 are the values of Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and
     * KEY_NUM8.
     */
    public final void keyPressed(int keyCode) {
        if (introTime != 0) {
            // Only -7 skips the story. Every other key is ignored during the intro.
            if (keyCode - -7 == 0) {
                skipStory();
            }
        }
        else if (textPanel.isActive()) {
            // Cleared first so a result left over from an earlier key is not acted on again.
            resultCode = 0;
            textPanel.handleKey(keyCode);
            if (onTitle) {
                // 100 turns music on and 101 turns it off. selectedBottom becomes the matching
                // form of the music entry, 2 or 3, which sits just below the first selection.
                if (resultCode - 100 == 0) {
                    MusicPlayer.startPlayer(bgm = music.loadMidi("/mid/title.mid"));
                    musicOn = true;
                    selectedBottom = 2;
                    onTitle = false;
                } else {
                    if (resultCode - 101 != 0) {
                        // Any other result leaves the question open and skips the repaint.
                        return;
                    }

                    MusicPlayer.stopPlayer(bgm);
                    musicOn = false;
                    selectedBottom = 3;
                    onTitle = false;
                }
            } else if (infoOpen) {
                if (resultCode - 100 == 0) {
                    infoOpen = false;
                    loadStoryImages();
                } else {
                    if (resultCode - 101 != 0) {
                        return;
                    }

                    infoOpen = false;
                }
            } else if (multiPage) {
                if (resultCode - 100 == 0) {
                    multiPage = false;
                    // The cursor is one more than the chosen group, matching setCursor(tier + 1)
                    // below. A group below the saved level's group starts at its last chapter, 5.
                    // The saved level's own group uses level % 5, with 0 read as 5. For example,
                    // level 12 with cursor 4 gives tier 3 and chapter 2, while cursor 3 gives tier
                    // 2 and chapter 5.
                    tier = textPanel.getCursor() - 1;
                    if (GameScene.level > tier * 5) {
                        GameCanvas.chapter = 5;
                    } else {
                        GameCanvas.chapter = GameScene.level % 5;
                    }

                    if (GameCanvas.chapter == 0) {
                        GameCanvas.chapter = 5;
                    }

                    startScene(0);
                }
                else
                {
                    if (resultCode - 101 == 0) {
                        multiPage = false;
                    }
                }
            }

            repaint();
        }
        else
        {
            switch (keyCode) {
                case -4:
                case -2:
                case 54:
                case 56:
                    // With music off, a step can leave the music-on form 2 in a slot. These checks
                    // put 3 there instead, in whichever slot holds the music entry after this
                    // step.
                    selectedTop = MainCanvas.nextOption(selectedTop);
                    selectedMiddle = MainCanvas.nextOption(selectedMiddle);
                    selectedBottom = MainCanvas.nextOption(selectedBottom);
                    if (!musicOn) {
                        if (selectedTop - 1 == 0) {
                            selectedBottom = 3;
                        } else if (selectedTop - 2 == 0) {
                            selectedTop = 3;
                        } else if (selectedTop - 4 == 0) {
                            selectedMiddle = 3;
                        }
                    }
                    repaint();
                    return;
                case -3:
                case -1:
                case 50:
                case 52:
                    // prevOption already applies musicOn, so no adjustment is needed here.
                    selectedTop = MainCanvas.prevOption(selectedTop);
                    selectedMiddle = MainCanvas.prevOption(selectedMiddle);
                    selectedBottom = MainCanvas.prevOption(selectedBottom);
                    repaint();
                    return;
                default:
                    // The confirm action depends only on selectedTop.
                    if (keyCode - 53 == 0 || keyCode - -5 == 0 || keyCode - -6 == 0) {
                        switch (selectedTop) {
                            case 0:
                                SaveStore store;
                                // With a save on record, the story question is asked first.
                                // Without one, the story starts straight away.
                                if ((store = new SaveStore()).hasRecord("dcRms_sms_sms_1")) {
                                    infoOpen = true;
                                    showDialog(coverF.toCharArray(), "\u662f", "\u5426", (byte) 0, 0);
                                } else {
                                    loadStoryImages();
                                }
                                break;
                            case 1:
                                if ((store = new SaveStore()).hasRecord("dcRms_sms_sms_1")) {
                                    store.loadLevel();
                                }
                                // Java division truncates toward zero, so level 0 also gives tier
                                // 1, and the check raises anything lower to 1.
                                if ((tier = (GameScene.level - 1) / 5 + 1) - 1 < 0) {
                                    tier = 1;
                                }

                                // A first-group level goes straight in. Later groups open a page
                                // chooser that grows by one cover page per group: coverA alone for
                                // tier 2, up to coverA to coverD for tier 5.
                                if (tier - 1 == 0) {
                                    if ((GameCanvas.chapter = GameScene.level % 5) == 0) {
                                        GameCanvas.chapter = 5;
                                    }

                                    startScene(0);
                                } else {
                                    multiPage = true;
                                    switch (tier) {
                                        case 2:
                                            showDialog(coverA.toCharArray(), "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 2);
                                            break;
                                        case 3:
                                            showDialog((coverA + coverB).toCharArray(), "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 3);
                                            break;
                                        case 4:
                                            showDialog((coverA + coverB + coverC).toCharArray(), "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 4);
                                            break;
                                        case 5:
                                            showDialog((coverA + coverB + coverC + coverD).toCharArray(), "\u8fdb\u5165", "\u8fd4\u56de", (byte) 3, 5);
                                    }

                                    // Puts the chooser's cursor on the saved level's own group.
                                    // The 100 branch above subtracts one again.
                                    textPanel.setCursor((byte) (tier + 1));
                                }
                                break;
                            case 2:
                            case 3:
                                // Either form of the music entry flips musicOn and rebuilds the
                                // slots around the new form. The large slot gets 2 or 3, the slot
                                // above gets 1 or 0 depending on the save, and the slot below gets
                                // 4.
                                musicOn = !musicOn;
                                if (musicOn) {
                                    selectedTop = 2;
                                    if (saveExists) {
                                        selectedMiddle = 1;
                                    } else {
                                        selectedMiddle = 0;
                                    }

                                    selectedBottom = 4;
                                    MusicPlayer.startPlayer(bgm = music.loadMidi("/mid/title.mid"));
                                } else {
                                    selectedTop = 3;
                                    if (saveExists) {
                                        selectedMiddle = 1;
                                    } else {
                                        selectedMiddle = 0;
                                    }

                                    selectedBottom = 4;
                                    MusicPlayer.stopPlayer(bgm);
                                }

                                repaint();
                                break;
                            case 4:
                                loadHelp();
                                // Joins help entries 0, 1, 2 and 4 into one text; entry 3 is not
                                // shown here.
                                showDialog((GameData.helpTexts[0] + GameData.helpTexts[1] + GameData.helpTexts[2] + GameData.helpTexts[4]).toCharArray(), "", "\u8fd4\u56de", (byte) 2, 0);
                                textPanel.hideArrow = true;
                                break;
                            case 5:
                                showDialog((coverG + "0000-00000000").toCharArray(), "", "\u8fd4\u56de", (byte) 2, 0);
                                textPanel.hideArrow = true;
                                break;
                            case 6:
                                HelpScreen.instance.quit();
                        }
                    }
            }
        }

    }
}
