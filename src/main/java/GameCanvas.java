/*
 * Runs the in-game screen of a MIDP game. A frame thread calls repaint every frameDelay ms, and
 * paint both advances the game logic and draws the scene, HUD, dialogs and wipes. keyPressed
 * routes each key by priority: a purchase send in flight, the chapter ending, an open confirmation
 * menu, an open dialog chosen by screenId, tutorial-only keys, then hub or battle controls. The
 * layers talk through static fields (actionCode, screenId, pendingAction, messageIndex) and
 * through panel results that onResult stores in actionCode for the next key or frame. Loaders read
 * count-prefixed binary files and crop sprites using int clip arrays held in GameData.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Serves as ResultListener through onSendResult and as Runnable through the frame loop in run.
 * Each TextPanel setup call also receives this canvas, and onResult turns the panel's choice into
 * actionCode.
 */
public final class GameCanvas extends Canvas implements Lifecycle, Runnable, ResultListener {
    /**
     * Created once in the constructor and reused for every purchase send. startSend registers this
     * canvas as its listener before each run.
     */
    private GameLoop gameLoop = null;
    /**
     * 0 is normal play, 1 shows the sending notice while a send is in flight, and 2 makes the next
     * paint show and apply the outcome. keyPressed ignores every key unless this is 0.
     */
    private int screenState = 0;
    /**
     * Read by paint in state 2 to pick the result text and to decide whether the purchase named by
     * pendingAction counts.
     */
    private boolean sendSucceeded;

    /**
     * Both outcomes move to state 2. The next paint then draws the result, applies or skips the
     * reward for pendingAction, saves settings and drops back to state 0.
     */
    public final void onSendResult(boolean succeeded) {
        if (succeeded) {
            this.screenState = 2;
            this.sendSucceeded = true;
        } else {
            this.screenState = 2;
            this.sendSucceeded = false;
        }
    }

    /**
     * Clears the previous outcome first so a stale success cannot be read. It then sets state 1
     * before the thread starts, so keys are blocked for the whole send. pendingAction must already
     * name the purchase, because paint reads it when the result comes back.
     */
    private void startSend() {
        sendSucceeded = false;
        gameLoop.setListener(this);
        screenState = 1;
        GameLoop sender = gameLoop;
        new Thread(sender).start();
    }

    /**
     * While cutsceneOn or endingOn is set, paint walks bossLinesA or bossLinesB for the chapter,
     * one line per confirm, instead of running normal play. loadBossBarImages loads the boss bar
     * only while cutsceneOn is set.
     */
    public static boolean cutsceneOn, endingOn;

    /**
     * Builds only the sender. Dialogs, scene and text buffer come from init, which must run before
     * any key or paint, since both use player, dialog and menu.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        gameLoop = new GameLoop();
    }

    /**
     * gameMode 0 is the airship hub where the hero talks to characters; any other value is a
     * battle stage. Chapter 1 with gameMode 1 is the tutorial stage. chapter indexes the
     * per-chapter text tables and, as chapter + 6, speakerNames.
     */
    public static int chapter = 1, gameMode = 0;

    /**
     * The live stage. returnToTitle sets it to null, and paint returns early when it is null.
     */
    protected GameScene player;

    /**
     * dialog holds a screen's main text or list. menu is a second panel drawn over it for
     * confirmations and notices. keyPressed gives menu the key first and returns, so an open menu
     * blocks dialog keys.
     */
    protected TextPanel dialog, menu;

    private Thread gameThread;

    /**
     * Cleared by stopThread to end the run loop after its current pass. It is volatile so the
     * frame thread sees a write made from the key-handling code.
     */
    protected volatile boolean running = false;

    /**
     * Forced on by paint while a dialog or menu is open and by hideNotify. paint clears it again
     * once both panels are closed.
     */
    public static boolean paused = false;

    /**
     * frameDelay is the target frame length in milliseconds for run. lastKey is the key currently
     * held, or 0 after release. paint replays it each frame while keyRepeatOn is set.
     */
    public static int frameDelay = 44, lastKey;
    /** 当前对话的角色类型，1：兽大大，2：纯爷们，3：小乔，4：箱神，5：擎天柱，6：剑圣。 */
    public static byte hubCharacter, actionCode, screenId;
    /** 等待短信确认的付费项目，0：无 */
    private static byte pendingAction;
    /**
     * When set, paint re-applies lastKey every frame. It becomes a move through applyAction, a
     * repeated battle action, or a growing upgrade step on the upgrade screen. keyReleased clears
     * it.
     */
    public static boolean keyRepeatOn;
    /** 消息索引 */
    public static byte messageIndex = 0;

    /**
     * Toggled by paint every 150 ms. It gates the low-health flash, the full-rage flash and the
     * cursor flash in drawHud, plus the title-screen flashes drawn elsewhere.
     */
    public static boolean blinkOn;

    /**
     * Time of the last blink toggle, compared with the clock each frame in paint.
     */
    public static long blinkTime;

    /** 消息的动画时间 */
    public static long messageTime = 0;
    /** 消息的文本 */
    public static String messageText;
    /** 背景色 */
    public static int backgroundColor;

    /**
     * While set in the chapter-1 tutorial stage, keyPressed accepts only the tutorial's attack and
     * spell keys, and paint hides the soft-key labels. The last tutorial talk clears it.
     */
    public static boolean tutorialOn;

    /**
     * Experience moved per upgradeStat call. keyReleased resets it to 1, and each repeated frame
     * on the upgrade screen grows it by half plus one.
     */
    private int stepAmount;

    /**
     * Set when a key reaches an open dialog, and cleared on release or at a level-up. The upgrade
     * repeat in paint only runs while it is set.
     */
    private boolean keyHeld;

    /**
     * Reused for the result text on the item screen, and emptied with setLength(0) before each
     * use.
     */
    private StringBuffer textBuffer;

    /**
     * Index 0 is the hero side of every conversation. Indexes 1–6 match the hubCharacter values.
     * The rest are used as chapter + 6, so chapter must stay within 1–6 to stay inside the 13
     * entries.
     */
    private final String[] speakerNames = {"华王子：", "兽大大：", "纯爷们：", "小乔：", "箱神：",
            "擎天柱：", "剑圣：", "无敌：", "暴炎龙：", "思密达：", "狮子座：", "血魔龙：",
            "暴炎龙："};

    /**
     * Reads 13 count-prefixed int arrays from clip.bin into GameData. In each clip, elements 0–3
     * are the sheet rectangle used by cropImage, and drawn clips keep their screen position in
     * elements 4 and 5. If an IOException occurs, the arrays not yet read keep their old values
     * and the error is only printed.
     */
    protected final void loadClipData() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/clip.bin");
            DataInputStream stream;
            // The read order must match the order of the arrays in clip.bin. frameDigitWidth is
            // taken from the first array's width as soon as it is read.
            GameData.frameDigitWidth = (GameData.frameClip = GameCanvas.readIntArray(stream = new DataInputStream(resourceAsStream)))[2];
            GameData.bannerClip = GameCanvas.readIntArray(stream);
            GameData.bannerSmallClip = GameCanvas.readIntArray(stream);
            GameData.hudLeftClip = GameCanvas.readIntArray(stream);
            GameData.hudRightClip = GameCanvas.readIntArray(stream);
            GameData.planeClipA = GameCanvas.readIntArray(stream);
            GameData.planeClipB = GameCanvas.readIntArray(stream);
            GameData.skillClipA = GameCanvas.readIntArray(stream);
            GameData.skillClipB = GameCanvas.readIntArray(stream);
            GameData.foodClipA = GameCanvas.readIntArray(stream);
            GameData.foodClipB = GameCanvas.readIntArray(stream);
            GameData.weaponClipA = GameCanvas.readIntArray(stream);
            GameData.weaponClipB = GameCanvas.readIntArray(stream);
            stream.close();
            resourceAsStream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Drops exactly the 13 arrays that loadClipData fills. The cropping loaders that use them must
     * therefore run before this, and must not run again until loadClipData has reloaded the file.
     */
    protected static void releaseClipData() {
        GameData.frameClip = null;
        GameData.bannerClip = null;
        GameData.bannerSmallClip = null;
        GameData.planeClipA = null;
        GameData.planeClipB = null;
        GameData.skillClipA = null;
        GameData.skillClipB = null;
        GameData.foodClipA = null;
        GameData.foodClipB = null;
        GameData.weaponClipA = null;
        GameData.weaponClipB = null;
        GameData.hudLeftClip = null;
        GameData.hudRightClip = null;
    }

    /**
     * Set by the static loaders below, and shared through static fields so they outlive one
     * canvas.
     */
    public static Image imgBanner, imgBannerSmall, imgHudLeft, imgHudRight;

    /**
     * Ten-cell strips, each cut from one row of a sheet. imgNumbers is passed to
     * GameScene.drawNumber for the item-0 count on the HUD.
     */
    public static Image[] imgFrames, imgNumbers;

    public static Image imgIcon, imgButton, imgSlot, imgBadge;

    /**
     * imgHud is the item-0 icon drawn beside the count at the bottom of the HUD. imgCursor flashes
     * when animFrames reaches 5.
     */
    private static Image imgHud, imgCursor;

    /**
     * Crops from the sheet chosen by glyphTable[15] and needs loadClipData first. The frame loop
     * steps the clip's x by its width, so with x 0 and width 12 the ten cells start at 0, 12, …,
     * 108.
     */
    protected static void loadHudImages() {
        Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[15]);
        imgBanner = GameCanvas.cropImage(GameData.bannerClip, image);
        imgBannerSmall = GameCanvas.cropImage(GameData.bannerSmallClip, image);
        imgFrames = new Image[10];
        byte index = 0;
        while (index - 10 < 0) {
            imgFrames[index] = GameCanvas.cropImage(GameData.frameClip, image);
            GameData.frameClip[0] += GameData.frameClip[2];
            index++;
        }
        // Puts the clip's x back to its start, read from element 4, so a later reload crops from
        // the first cell again. This relies on the frame clip's fifth value holding that start.
        GameData.frameClip[0] = GameData.frameClip[4];
    }

    /**
     * Cuts the left and right HUD pieces from the sheet chosen by glyphTable[13]. It needs
     * loadClipData first.
     */
    protected static void loadButtonImages() {
        Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[13]);
        imgHudLeft = GameCanvas.cropImage(GameData.hudLeftClip, image);
        imgHudRight = GameCanvas.cropImage(GameData.hudRightClip, image);
    }

    /**
     * Cuts the digit strip and the small HUD pieces from the sheet chosen by glyphTable[16].
     * numberClip and the other clips used here are not read by loadClipData, so GameData must
     * already hold them.
     */
    protected static void loadNumberImages() {
        Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[16]);
        imgNumbers = new Image[10];
        byte index = 0;
        while (index - 10 < 0) {
            imgNumbers[index] = GameCanvas.cropImage(GameData.numberClip, image);
            GameData.numberClip[0] += GameData.numberClip[2];
            index++;
        }
        // Same restore as for the frame strip; without it a second load would start cropping past
        // the last digit.
        GameData.numberClip[0] = GameData.numberClip[4];
        imgIcon = GameCanvas.cropImage(GameData.iconClip, image);
        imgHud = GameCanvas.cropImage(GameData.hudClip, image);
        imgButton = GameCanvas.cropImage(GameData.buttonClip, image);
        imgSlot = GameCanvas.cropImage(GameData.slotClip, image);
        imgCursor = GameCanvas.cropImage(GameData.cursorClip, image);
        imgBadge = GameCanvas.cropImage(GameData.badgeClip, image);
    }

    /**
     * Pairs of two images each. They are null for every stage loadBattleImages does not load.
     */
    public static Image[] imgPlane, imgSkill, imgFood, imgWeapon;

    /**
     * Loads only for the hub (gameMode 0) or the tutorial stage (chapter 1, gameMode 1); every
     * other stage gets nulls. Example: chapter 2 with gameMode 1 makes the test true, so the
     * arrays are cleared.
     */
    protected static void loadBattleImages() {
        if (GameCanvas.gameMode != 0 && (GameCanvas.chapter - 1 != 0 || GameCanvas.gameMode - 1 != 0)) {
            GameCanvas.imgWeapon = null;
            GameCanvas.imgFood = null;
            GameCanvas.imgSkill = null;
            GameCanvas.imgPlane = null;
            return;
        }
        Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[14]);
        GameCanvas.imgPlane = new Image[2];
        GameCanvas.imgPlane[0] = GameCanvas.cropImage(GameData.planeClipA, image);
        GameCanvas.imgPlane[1] = GameCanvas.cropImage(GameData.planeClipB, image);
        GameCanvas.imgSkill = new Image[2];
        GameCanvas.imgSkill[0] = GameCanvas.cropImage(GameData.skillClipA, image);
        GameCanvas.imgSkill[1] = GameCanvas.cropImage(GameData.skillClipB, image);
        GameCanvas.imgFood = new Image[2];
        GameCanvas.imgFood[0] = GameCanvas.cropImage(GameData.foodClipA, image);
        GameCanvas.imgFood[1] = GameCanvas.cropImage(GameData.foodClipB, image);
        GameCanvas.imgWeapon = new Image[2];
        GameCanvas.imgWeapon[0] = GameCanvas.cropImage(GameData.weaponClipA, image);
        GameCanvas.imgWeapon[1] = GameCanvas.cropImage(GameData.weaponClipB, image);
    }

    /**
     * animFrames is how many of the five animated icons drawHud shows (0–5). animInterval is the
     * gap in milliseconds between the one-frame swaps to the B images.
     */
    public static int animFrames, animInterval = 1000;
    /**
     * These field initializers read GameData.font and MainCanvas.panelImages, so both must be
     * loaded before a GameCanvas is built.
     */
    private final int foodIconX = (GameData.font.charWidth('\u5b57') << 1)
            + MainCanvas.panelImages[12].getWidth() + 3;
    /**
     * Mirrors foodIconX from the right edge: 176 minus the two-character label at the right and 3
     * px.
     */
    private final int spellIconX = 176 - (GameData.font.charWidth('\u5b57') << 1) - 3;
    /**
     * loadingImage only exists while loadMenuImages crops from it. The others are HUD panels and
     * bar fills.
     */
    private Image loadingImage, imgPanelA, imgPanelB, imgBarRed, imgBarGreen,
            imgBarBlue;
    private Image[] imgAnimA, imgAnimB;
    /**
     * When drawHud last showed the B icon frame.
     */
    private long lastAnimTime;
    /**
     * Height in pixels of the black letterbox bars that drawBars paints at the top and bottom.
     */
    private int animOffset;
    /**
     * Progress of the block wipe. paint compares it with 34 and 1 to detect when a wipe has
     * finished.
     */
    private byte fadeLevel;

    /**
     * Crops the HUD panels and bars from the sheet chosen by glyphTable[12], and five icon pairs
     * from load.bin. loadingImage is only the temporary source and is dropped at the end.
     * animAClips and animBClips must each hold at least five clips.
     */
    protected final void loadMenuImages() {
        Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[12]);
        imgPanelA = GameCanvas.cropImage(GameData.panelAClip, image);
        imgPanelB = GameCanvas.cropImage(GameData.panelBClip, image);
        imgBarRed = GameCanvas.cropImage(GameData.barRedClip, image);
        imgBarGreen = GameCanvas.cropImage(GameData.barGreenClip, image);
        imgBarBlue = GameCanvas.cropImage(GameData.barBlueClip, image);
        loadingImage = MainCanvas.instance.loadImage("load.bin", 0);
        imgAnimA = new Image[5];
        byte index = 0;
        while (index - imgAnimA.length < 0) {
            imgAnimA[index] = GameCanvas
                    .cropImage(GameData.animAClips[index], loadingImage);
            index++;
        }
        imgAnimB = new Image[5];
        index = 0;
        while (index - imgAnimA.length < 0) {
            imgAnimB[index] = GameCanvas
                    .cropImage(GameData.animBClips[index], loadingImage);
            index++;
        }
        loadingImage = null;
    }

    /**
     * Boss bar images only exist while a boss cutscene is flagged. drawHud draws them whenever
     * player.bossStage is set, so cutsceneOn must be set when this runs for a boss stage.
     */
    protected final void loadBossBarImages() {
        if (GameCanvas.cutsceneOn) {
            Image image = MainCanvas.instance.loadImage("ui.bin", GameData.glyphTable[17]);
            imgBossA = GameCanvas.cropImage(GameData.bossAClip, image);
            imgBossB = GameCanvas.cropImage(GameData.bossBClip, image);
        } else {
            imgBossB = null;
            imgBossA = null;
        }
    }

    private Image imgBossA, imgBossB;

    public static int messageY;

    public static boolean messageVisible;

    /**
     * Draws the battle HUD each frame in a fixed order: panel, icon animation, health bar,
     * low-health flash, rage bar, full-rage flash, boss bar, cursor, spell and item icons, then
     * the count. Bars draw through clip rectangles. The clip is reset to the full 176×220 area
     * before the icons so nothing later is cut off.
     */
    private void drawHud(Graphics graphics) {
        GameCanvas.drawImageAt(graphics, imgPanelA, GameData.panelAClip);
        // Once per animInterval (1000 ms by default), a single frame shows the B images and
        // restarts the timer. Every other frame shows the A images.
        if (System.currentTimeMillis() - lastAnimTime - animInterval > 0) {
            lastAnimTime = System.currentTimeMillis();
            byte index = 0;
            while (index - animFrames < 0) {
                GameCanvas.drawImageAt(graphics, imgAnimB[index], GameData.animBClips[index]);
                index++;
            }
        } else {
            byte index = 0;
            while (index - animFrames < 0) {
                GameCanvas.drawImageAt(graphics, imgAnimA[index], GameData.animAClips[index]);
                index++;
            }
        }
        // Health bar fill: width is the clip width × health / max. Example: a 60 px bar with 45 of
        // 180 health draws 15 px.
        drawClipped(graphics, imgPanelB, GameData.panelBClip,
                GameScene.heroHealth, GameData.statValues[0]);
        // At or below one fifth of max health the red overlay flashes. It is scaled by health × 5,
        // so it reads full at exactly one fifth. Example: max 200 and health 30 give a red width
        // of 150/200 of the bar.
        if (GameScene.heroHealth - (GameData.statValues[0] / 5) <= 0 && blinkOn) {
            drawClipped(graphics, imgBarRed, GameData.barRedClip,
                    GameScene.heroHealth * 5, GameData.statValues[0]);
        }
        // Rage runs from 0 to 250, and the blue overlay flashes only at exactly 250.
        drawClipped(graphics, imgBarGreen, GameData.barGreenClip, GameScene.rage,
                250);
        if (GameScene.rage - 250 == 0 && blinkOn) {
            GameCanvas.drawImageAt(graphics, imgBarBlue, GameData.barBlueClip);
        }
        // The boss bar shows during a boss stage until the exit is triggered. The clip is reset
        // first so the frame image is drawn whole after the clipped rage bar.
        if (player.bossStage && !player.exitTriggered) {
            graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawImageAt(graphics, imgBossA, GameData.bossAClip);
            drawClipped(graphics, imgBossB, GameData.bossBClip,
                    player.bossHealth, player.bossMaxHp);
        }
        graphics.setClip(0, 0, 176, 220);
        // The cursor flashes only when all five icons are shown.
        if (animFrames - 5 == 0 && blinkOn) {
            graphics.drawImage(imgCursor, 53, 28, 0);
        }
        // 125 rage is the same threshold handleBattleKey checks before a cast, so the lit icon
        // (panel 14) appears exactly when a cast is allowed. Anchor 40 is RIGHT|BOTTOM.
        if (GameScene.rage - 125 >= 0) {
            graphics.drawImage(MainCanvas.panelImages[14], spellIconX, 219, 40);
        } else {
            graphics.drawImage(MainCanvas.panelImages[13], spellIconX, 219, 40);
        }
        // Anchor 40 (RIGHT|BOTTOM) puts the panel to the left of foodIconX, and 36 (LEFT|BOTTOM)
        // starts the icon at it. The count follows the icon's width plus 1 px, with its top one
        // digit height above y 219.
        graphics.drawImage(MainCanvas.panelImages[12], foodIconX, 220, 40);
        graphics.drawImage(GameCanvas.imgHud, foodIconX, 219, 36);
        GameScene.drawNumber(graphics, imgNumbers, GameData.itemCounts[0], foodIconX
                + GameData.hudClip[2] + 1, GameData.numberClip[2] - 1, 219
                - GameData.numberClip[3], 0);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Copies the rectangle x = clip[0], y = clip[1], w = clip[2], h = clip[3] out of source with
     * no transform. This is MIDP's region form of createImage, which throws
     * IllegalArgumentException if the rectangle leaves the source.
     */
    public static Image cropImage(int[] clip, Image source) {
        return Image.createImage(source, clip[0], clip[1], clip[2], clip[3], 0);
    }

    /**
     * Draws a bar cut to value/maxValue of its width by clipping at the screen spot clip[4],
     * clip[5]. The caller must reset the clip afterwards. Integer division rounds down, so 1 of
     * 200 on a 60 px bar draws 0 px, and a maxValue of 0 throws ArithmeticException.
     */
    private void drawClipped(Graphics graphics, Image image, int[] clip, int value,
            int maxValue) {
        graphics.setClip(clip[4], clip[5], clip[2] * value / maxValue, clip[3]);
        GameCanvas.drawImageAt(graphics, image, clip);
    }

    /**
     * Anchor 0 is treated as TOP|LEFT, so clip[4] and clip[5] are the image's top-left corner.
     */
    private static void drawImageAt(Graphics graphics, Image image, int[] clip) {
        graphics.drawImage(image, clip[4], clip[5], 0);
    }

    /**
     * Eases the bars toward 32 px by 2 per frame while shown and shrinks them by 2 per frame while
     * hidden; a height above 32 is pulled back by 8. Starting from 0 in steps of 2, the height
     * stays even and settles at 32 or 0.
     */
    private void drawBars(Graphics graphics, boolean show) {
        if (show) {
            if (animOffset - 32 < 0) {
                animOffset += 2;
            } else if (animOffset - 32 > 0) {
                animOffset -= 8;
            }
        } else if (animOffset > 0) {
            animOffset -= 2;
        }
        if (animOffset != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, animOffset);
            graphics.fillRect(0, 220 - animOffset, 176, animOffset);
        }
    }

    /**
     * 34 and 1 are the two ends of the wipe. From 1, paint steps fadeLevel up by 4 while
     * loadPending is set. From 34 it steps down by 4 while fadeInActive is set.
     */
    protected final void setFade(boolean fadedOut) {
        if (fadedOut) {
            fadeLevel = 34;
            return;
        }
        fadeLevel = 1;
    }

    /**
     * Steps fadeLevel by 4, then paints black squares on a 16 px grid that starts one cell above
     * and left of the screen (columns 0–11, rows 0–13). A cell's delay is 11 − column + row, so
     * the top-right cell (delay 0) fills first and the bottom-left cell (delay 24) last. Each cell
     * draws squares of side s at offset s for every s from 0 to 16 with delay + s < fadeLevel.
     * Example: at fadeLevel 5 the top-right cell draws sides 0–4.
     */
    private void drawTransition(Graphics graphics, boolean fadingIn) {
        if (fadingIn) {
            fadeLevel -= 4;
        } else {
            fadeLevel += 4;
        }
        graphics.setColor(0);
        int column = 0;
        while (column - 11 <= 0) {
            int row = 0;
            while (row - 13 <= 0) {
                int delay = 11 - column + row;
                byte size = 0;
                while (size - 16 <= 0) {
                    if (delay - fadeLevel + size < 0) {
                        graphics.fillRect((column - 1 << 4) + size,
                                (row - 1 << 4) + size, size, size);
                    }
                    size++;
                }
                row++;
            }
            column++;
        }
    }

    /**
     * Saves, tears down the stage and rebuilds the title screen. Progress is saved only from the
     * hub, while settings are always saved. The frame thread is stopped before the stage is
     * released and the scene cleared. If music is on, the title track starts and the title's
     * bottom selection is set to 2; otherwise it is set to 3.
     */
    private void returnToTitle() {
        if (gameMode == 0) {
            DragonCraft.saveProgress();
        }
        DragonCraft.saveSettings();
        stopThread();
        MusicPlayer.stopPlayer(MainCanvas.bgm);
        player.releaseStage();
        player = null;
        MainCanvas.gameCanvas = null;
        MainCanvas.textPanel = new TextPanel();
        MainCanvas.instance.introTime = 0L;
        MainCanvas.instance.loadCover();
        MainCanvas.instance.loadUiImages();
        MainCanvas.instance.checkSave();
        if (MainCanvas.musicOn) {
            MainCanvas.instance.selectedBottom = 2;
            MusicPlayer.startPlayer(MainCanvas.bgm = MainCanvas.music.loadMidi("/mid/title.mid"));
        } else {
            MainCanvas.instance.selectedBottom = 3;
        }
        MainCanvas.instance.startThread();
        System.gc();
        MainCanvas title = MainCanvas.instance;
        DragonCraft.display.setCurrent(title);
    }

    /**
     * Turns lastKey into a hero state or action during battle. States 7 and 54 ignore input.
     * Against a wall, the -1/50 pair (50 is Canvas.KEY_NUM2) switches to state 11 before anything
     * else. States 3, 56, 4, 11, 12, 13, 24, 8 and 57 also ignore keys. The switch then handles
     * states that chain into another, and the default handles a hero free to act.
     */
    private void handleBattleKey() {
        if (player.heroSprite.state - 7 != 0 && player.heroSprite.state - 54 != 0) {
            if (player.wallContact && (lastKey - -1 == 0 || lastKey - 50 == 0)) {
                player.heroSprite.state = 11;
                return;
            }
            if (player.heroSprite.state - 3 != 0
                    && player.heroSprite.state - 56 != 0
                    && player.heroSprite.state - 4 != 0
                    && player.heroSprite.state - 11 != 0
                    && player.heroSprite.state - 12 != 0
                    && player.heroSprite.state - 13 != 0
                    && player.heroSprite.state - 24 != 0
                    && player.heroSprite.state - 8 != 0
                    && player.heroSprite.state - 57 != 0) {
                // From states 2, 9 and 10 only the -2/56 pair (56 is KEY_NUM8) acts, moving to
                // state 12.
                switch (player.heroSprite.state) {
                    case 2:
                    case 9:
                    case 10:
                        if (lastKey - -2 == 0 || lastKey - 56 == 0) {
                            player.heroSprite.state = 12;
                        }
                        return;
                    // From 6 or 55 the -1/50 pair starts state 3. It resets rollCounter and
                    // anchors effect frame 20 at the hero's x and 16 px above the hero's y, timed
                    // from now.
                    case 6:
                    case 55:
                        if (lastKey - -1 == 0 || lastKey - 50 == 0) {
                            player.rollCounter = 0;
                            player.heroSprite.state = 3;
                            player.effectX = player.heroSprite.posX;
                            player.targetY = player.heroSprite.posY - 16;
                            player.effectFrame = 20;
                            player.effectTime = System.currentTimeMillis();
                        }
                        return;
                    // From state 5 the -1/50 pair enters 13 with its animation count restarted,
                    // and the -2/56 pair enters 4.
                    case 5:
                        if (lastKey - -1 == 0 || lastKey - 50 == 0) {
                            player.riseTicks = 0;
                            player.heroSprite.state = 13;
                            player.heroSprite.animations[13].count = 0;
                        } else if (lastKey - -2 == 0 || lastKey - 56 == 0) {
                            player.heroSprite.state = 4;
                        }
                        return;
                    default:
                        // The fire pair moves the sprite and then sets keyRepeatOn, as do unlisted
                        // keys, so paint keeps repeating them while held. Keys 1 and 7 and the two
                        // direction pairs return without setting it.
                        switch (lastKey) {
                            case -1:
                            case 50:
                                player.heroSprite.state = 6;
                                return;
                            case -2:
                            case 56:
                                player.heroSprite.state = 12;
                                return;
                            // The -5/53 pair (53 is KEY_NUM5) attacks with direction -1. The
                            // tutorial path in keyPressed calls performAttack with 1 instead.
                            case -5:
                            case 53:
                                player.performAttack(player.heroIndex, -1);
                                break;
                            // 55 is KEY_NUM7 and 49 is KEY_NUM1. A cast needs at least 125 rage.
                            // Eating needs a positive count, because healWithFood spends the item
                            // without checking.
                            case 55:
                                if (GameScene.rage - 125 < 0)
                                    return;
                                player.castSpell();
                                return;
                            case 49:
                                if (GameData.itemCounts[0] <= 0) return;
                                healWithFood();
                                return;
                            default:
                                break;
                        }
                        keyRepeatOn = true;
                        break;
                }
            }
        }
    }

    /**
     * Spends one item 0 and restores a quarter of max health, capped at max. At full health the
     * item is still spent. Example: max 200 and health 170 give min(200, 170 + 50) = 200. Callers
     * must check that the count is above 0.
     */
    private static void healWithFood() {
        GameData.itemCounts[0]--;
        if (GameScene.heroHealth - GameData.statValues[0] < 0) {
            GameScene.heroHealth = Math.min(GameData.statValues[0],
                    GameScene.heroHealth + (GameData.statValues[0] >> 2));
        }
    }

    @Override
    public final void run() {
        long currentTime;
        if (paused) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
        while (running) {
            currentTime = System.currentTimeMillis();
            repaint();
            currentTime = System.currentTimeMillis() - currentTime;
            if (currentTime - frameDelay < 0L) {
                try {
                    Thread.sleep(frameDelay - currentTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must run after construction and before the first key or paint. It zeroes the five tutorial
     * step flags and builds fresh panels, scene and buffer.
     */
    protected final void init() {
        GameData.tutorialSteps = new byte[5];
        dialog = new TextPanel();
        menu = new TextPanel();
        player = new GameScene();
        textBuffer = new StringBuffer();
    }

    /**
     * Handles a key in layers, each of which returns: blocked while a send or its result is
     * pending; the ending screen; an open menu; an open dialog by screenId; tutorial-only keys;
     * the stage-locked check. Only then do soft keys and hub or battle controls run.
     */
    protected final void keyPressed(int keyCode) {
        if (screenState != 0)
            return;
        // Only the -7 key leaves the ending. It banks the kill reward (doubled with doubleExp) and
        // adds one level when level equals tier × 5. It then caps level at 25, saves, clears the
        // ending state and returns to the title. Example: tier 2 and level 10 give 11; level 11
        // stays.
        if (endingActive) {
            if (keyCode - -7 == 0) {
                if (GameData.doubleExp) {
                    player.killReward = player.killReward << 1;
                }
                GameScene.experience += player.killReward;
                if (MainCanvas.tier == GameScene.level / 5
                        && GameScene.level % 5 == 0) {
                    GameScene.level++;
                }
                if (GameScene.level - 25 > 0) {
                    GameScene.level = 25;
                }
                DragonCraft.saveProgress();
                DragonCraft.saveSettings();
                endingActive = false;
                endingImage = null;
                endingStartTime = 0L;
                endingText = null;
                returnToTitle();
            }
            return;
        }
        int stat;
        // actionCode is cleared before handleKey so that only the choice from this key is seen.
        // pendingAction picks the purchase to send. Items 2–4 and 15 need code 100 on a menu that
        // is not a notice (mode 4). Items 5 and 6 are skipped if already owned. The stat-limit
        // purchases 7–14 need code 103.
        if (menu.isActive()) {
            actionCode = 0;
            menu.handleKey(keyCode);
            switch (pendingAction) {
                case 0:
                case 1:
                default:
                    return;
                case 2:
                    if (actionCode - 100 == 0 && menu.mode != 4) {
                        startSend();
                    }
                    return;
                case 3:
                    if (actionCode - 100 == 0 && menu.mode != 4) {
                        startSend();
                    }
                    return;
                case 4:
                    if (actionCode - 100 == 0 && menu.mode != 4) {
                        startSend();
                    }
                    return;
                case 6:
                    if (actionCode - 100 == 0 && !GameData.fullVersion) {
                        startSend();
                    }
                    return;
                case 5:
                    if (actionCode - 100 == 0 && !GameData.doubleExp) {
                        startSend();
                    }
                    return;
                case 7:
                case 8:
                case 9:
                case 10:
                    if (actionCode - 103 == 0) {
                        startSend();
                    }
                    return;
                case 11:
                case 12:
                case 13:
                case 14:
                    if (actionCode - 103 == 0) {
                        startSend();
                    }
                    return;
                case 15:
                    if (actionCode - 100 == 0 && menu.mode != 4) {
                        startSend();
                    }
                    return;
            }
        }
        // lastKey and keyHeld are set so paint can repeat the key on the upgrade screen.
        // pendingAction is cleared so a purchase prompt only counts if this key opened it. List
        // rows report codes from 2, because row 2 is the first line after the title and blank
        // line. 100 and 101 answer the left and right soft keys, as the labels on screen 16 show.
        if (dialog.isActive()) {
            lastKey = keyCode;
            actionCode = 0;
            pendingAction = 0;
            dialog.handleKey(keyCode);
            keyHeld = true;
            switch (screenId) {
                // System menu: codes 2–8 follow the order of the lines in its text.
                case 10:
                    switch (actionCode) {
                        case 2:
                            showSystemMenu();
                            // An unlock already owned only gets a notice. Otherwise pendingAction
                            // 6 (or 5 for double experience) waits for the menu confirm handled
                            // above. The prompt appends smsConfirmTexts indexed by the item's
                            // counter, so the text matches how far the two-send purchase has got.
                            if (GameData.fullVersion) {
                                char[] chars = "此功能已开启，无需再次付费".toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                            } else {
                                pendingAction = 6;
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[4])).append(GameData.smsConfirmTexts[GameData.smsCounters[4]]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            }
                            return;
                        case 3:
                            showSystemMenu();
                            if (GameData.doubleExp) {
                                char[] chars = "此功能已开启，无需再次付费".toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                            } else {
                                pendingAction = 5;
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[3])).append(GameData.smsConfirmTexts[GameData.smsCounters[3]]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            }
                            return;
                        // Code 4 closes the menu by restarting music if needed, and code 5 leaves
                        // for the title.
                        case 4:
                            resumeMusic();
                            return;
                        case 5:
                            returnToTitle();
                            return;
                        // Flips musicOn and either reloads and starts the stage music or stops it.
                        // It then rebuilds the system menu so the sound line shows the new state.
                        case 6:
                            if (MainCanvas.musicOn = !MainCanvas.musicOn) {
                                player.playStageMusic();
                                MusicPlayer.startPlayer(MainCanvas.bgm);
                            } else {
                                MusicPlayer.stopPlayer(MainCanvas.bgm);
                            }
                            showSystemMenu();
                            return;
                        // Code 7 loads the help texts and shows entries 0, 1, 2 and 4 over the
                        // system menu.
                        case 7:
                            showSystemMenu();
                            MainCanvas.instance.loadHelp();
                            {
                                char[] chars = new StringBuffer(String.valueOf(GameData.helpTexts[0])).append(GameData.helpTexts[1]).append(GameData.helpTexts[2]).append(GameData.helpTexts[4]).toString().toCharArray();
                                showMenu(chars, "", "返回", (byte) 2, 0);
                            }
                            return;
                        case 8:
                            HelpScreen.instance.quit();
                            return;
                        default:
                            return;
                    }
                // Function menu: rows 2–5 only refresh the description below the list. Code 100
                // opens the row under the cursor: upgrade (screen 15), gems (20), items (19) or
                // shop (12).
                case 11:
                    if (actionCode - 2 >= 0 && actionCode - 5 <= 0) {
                        char[] chars = new StringBuffer("功能菜单\n\n升级\n箱神\n道具\n短信商城\n\n").append( GameData.functionMenuTexts[actionCode - 2]).toString().toCharArray();
                        showDialog(chars, "进入", "返回", (byte) 3, 4);
                    } else if (actionCode - 100 == 0) {
                        switch (dialog.getCursor()) {
                            case 2:
                                // The upgrade screen opens on stat 0, with its current and next
                                // values in upgradeDetail. keyHeld is cleared so the entering key
                                // does not start an upgrade repeat.
                                hubCharacter = 0;
                                GameData.upgradeDetail = new StringBuffer("当前").append( GameData.statLevels[0]).append("级生命").append( GameData.statValues[0]).append("\n").append("下一级生命").append( GameData.statValues[0] + GameData.statIncrements[0]).toString();
                                keyHeld = false;
                                screenId = 15;
                                showUpgradeMenu();
                                break;
                            case 3:
                                screenId = 20;
                                // An equipmentType at or past the list length means no gem is worn,
                                // so the cursor falls back to the first gem.
                                if (GameData.equipmentType - GameData.gemsOwned.length < 0) {
                                    dialog.setCursor((byte) (GameData.equipmentType + 2));
                                    char[] chars = new StringBuffer(String.valueOf(GameData.gemMenuHeader())).append( GameData.gemDescriptions[GameData.equipmentType]).toString().toCharArray();
                                    showDialog(chars, "佩带", "返回", (byte) 3, 5);
                                } else {
                                    dialog.setCursor((byte) 2);
                                    char[] chars = new StringBuffer(String.valueOf(GameData.gemMenuHeader())).append( GameData.gemDescriptions[0]).toString().toCharArray();
                                    showDialog(chars, "佩带", "返回", (byte) 3, 5);
                                }
                                break;
                            case 4: {
                                screenId = 19;
                                dialog.setCursor((byte) 2);
                                char[] chars = new StringBuffer(String.valueOf(GameData.itemMenuHeader())).append( GameData.itemDescriptions[0]).toString().toCharArray();
                                showDialog(chars, "使用", "返回", (byte) 3, 6);
                                break;
                            }
                            case 5: {
                                screenId = 12;
                                dialog.setCursor((byte) 2);
                                char[] chars = new StringBuffer("短信商城\n\n浩天石大宝箱\n珍稀宝珠箱\n最爱鸡翅膀\n双倍经验\n正版激活\n\n").append( GameData.shopDescriptions[0]).toString().toCharArray();
                                showDialog(chars, "查看详情", "返回", (byte) 3, 5);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                // Shop: rows 2–6 refresh the description. Code 100 redraws it and then opens the
                // purchase prompt for the cursor row.
                case 12:
                    if (actionCode - 2 >= 0 && actionCode - 6 <= 0) {
                        char[] chars = new StringBuffer("短信商城\n\n浩天石大宝箱\n珍稀宝珠箱\n最爱鸡翅膀\n双倍经验\n正版激活\n\n").append( GameData.shopDescriptions[actionCode - 2]).toString().toCharArray();
                        showDialog(chars, "查看详情", "返回", (byte) 3, 5);
                    } else if (actionCode - 100 == 0) {
                        char[] chars = new StringBuffer("短信商城\n\n浩天石大宝箱\n珍稀宝珠箱\n最爱鸡翅膀\n双倍经验\n正版激活\n\n").append( GameData.shopDescriptions[dialog.getCursor() - 2]).toString().toCharArray();
                        showDialog(chars, "查看详情", "返回", (byte) 3, 5);
                        // The last two rows are one-time unlocks; if already owned, only a notice
                        // appears. Otherwise a prompt opens unless a menu is already up, and
                        // pendingAction takes the row number 2–6, matching the cases in the menu
                        // branch.
                        if (dialog.getCursor() - 6 == 0 && GameData.fullVersion || dialog.getCursor() - 5 == 0 && GameData.doubleExp) {
                            char[] chars1 = "此功能已开启，无需再次付费".toCharArray();
                            showMenu(chars1, "", "", (byte) 4, 0);
                        } else if (!menu.isActive()) {
                            pendingAction = dialog.getCursor();
                            char[] chars1 = new StringBuffer(String.valueOf(GameData.smsPrompts[dialog.getCursor() - 2])).append(GameData.smsConfirmTexts[GameData.smsCounters[dialog.getCursor() - 2]]).toString().toCharArray();
                            showMenu(chars1, "确定", "返回", (byte) 0, 0);
                        }
                    }
                    return;
                // Code 100 sends the revive purchase at once (pendingAction 16). Code 101 saves
                // settings and offers retry or return on screen 16.
                case 13:
                    if (actionCode - 100 == 0) {
                        pendingAction = 16;
                        startSend();
                    } else if (actionCode - 101 == 0) {
                        DragonCraft.saveSettings();
                        screenId = 16;
                        char[] chars = "胜败乃兵家常事，大侠请重新来过！".toCharArray();
                        showDialog(chars, "再战本关", "回飞空艇", (byte) 0, 0);
                    }
                    return;
                // Dismissing the revive notice restores walk speed 8 and climb speed 6 and
                // restarts the damage timer from now.
                case 14:
                    if (actionCode - 100 == 0) {
                        screenId = 0;
                        actionCode = 0;
                        Sprite hero = player.heroSprite;
                        hero.walkSpeed = 8;
                        hero = player.heroSprite;
                        hero.climbSpeed = 6;
                        player.lastDamageTime = System.currentTimeMillis();
                    }
                    return;
                // Upgrade screen: rows 2–4 preview stats 0–2, and row 5 previews stat 3 with a
                // percent sign. Code 103 upgrades the cursor row; stat 3 refuses at 99. Each
                // upgrade rebuilds that stat's label and upgradeDetail before redrawing.
                case 15:
                    switch (actionCode) {
                        case 2:
                        case 3:
                        case 4:
                            GameData.upgradeDetail = new StringBuffer("当前").append(GameData.statLevels[actionCode - 2]).append("级").append(GameData.statNames[actionCode - 2]).append(GameData.statValues[actionCode - 2]).append("\n").append("下一级").append(GameData.statNames[actionCode - 2]).append(GameData.statValues[actionCode - 2] + GameData.statIncrements[actionCode - 2]).append("\n").toString();
                            showUpgradeMenu();
                            return;
                        case 5:
                            GameData.upgradeDetail = new StringBuffer("当前").append(GameData.statLevels[3]).append("级暴击").append(GameData.statValues[3]).append("%").append("\n").append("下一级暴击").append(GameData.statValues[3] + GameData.statIncrements[3]).append("%").append("\n").toString();
                            showUpgradeMenu();
                            return;
                        case 103:
                            switch (dialog.getCursor()) {
                                case 5:
                                    if (GameData.statValues[3] - 99 >= 0) {
                                        showUpgradeMenu();
                                        char[] chars = "暴击率已达上限\n无法再进行升级".toCharArray();
                                        showMenu(chars, "", "", (byte) 4, 0);
                                        return;
                                    }
                                    stat = 3;
                                    upgradeStat(stat);
                                    GameData.extraLabels[stat] = new StringBuffer(String.valueOf(GameData.statNames[stat])).append("\n").toString();
                                    GameData.upgradeDetail = new StringBuffer("当前").append(GameData.statLevels[stat]).append("级暴击").append(GameData.statValues[stat]).append("%").append("\n").append("下一级暴击").append(GameData.statValues[stat] + GameData.statIncrements[stat]).append("%").toString();
                                    showUpgradeMenu();
                                    return;
                                case 2:
                                case 3:
                                case 4:
                                    stat = dialog.getCursor() - 2;
                                    upgradeStat(stat);
                                    GameData.extraLabels[stat] = new StringBuffer(String.valueOf(GameData.statNames[stat])).append("\n").toString();
                                    GameData.upgradeDetail = new StringBuffer("当前").append(GameData.statLevels[stat]).append("级").append(GameData.statNames[stat]).append(GameData.statValues[stat]).append("\n").append("下一级").append(GameData.statNames[stat]).append(GameData.statValues[stat] + GameData.statIncrements[stat]).toString();
                                    showUpgradeMenu();
                                    return;
                                default:
                                    break;
                            }
                        default:
                            break;
                    }
                    return;
                // Code 100 retries the stage at full health and 250 rage with the hero back in
                // state 0. Code 101 returns to the hub: it deletes the stored record if one
                // exists, resets gameMode to 0, stops the music and starts the fade-out wipe;
                // paint calls showLoading once the wipe covers the screen.
                case 16:
                    if (actionCode - 100 == 0) {
                        paused = false;
                        screenId = 0;
                        actionCode = 0;
                        GameScene.heroHealth = GameData.statValues[0];
                        GameScene.rage = 250;
                        player.heroSprite.loop = false;
                        player.heroSprite.state = 0;
                        player.restartStage();
                    } else if (actionCode - 101 == 0) {
                        paused = false;
                        SaveStore record;
                        if ((record = new SaveStore()).hasRecord("dcRms_sms_sms_1")) {
                            SaveStore.deleteStore("dcRms_sms_sms_1");
                        }
                        // Giving up from chapter 6 sends the player back to the chapter stored in
                        // lastChapter.
                        if (chapter - 6 == 0) {
                            chapter = player.lastChapter;
                        }
                        gameMode = 0;
                        player.loadPending = true;
                        MusicPlayer.stopPlayer(MainCanvas.bgm);
                        MainCanvas.gameCanvas.setFade(false);
                    }
                    return;
                // Help viewer: rows 2–6 keep the list open with the cursor on the chosen row and
                // show viewTitles[row − 2] plus helpTexts[row − 1] as a notice.
                case 18:
                    if (actionCode - 2 >= 0 && actionCode - 6 <= 0) {
                        MainCanvas.instance.loadHelp();
                        char[] chars = GameData.title.toCharArray();
                        showDialog(chars, "查看", "返回", (byte) 3, 5);
                        dialog.setCursor(actionCode);
                        chars = new StringBuffer(String.valueOf(GameData.viewTitles[actionCode - 2])).append(GameData.helpTexts[actionCode - 1]).toString().toCharArray();
                        showMenu(chars, "", "", (byte) 4, 0);
                    }
                    return;
                // Item screen: rows 2–7 refresh the description, and code 100 also uses the cursor
                // item first. Row 2 is item 0, rows 3–6 are materials, and row 7 is the stone that
                // cannot be used here.
                case 19:
                    if (actionCode - 2 >= 0 && actionCode - 7 <= 0 || actionCode - 100 == 0) {
                        if (actionCode - 100 == 0) {
                            textBuffer.setLength(0);
                            switch (dialog.getCursor() - 2) {
                                // Item 0 can only be eaten during a battle stage; in the hub the
                                // refusal text is shown.
                                case 0:
                                    if (gameMode == 0) {
                                        textBuffer.append( new StringBuffer("飞空艇上无法食用").append( GameData.itemNames[0]).toString());
                                    } else if (GameData.itemCounts[0] > 0) {
                                        healWithFood();
                                        textBuffer.append(new StringBuffer("食用").append( GameData.itemNames[0]).append("1个\n生命恢复25%").toString());
                                    } else {
                                        textBuffer.append( GameData.getMissingItemText((byte) 0));
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4: {
                                    if (dialog.getCursor() - 2 - 4 == 0 && GameData.statValues[3] - 99 >= 0) {
                                        textBuffer.append("暴击率已达上限\n无法再进行激化");
                                        break;
                                    }
                                    // Materials follow the food entries in the item list, so row
                                    // index n reads gemCounts[n − itemCounts.length]. Each
                                    // use costs 6 of the material and gives 3 bonus points, or 1
                                    // point of stat 3.
                                    if (GameData.gemCounts[dialog.getCursor() - 2 - GameData.itemCounts.length] - 6 >= 0) {
                                        GameData.gemCounts[dialog.getCursor() - 2 - GameData.itemCounts.length] -= 6;
                                        int points;
                                        if (dialog.getCursor() - 2 - 4 == 0) {
                                            points = 1;
                                            GameData.statValues[3]++;
                                        } else {
                                            points = 3;
                                            GameData.equipmentBonus[dialog.getCursor() - 2 - GameData.itemCounts.length] += points;
                                        }
                                        GameData.applyEquipmentBonus();
                                        textBuffer.append(new StringBuffer("消耗6张").append(GameData.gemNames[dialog.getCursor() - 2 - GameData.itemCounts.length]).append("\n激化").append(points).append("点").append(GameData.statNames[dialog.getCursor() - 2 - GameData.itemCounts.length]).toString());
                                        break;
                                    }
                                    textBuffer.append( GameData.getMissingItemText((byte) (dialog.getCursor() - 2)));
                                    break;
                                }
                                case 5:
                                    textBuffer.append( "浩天石不能随身使用！找飞空艇的擎天柱与剑圣，他们会告诉你用法");
                                    break;
                                default:
                                    break;
                            }
                            char[] chars = textBuffer.toString().toCharArray();
                            showMenu(chars, "", "", (byte) 4, 0);
                        }
                        // Rows before itemCounts.length + 2 describe items from itemDescriptions;
                        // later rows describe materials from materialDescriptions.
                        if (dialog.getCursor() - GameData.itemCounts.length - 2 < 0) {
                            char[] chars = new StringBuffer(String.valueOf(GameData.itemMenuHeader())).append(GameData.itemDescriptions[dialog.getCursor() - 2]).toString().toCharArray();
                            showDialog(chars, "使用", "返回", (byte) 3, 6);
                        } else {
                            char[] chars = new StringBuffer(String.valueOf(GameData.itemMenuHeader())).append(GameData.materialDescriptions[dialog.getCursor() - 2 - GameData.itemCounts.length]).toString().toCharArray();
                            showDialog(chars, "使用", "返回", (byte) 3, 6);
                        }
                    }
                    return;
                // Gem screen: rows 2–6 refresh the description. Code 100 equips the cursor gem
                // only if its gemsOwned entry is 1, then reapplies the equipment bonus.
                case 20:
                    if (actionCode - 2 >= 0 && actionCode - 6 <= 0) {
                        char[] chars = new StringBuffer(String.valueOf(GameData.gemMenuHeader())).append(GameData.gemDescriptions[actionCode - 2]).toString().toCharArray();
                        showDialog(chars, "佩带", "返回", (byte) 3, 5);
                    } else if (actionCode - 100 == 0) {
                        if (GameData.gemsOwned[dialog.getCursor() - 2] - 1 != 0) {
                            char[] chars = "找飞空艇的擎天柱合成此宝珠，才可佩带".toCharArray();
                            showMenu(chars, "", "", (byte) 4, 0);
                        } else {
                            GameData.equipmentType = (byte) (dialog.getCursor() - 2);
                            GameData.applyEquipmentBonus();
                        }
                        char[] chars = new StringBuffer(String.valueOf(GameData.gemMenuHeader())).append(GameData.gemDescriptions[dialog.getCursor() - 2]).toString().toCharArray();
                        showDialog(chars, "佩带", "返回", (byte) 3, 5);
                    }
                    return;
                // Each forge takes 3 of the material at gemCounts[5 − itemCounts.length] and
                // raises weaponLevel. The dialog offers another forge while weaponLevel is below
                // weaponNames.length − 1. Example: with 4 names, level 2 becomes 3, which is the
                // top.
                case 21:
                    if (actionCode - 100 == 0) {
                        if (GameData.gemCounts[5 - GameData.itemCounts.length] - 3 >= 0) {
                            GameData.gemCounts[5 - GameData.itemCounts.length] -= 3;
                            GameData.weaponLevel++;
                            if (GameData.weaponLevel - GameData.weaponNames.length + 1 < 0) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.forgeMenuHeader())).append(GameData.forgeInfo()).toString().toCharArray();
                                showDialog(chars, "进行锻造", "返回", (byte) 0, 0);
                            } else {
                                char[] chars = new StringBuffer(String.valueOf(GameData.forgeMenuHeader())).append("武器已达顶级！无法再锻造").toString().toCharArray();
                                showDialog(chars, "", "返回", (byte) 2, 0);
                            }
                            char[] chars = GameData.buildForgeSuccessText().toCharArray();
                            showMenu(chars, "", "", (byte) 4, 0);
                        } else {
                            char[] chars = new StringBuffer(String.valueOf(GameData.forgeMenuHeader())).append(GameData.forgeInfo()).toString().toCharArray();
                            showDialog(chars, "进行锻造", "返回", (byte) 0, 0);
                            char[] chars1 = "你拥有的原料不足\n请再搜集".toCharArray();
                            showMenu(chars1, "", "", (byte) 4, 0);
                        }
                    }
                    return;
                // Craft screen: rows 2–7 refresh the description from craftInfo. Code 100 crafts
                // the cursor gem, and the dialog is then rebuilt for that row.
                case 22:
                    if (actionCode - 2 >= 0 && actionCode - 7 <= 0) {
                        char[] chars = new StringBuffer(String.valueOf(GameData.craftMenuHeader())).append(GameData.craftInfo((byte) (actionCode - 2))).toString().toCharArray();
                        showDialog(chars, "进行合成", "返回", (byte) 3, 5);
                    } else if (actionCode - 100 == 0) {
                        switch (dialog.getCursor() - 2) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                // Gems 0–3 cost gemCosts[4] of the same-index material; gem 4
                                // costs gemCosts[5]. An owned gem (value 1) is refused before
                                // anything is spent.
                                if (GameData.gemsOwned[dialog.getCursor() - 2] - 1 == 0) {
                                    char[] chars = "你已拥有此宝珠！\n无需再合成".toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                } else if (GameData.gemCounts[dialog.getCursor() - 2] - GameData.gemCosts[4] >= 0) {
                                    GameData.gemCounts[dialog.getCursor() - 2] -= GameData.gemCosts[4];
                                    GameData.gemsOwned[dialog.getCursor() - 2] = 1;
                                    char[] chars = GameData.craftResultText((byte) (dialog.getCursor() - 2)).toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                } else {
                                    char[] chars = "你拥有的原料不足\n请再搜集".toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                }
                                break;
                            case 4:
                                if (GameData.gemsOwned[dialog.getCursor() - 2] - 1 == 0) {
                                    char[] chars = "你已拥有此宝珠！\n无需再合成".toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                } else if (GameData.gemCounts[dialog.getCursor() - 2] - GameData.gemCosts[5] >= 0) {
                                    GameData.gemCounts[dialog.getCursor() - 2] -= GameData.gemCosts[5];
                                    GameData.gemsOwned[dialog.getCursor() - 2] = 1;
                                    char[] chars = GameData.craftResultText((byte) (dialog.getCursor() - 2)).toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                } else {
                                    char[] chars = "你拥有的原料不足\n请再搜集".toCharArray();
                                    showMenu(chars, "", "", (byte) 4, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        char[] chars = new StringBuffer(String.valueOf(GameData.craftMenuHeader())).append(GameData.craftInfo((byte) (dialog.getCursor() - 2))).toString().toCharArray();
                        showDialog(chars, "进行合成", "返回", (byte) 3, 5);
                    }
                default:
                    break;
            }
            return;
        }
        // In the tutorial stage only two keys act. While step 0 is 2, the -5/53 pair attacks with
        // direction 1, and the third attack sets actionCode 100 and hands over to step 1. While
        // step 1 is 2, KEY_NUM7 casts and hands over to step 2. paint reads actionCode 100 to
        // start the next talk.
        if (chapter - 1 == 0 && gameMode - 1 == 0 && tutorialOn) {
            if (GameData.tutorialSteps[0] - 2 == 0 && player.heroSprite.state - 2 != 0
                    && (keyCode - -5 == 0 || keyCode - 53 == 0)) {
                player.performAttack(player.heroIndex, 1);
                keyCount++;
                if (keyCount - 3 == 0) {
                    actionCode = 100;
                    GameData.tutorialSteps[0] = 3;
                    GameData.tutorialSteps[1] = 1;
                }
            } else if (GameData.tutorialSteps[1] - 2 == 0 && player.heroSprite.state - 24 != 0
                    && keyCode - 55 == 0) {
                player.castSpell();
                actionCode = 100;
                GameData.tutorialSteps[1] = 3;
                GameData.tutorialSteps[2] = 1;
            }
            return;
        }
        // During cutscenes and talks the stage is locked and ordinary keys do nothing.
        if (player.stageLocked)
            return;
        lastKey = keyCode;
        // -6 opens the system menu and -7 the function menu, both with the cursor on row 2. Any
        // other key clears screenId so the hub talk handling in paint starts fresh.
        switch (keyCode) {
            case -6:
                dialog.setCursor((byte) 2);
                showSystemMenu();
                break;
            case -7:
                screenId = 11;
                dialog.setCursor((byte) 2);
                char[] chars = new StringBuffer("功能菜单\n\n升级\n箱神\n道具\n短信商城\n\n").append(GameData.functionMenuTexts[0]).toString().toCharArray();
                showDialog(chars, "进入", "返回", (byte) 3, 4);
                break;
            default:
                screenId = 0;
                break;
        }
        // In battle the key goes to handleBattleKey. paint may call it again each frame for the
        // fire pair.
        if (gameMode != 0) {
            handleBattleKey();
            return;
        }
        if (!dialog.isActive() && !menu.isActive()) {
            if (lastKey - -5 == 0 || lastKey - 53 == 0) {
                switch (hubCharacter = player.collidedIndex) {
                    case 1:
                        char[] chars = new StringBuffer(String.valueOf(speakerNames[1])).append(stage1Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    case 3:
                        chars = new StringBuffer(String.valueOf(speakerNames[3])).append(stage3Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    case 2:
                        chars = new StringBuffer(String.valueOf(speakerNames[2])).append(stage2Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    case 4:
                        chars = new StringBuffer(String.valueOf(speakerNames[4])).append(stage4Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    case 5:
                        chars = new StringBuffer(String.valueOf(speakerNames[5])).append(stage5Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    case 6:
                        chars = new StringBuffer(String.valueOf(speakerNames[6])).append(stage6Lines[chapter][0]).toString().toCharArray();
                        showDialog(chars, "", "", (byte) 4, 0);
                        break;
                    default:
                        break;
                }
            } else if (player.heroSprite.state - 4 != 0) {
                keyRepeatOn = true;
            }
        }
    }

    /**
     * Counts tutorial attacks; reaching 3 completes the attack step.
     */
    protected byte keyCount;

    /**
     * Only records the key. The repeat itself comes from paint's keyRepeatOn handling, not from
     * the platform's repeat events.
     */
    protected final void keyRepeated(int keyCode) {
        lastKey = keyCode;
    }

    /**
     * Ends every kind of held-key behaviour at once: the movement repeat, the upgrade repeat, and
     * the upgrade step size.
     */
    protected final void keyReleased(int keyCode) {
        lastKey = 0;
        stepAmount = 1;
        keyHeld = false;
        keyRepeatOn = false;
    }

    /**
     * Replaces any open dialog, releasing the old one before setup, so only one dialog panel is
     * live at a time.
     */
    private void showDialog(char[] chars, String leftLabel, String rightLabel, byte mode, int lines) {
        if (dialog.isActive()) {
            dialog.release();
        }
        dialog.setup(chars, leftLabel, rightLabel, mode, lines, this);
    }

    /**
     * Replaces any open overlay panel with new text and soft-key labels.
     */
    private void showMenu(char[] chars, String leftLabel, String rightLabel, byte mode, int lines) {
        if (menu.isActive()) {
            menu.release();
        }
        menu.setup(chars, leftLabel, rightLabel, mode, 0, this);
    }

    @Override
    public final void onShow() {
        showNotify();
    }

    @Override
    public final void onHide() {
        hideNotify();
    }

    /**
     * Receives the panel's chosen code, which keyPressed and paint then read and clear.
     */
    @Override
    public final void onResult(byte result) {
        actionCode = result;
    }

    /**
     * Text layout: title, blank line, the four stat labels from extraLabels, current experience,
     * then upgradeDetail. The four labels become rows 2–5 of the list.
     */
    private void showUpgradeMenu() {
        char[] chars = new StringBuffer("升级\n\n").append( GameData.extraLabels[0]).append(GameData.extraLabels[1]).append(GameData.extraLabels[2]).append(GameData.extraLabels[3]).append("经验：").append( GameScene.experience).append("\n").append( GameData.upgradeDetail).toString().toCharArray();
        showDialog(chars, "升级", "返回", (byte) 3, 4);
    }

    /**
     * Marks screen 10 and shows the system menu, whose sound line reflects musicOn.
     */
    private void showSystemMenu() {
        screenId = 10;
        if (MainCanvas.musicOn) {
            char[] chars = "系统菜单\n\n正版激活\n双倍经验\n返回游戏\n返回主菜单\n游戏声音：打开\n游戏帮助\n退出游戏\n".toCharArray();
            showDialog(chars, "选择", "返回", (byte) 3, 7);
        } else {
            char[] chars = "系统菜单\n\n正版激活\n双倍经验\n返回游戏\n返回主菜单\n游戏声音：关闭\n游戏帮助\n退出游戏\n".toCharArray();
            showDialog(chars, "选择", "返回", (byte) 3, 7);
        }
    }

    /**
     * Moves GameScene.experience into one stat's progress. At level 5 without the extend
     * purchase, or level 15 without the remove purchase, a purchase prompt opens instead and
     * nothing is spent. Full version skips both gates.
     */
    private void upgradeStat(int stat) {

        if (GameData.statLevels[stat] - 5 == 0 && !GameData.unlockedStages[stat]
                && !GameData.fullVersion) {
            pendingAction = (byte) (stat + 7);
            char[] chars = new StringBuffer("购买").append(GameData.statNames[stat]).append( GameData.statLimitNames[stat]).append("升级上限扩展，由5级扩展至15级，再赠送3个鸡翅膀。").append( GameData.smsConfirmTexts[GameData.limitExtendCounters[stat]]).toString().toCharArray();
            showMenu(chars, "确定", "返回", (byte) 0, 0);
            return;
        }
        if (GameData.statLevels[stat] - 15 == 0 && !GameData.claimedRewards[stat]
                && !GameData.fullVersion) {
            pendingAction = (byte) (stat + 11);
            char[] chars = new StringBuffer("购买解除").append( GameData.statNames[stat]).append( GameData.statLimitNames[stat]).append("升级上限，解除后可无限提升，再赠送3个鸡翅膀。").append( GameData.smsConfirmTexts[GameData.limitRemoveCounters[stat]]).toString().toCharArray();
            showMenu(chars, "确定", "返回", (byte) 0, 0);
            return;
        }
        // The step is clamped first to the experience on hand, then to what the level still
        // needs. Example: need 300, progress 250, experience 100, step 80 → step 80, then 50,
        // leaving progress 300 and experience 50. With 0 experience the step is 0 and nothing
        // changes.
        if (GameScene.experience - stepAmount < 0) {
            stepAmount = GameScene.experience;
        }
        if (GameData.baseCap[stat] - GameData.expProgress[stat] - stepAmount < 0) {
            stepAmount = GameData.baseCap[stat] - GameData.expProgress[stat];
        }
        GameData.expProgress[stat] += stepAmount;
        GameScene.experience -= stepAmount;
        // Keeps the upgrade going each frame while the key is held; paint grows stepAmount on each
        // repeat.
        keyRepeatOn = true;
        // Example: level 3 with a cap of 300 filled becomes level 4 with progress 0 and cap 400.
        // Stats 0–2 become baseHp + 4 × increment, while stat 3 gains 1. Health and rage are
        // refilled, and both repeat flags are cleared so holding the key stops at each level.
        if (GameData.expProgress[stat] - GameData.baseCap[stat] == 0) {
            keyHeld = false;
            keyRepeatOn = false;
            GameData.statLevels[stat]++;
            GameData.expProgress[stat] = 0;
            GameData.baseCap[stat] = GameData.statLevels[stat] * 100;
            if (stat - 3 != 0) {
                GameData.statValues[stat] = GameData.baseHp[stat] + GameData.statLevels[stat]
                        * GameData.statIncrements[stat];
            } else{
                GameData.statValues[3]++;
            }
            GameData.applyEquipmentBonus();
            char[] chars = new StringBuffer("升级成功！\n").append( GameData.statNames[stat]).append("升至").append(
                    GameData.statLevels[stat]).append("级，").append(
                    GameData.statNames[stat]).append("加").append( GameData.statIncrements[stat])
                    .append("点").toString().toCharArray();
            showMenu(chars, "", "", (byte) 4, 0);
            GameScene.heroHealth = GameData.statValues[0];
            GameScene.rage = 250;
            player.updateBaseStat();
        }
        // Runs after every call, whether or not a level was gained.
        player.updateAnimFrames();
    }

    /**
     * Opens the revive prompt in the dialog panel, with text that follows reviveCounter. The
     * send-result handler in paint calls this again after a failed revive send.
     */
    protected final void reviveHero() {
        char[] chars = new StringBuffer("立即原地复活，满血满怒气，再赠送3个鸡翅膀。").append(GameData.smsConfirmTexts[GameData.reviveCounter]).toString().toCharArray();
        showDialog(chars, "确定", "返回", (byte) 0, 0);
    }

    protected final void resumeMusic() {
        // The music restarts only if it is not already playing.
        if (MainCanvas.musicOn && MainCanvas.bgm.getState() != Player.STARTED) {
            player.playStageMusic();
            MusicPlayer.startPlayer(MainCanvas.bgm);
        }
    }

    /**
     * Pauses play and stops the music, unless the title screen is what replaced this canvas.
     */
    @Override
    protected final void hideNotify() {
        paused = true;
        if (DragonCraft.display != null && MainCanvas.musicOn
                && DragonCraft.display.getCurrent() != MainCanvas.instance)
            MusicPlayer.stopPlayer(MainCanvas.bgm);
    }

    /**
     * Each call starts a new frame thread. All such threads share running, so one stopThread ends
     * all of them.
     */
    protected final void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the flag. The thread exits after its current pass, so one more repaint may still
     * be queued.
     */
    protected final void stopThread() {
        running = false;
        gameThread = null;
    }

    /**
     * Hub talk for each of the six characters, indexed [chapter][line]. In a talk, even lines are
     * the character's and odd lines the hero's.
     */
    private static String[][] stage3Lines;
    private static String[][] stage5Lines;
    private static String[][] stage2Lines;
    private static String[][] stage4Lines;
    private static String[][] stage1Lines;
    private static String[][] stage6Lines;

    /**
     * Reads plane.bin only for the hub. The order is fixed: title string, four string lists, then
     * the six tables in the order 3, 5, 2, 4, 1, 6. Battle stages drop all of them, so hub screens
     * that read these fields must not run in battle.
     */
    protected final void loadHubText() {
        if (gameMode == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream("/plane.bin");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                GameData.title = stream.readUTF();
                GameData.chapterNames = GameCanvas.readStringList(stream);
                GameData.viewTitles = GameCanvas.readStringList(stream);
                GameData.weaponNames = GameCanvas.readStringList(stream);
                GameData.weaponDescriptions = GameCanvas.readStringList(stream);
                GameCanvas.stage3Lines = GameCanvas.readStringTable(stream);
                GameCanvas.stage5Lines = GameCanvas.readStringTable(stream);
                GameCanvas.stage2Lines = GameCanvas.readStringTable(stream);
                GameCanvas.stage4Lines = GameCanvas.readStringTable(stream);
                GameCanvas.stage1Lines = GameCanvas.readStringTable(stream);
                GameCanvas.stage6Lines = GameCanvas.readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            GameData.title = null;
            GameData.weaponDescriptions = null;
            GameData.weaponNames = null;
            GameData.viewTitles = null;
            GameData.chapterNames = null;
            GameCanvas.stage6Lines = GameCanvas.stage1Lines = GameCanvas.stage4Lines = GameCanvas.stage2Lines = GameCanvas.stage5Lines = GameCanvas.stage3Lines = null;
        }
    }

    /**
     * Boss talk per chapter, before (A) and after (B) the fight. Odd lines are the boss's and even
     * lines the hero's.
     */
    private static String[][] bossLinesA;
    private static String[][] bossLinesB;

    /**
     * Loads boss talk only for the boss stage: gameMode 4 in chapter 6 and gameMode 3 elsewhere.
     * Other stages free it. Example: chapter 3 with gameMode 3 loads; chapter 6 with gameMode 3
     * gets null.
     */
    protected final void loadBossText() {
        if (chapter - 6 == 0 && gameMode - 4 == 0 || chapter - 6 != 0 && gameMode - 3 == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream("/boss.bin");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                GameCanvas.bossLinesA = GameCanvas.readStringTable(stream);
                GameCanvas.bossLinesB = GameCanvas.readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            GameCanvas.bossLinesB = null;
            GameCanvas.bossLinesA = null;
        }
    }

    /**
     * Used for tutorial talk by messageIndex % 2: even lines are the hero's and odd lines the
     * first companion's.
     */
    private final String[] speakerPair = new String[]{
            "华王子：", "兽大大：",};
    /**
     * Rows 0–2 are the three tutorial talk steps. Row 3 holds the single line shown after the
     * tutorial.
     */
    private String[][] teachLines;

    /**
     * Reads teach.bin only for the tutorial stage (chapter 1, gameMode 1); every other stage drops
     * it.
     */
    protected final void loadTeachText() {
        if (chapter - 1 == 0 && gameMode - 1 == 0) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream("/teach.bin");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                teachLines = GameCanvas.readStringTable(stream);
                stream.close();
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            teachLines = null;
        }
    }

    /**
     * Layout: a row count, then every row's length, then all strings row by row, each read with
     * readUTF. Example: 2, 3, 1, followed by four strings. The counters are bytes, so rows and
     * columns past 127 cannot be reached. Any exception, IOException included, is rethrown
     * unchanged, so a caller's catch (IOException) still sees it.
     */
    public static String[][] readStringTable(DataInputStream stream) {
        try {
            String[][] table = new String[stream.readInt()][];
            byte row = 0;
            while (row - table.length < 0) {
                table[row] = new String[stream.readInt()];
                ++row;
            }
            row = 0;
            while (row - table.length < 0) {
                byte column = 0;
                while (column - table[row].length < 0) {
                    table[row][column] = stream.readUTF();
                    ++column;
                }
                ++row;
            }
            return table;
        } catch (Throwable thrown) {
            throw GameCanvas.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Layout: a count followed by that many readUTF strings. The counter is a byte, so lists stay
     * within 127 entries, and errors are rethrown unchanged.
     */
    public static String[] readStringList(DataInputStream stream) {
        try {
            String[] list = new String[stream.readInt()];
            byte index = 0;
            while (index - list.length < 0) {
                list[index] = stream.readUTF();
                ++index;
            }
            return list;
        } catch (Throwable thrown) {
            throw GameCanvas.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Same layout as readStringTable, with readInt values in place of strings.
     */
    public static int[][] readIntTable(DataInputStream stream) {
        try {
            int[][] table = new int[stream.readInt()][];
            byte row = 0;
            while (row - table.length < 0) {
                table[row] = new int[stream.readInt()];
                ++row;
            }
            row = 0;
            while (row - table.length < 0) {
                byte column = 0;
                while (column - table[row].length < 0) {
                    table[row][column] = stream.readInt();
                    ++column;
                }
                ++row;
            }
            return table;
        } catch (Throwable thrown) {
            throw GameCanvas.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * Layout is a count followed by that many ints. Unlike the table readers, it declares
     * IOException, so loadClipData catches it directly.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = new int[stream.readInt()];
        byte index = 0;
        while (index - values.length < 0) {
            values[index] = stream.readInt();
            ++index;
        }
        return values;
    }

    /** Rethrows any exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * State of the chapter-5 ending screen. paint sets it after the last bossLinesB line, and the
     * -7 key in keyPressed clears it.
     */
    private boolean endingActive;
    private Image endingImage;
    private long endingStartTime;
    private String[][] endingText;

    /**
     * Shows page 0 for the first 6 s after endingStartTime and page 1 after that. Lines are drawn
     * at x 88, the middle of the 176 px width, one font height apart starting just below y 110.
     */
    private void drawEnding(Graphics graphics) {
        if (graphics.getFont() != GameData.font) {
            graphics.setFont(GameData.font);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(endingImage, 0, 8, 0);
        MainCanvas.drawSkipButton(graphics);
        int page = 0;
        if (System.currentTimeMillis() - endingStartTime - 6000L > 0L)
            page = 1;
        byte line = 0;
        while (line - endingText[page].length < 0) {

            MainCanvas.drawOutlinedText(graphics, 16777073, 12600624,
                    endingText[page][line], 88, 110 + GameData.font.getHeight()
                            * (line + 1) - 1, 33);
            line++;
        }
    }

    /**
     * Back in the foreground, music restarts if it is on. If no message is scrolling and normal
     * play was showing (screenId 0, stage not locked, no tutorial), the system menu opens as a
     * pause screen. If a message is scrolling, play unpauses instead.
     */
    @Override
    protected final void showNotify() {
        if (MainCanvas.musicOn) {
            MusicPlayer.startPlayer(MainCanvas.bgm);

        }
        if (!(messageVisible)) {
            if (!(screenId == 0) || (player.stageLocked) || (tutorialOn)) {
                return;
            } else {
                dialog.setCursor((byte) 2);
                showSystemMenu();
            }
        } else if (paused) {
            paused = false;
        }
    }

    @Override
    protected final void paint(Graphics graphics) {
        // returnToTitle drops the scene before the title takes the display; a paint already queued
        // then finds none.
        if (player == null) return;
        // screenState picks the frame: 1 shows the sending notice, 2 applies the send result, and
        // 0 is normal play.
        switch (screenState) {
            // A black band six font heights tall around y 110 holds the sending text. Nothing else
            // is drawn or updated until the result arrives.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 110 - (GameData.font.getHeight() * 3), 176,
                        GameData.font.getHeight() * 6);
                MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, "短信发送中", 88,
                        110 + (GameData.font.getHeight() / 2), 33);
                return;
            // The whole result is handled in one paint: text drawn, reward applied, settings
            // saved, state back to 0. The result text therefore shows for a single frame before
            // play resumes.
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 110 - (GameData.font.getHeight() * 3), 176,
                        GameData.font.getHeight() * 6);
                if (sendSucceeded) {
                    MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, "短信发送成功！", 88,
                            110 + (GameData.font.getHeight() / 2), 33);
                    System.out.println("成功！");
                } else {
                    MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, "短信发送失败……", 88, 110 + (GameData.font.getHeight() / 2), 33);
                    System.out.println("失败……");
                }
                // Each purchase takes two successful sends. The first raises the item's counter to
                // 1 and reopens the prompt with smsConfirmTexts[1]. The second grants the item and
                // resets the counter to 0. A failed send changes nothing here, except the revive,
                // which reopens its prompt.
                switch (pendingAction) {
                    case 2:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.smsCounters[0]++;
                            if (GameData.smsCounters[0] == 1) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[0])).append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // Five stones go to gemCounts[5 − itemCounts.length], the same
                                // slot the forge spends from.
                                GameData.gemCounts[5 - GameData.itemCounts.length] += 5;
                                char[] chars = "发送成功！获得3个浩天石，可用来升级武器，再赠送2个浩天石"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.smsCounters[0] = 0;
                            }
                        }
                        break;
                    case 3:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.smsCounters[1]++;
                            if (GameData.smsCounters[1] == 1) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[1])).append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // Marks gems 0–2 as owned, the state the gem screen checks before
                                // equipping.
                                byte gem = 0;
                                while (gem - 3 < 0) {
                                    GameData.gemsOwned[gem] = 1;
                                    ++gem;
                                }
                                GameData.gemCounts[5 - GameData.itemCounts.length] += 2;
                                char[] chars = "发送成功！获得热血、战神、金刚共3种宝珠！已赠送2个浩天石"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.smsCounters[1] = 0;
                            }
                        }
                        break;
                    case 4:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.smsCounters[2]++;
                            if (GameData.smsCounters[2] == 1) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[2])).append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                GameData.itemCounts[0] += 10;
                                char[] chars = "发送成功！获得8个鸡翅膀，可用来回复生命，再赠送2个鸡翅膀"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.smsCounters[2] = 0;
                            }
                        }
                        break;
                    case 6:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.smsCounters[4]++;
                            if (GameData.smsCounters[4] == 1) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[4])).append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // fullVersion skips both stat-limit gates in upgradeStat and hides
                                // the one-time shop rows.
                                GameData.fullVersion = true;
                                char[] chars = "发送成功！《魔龙争霸》正版已激活，开启所有关卡与等级上限，感谢您支持国产正版游戏！"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.smsCounters[4] = 0;
                            }
                        }
                        break;
                    case 5:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.smsCounters[3]++;
                            if (GameData.smsCounters[3] == 1) {
                                char[] chars = new StringBuffer(String.valueOf(GameData.smsPrompts[3])).append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // doubleExp later doubles the kill reward banked when the ending
                                // is left.
                                GameData.doubleExp = true;
                                GameData.gemCounts[5 - GameData.itemCounts.length] += 2;
                                char[] chars = "发送成功！双倍经验已激活，消灭敌人获得的经验值翻倍，已赠送2个浩天石"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.smsCounters[3] = 0;
                            }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (sendSucceeded) {
                            menu.release();
                            actionCode = 0;
                            GameData.limitExtendCounters[pendingAction - 7]++;
                            if (GameData.limitExtendCounters[pendingAction - 7] == 1) {
                                char[] chars = new StringBuffer("购买").append( GameData.statNames[pendingAction - 7]).append( GameData.statLimitNames[pendingAction - 7]).append("升级上限扩展，由5级扩展至15级，再赠送3个鸡翅膀。").append( GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // unlockedStages[stat] is what the level-5 gate in upgradeStat
                                // checks for this stat.
                                GameData.unlockedStages[pendingAction - 7] = true;
                                GameData.itemCounts[0] += 3;
                                char[] chars = new StringBuffer("发送成功！").append(GameData.statNames[pendingAction - 7]).append("升级上限扩展至15级！").append("已赠送3个鸡翅膀").toString().toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.limitExtendCounters[pendingAction - 7] = 0;
                            }
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        if (sendSucceeded) {
                            menu.release();
                            actionCode = 0;
                            GameData.limitRemoveCounters[pendingAction - 11]++;
                            if (GameData.limitRemoveCounters[pendingAction - 11] == 1) {

                                char[] chars = new StringBuffer("购买解除").append( GameData.statNames[pendingAction - 11]).append( GameData.statLimitNames[pendingAction - 11]).append("升级上限，解除后可无限提升，再赠送3个鸡翅膀。").append( GameData.smsConfirmTexts[1]).toString().toCharArray();

                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // claimedRewards[stat] is what the level-15 gate in upgradeStat
                                // checks for this stat.
                                GameData.claimedRewards[pendingAction - 11] = true;
                                GameData.itemCounts[0] += 3;
                                char[] chars = new StringBuffer("发送成功！").append( GameData.statNames[pendingAction - 11]).append("升级上限解除！").append("已赠送3个鸡翅膀").toString().toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.limitRemoveCounters[pendingAction - 11] = 0;
                            }
                        }
                        break;
                    case 16:
                        if (sendSucceeded) {
                            menu.release();
                            actionCode = 0;
                            GameData.reviveCounter++;
                            if (GameData.reviveCounter == 1) {
                                char[] chars = new StringBuffer("立即原地复活，满血满怒气，再赠送3个鸡翅膀。").append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showDialog(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // Screen 14 shows the revive notice, and confirming it in
                                // keyPressed restores movement speeds. Health and rage are
                                // refilled and the hero is put back in state 0.
                                screenId = 14;
                                char[] chars = "发送成功！你满状态原地复活了！已赠送3个鸡翅膀"
                                        .toCharArray();
                                showDialog(chars, "", "", (byte) 4, 0);
                                GameData.itemCounts[0] += 3;
                                GameScene.heroHealth = GameData.statValues[0];
                                GameScene.rage = 250;
                                player.heroSprite.loop = false;
                                player.heroSprite.state = 0;
                                GameData.reviveCounter = 0;
                            }
                        } else {
                            reviveHero();
                        }
                        break;
                    case 15:
                        if (sendSucceeded) {
                            actionCode = 0;
                            GameData.unlockStagesCounter++;
                            if (GameData.unlockStagesCounter == 1) {
                                char[] chars = new StringBuffer("开启所有的关卡，再赠送2个浩天石。").append(GameData.smsConfirmTexts[1]).toString().toCharArray();
                                showMenu(chars, "确定", "返回", (byte) 0, 0);
                            } else {
                                // GameData.isMuted is the flag the stage-list check in paint reads
                                // to stop offering this purchase. After either send the two-entry
                                // stage list is rebuilt with the cursor on row 3.
                                GameData.isMuted = true;
                                GameData.gemCounts[5 - GameData.itemCounts.length] += 2;
                                char[] chars = "发送成功！开启所有的关卡！已赠送2个浩天石"
                                        .toCharArray();
                                showMenu(chars, "", "", (byte) 4, 0);
                                GameData.unlockStagesCounter = 0;
                            }
                            screenId = 17;
                            char[] chars = GameData.stageMenuText((byte) 3)
                                    .toCharArray();
                            showDialog(chars, "进入", "返回", (byte) 3, 2);
                            dialog.setCursor((byte) 3);
                        }
                        break;
                }
                // Runs for every result, so counters and rewards persist even after a failed send.
                DragonCraft.saveSettings();
                screenState = 0;
                return;
            case 0:
                // Flips blinkOn every 150 ms for all flashing HUD elements.
                if (System.currentTimeMillis() - blinkTime - 150L > 0L) {
                    blinkOn = !blinkOn;
                    blinkTime = System.currentTimeMillis();
                }
                if (!endingActive) {
                    // The fade-out wipe covers the screen once fadeLevel passes 34. That is the
                    // tenth frame after setFade(false): 1, 5, …, 37. Loading then starts.
                    if (player.loadPending && fadeLevel - 34 > 0) {
                        player.loadPending = false;
                        player.showLoading();
                    }
                    // The one frame that ends the fade-in only clears fadeInActive; the game logic
                    // skips that frame and resumes on the next.
                    if (player.fadeInActive && fadeLevel - 1 < 0) {
                        player.fadeInActive = false;
                    } else {
                        // An open panel pauses the scene, and closing both resumes it.
                        if (dialog.isActive() || menu.isActive()) {
                            paused = true;
                        } else if (paused) {
                            paused = false;
                        }
                        // Until a line is confirmed (actionCode 100), the scene keeps walking the
                        // hero through enterGate. Each confirm shows the next bossLinesA line,
                        // with odd indexes for the boss (speakerNames[chapter + 6]) and even for
                        // the hero. After the last line the stage unlocks and the hero returns to
                        // state 0.
                        if (cutsceneOn) {
                            if (actionCode - 100 != 0) {
                                if (animOffset - 110 + 32 < 0) {
                                    player.enterGate(GameData.gateColumns[chapter],
                                            chapter);
                                }
                            } else {
                                paused = true;
                                actionCode = 0;
                                if (messageIndex - bossLinesA[chapter].length < 0) {
                                    if (messageIndex % 2 != 0) {
                                        char[] chars = new StringBuffer(String.valueOf(speakerNames[chapter + 6])).append( bossLinesA[chapter][messageIndex]).toString().toCharArray();
                                        showDialog(chars, "", "", (byte) 4, 0);
                                    } else {
                                        char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( bossLinesA[chapter][messageIndex]).toString().toCharArray();
                                        showDialog(chars, "", "", (byte) 4, 0);
                                    }
                                    ++messageIndex;
                                } else {
                                    messageIndex = 0;
                                    paused = false;
                                    cutsceneOn = false;
                                    player.stageLocked = false;
                                    player.heroSprite.state = 0;
                                }
                            }
                        } else if (endingOn && actionCode - 100 == 0) {
                            paused = true;
                            actionCode = 0;
                            if (messageIndex - bossLinesB[chapter].length < 0) {
                                if (messageIndex % 2 != 0) {
                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[chapter + 6])).append( bossLinesB[chapter][messageIndex])
                                                    .toString().toCharArray();
                                    showDialog(chars, "", "", (byte) 4, 0);
                                } else {
                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( bossLinesB[chapter][messageIndex])
                                                    .toString().toCharArray();
                                    showDialog(chars, "", "", (byte) 4, 0);
                                }
                                ++messageIndex;
                            } else {
                                messageIndex = 0;
                                paused = false;
                                endingOn = false;
                                if (chapter - 5 == 0) {
                                    endingActive = true;
                                    endingStartTime = System.currentTimeMillis();
                                    endingImage = MainCanvas.instance.loadImage("ui.bin",
                                                    GameData.glyphTable[19]);
                                    try {
                                        InputStream resourceAsStream = getClass().getResourceAsStream("/gameover.bin");
                                        DataInputStream stream = new DataInputStream(resourceAsStream);
                                        endingText = GameCanvas.readStringTable(stream);
                                        stream.close();
                                        resourceAsStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (gameMode != 0) {
                            player.updateMonsters();
                            if (chapter - 1 == 0 && gameMode - 1 == 0) {
                                // After the tutorial, step 3 waits for a -1 or 53 key, then shows
                                // teachLines[3][0] once and moves to 3.
                                if (!tutorialOn) {
                                    player.triggerSpecial();
                                    switch (GameData.tutorialSteps[3]) {
                                        case 1:
                                            if (lastKey - -1 == 0 || lastKey - 53 == 0) {
                                                GameData.tutorialSteps[3] = 2;
                                            }
                                            break;
                                        case 2:
                                            char[] chars = teachLines[3][0].toCharArray();
                                            showDialog(chars, "", "", (byte) 4, 0);
                                            GameData.tutorialSteps[3] = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (actionCode - 100 != 0 && GameData.tutorialSteps[0] - 1 == 0 && fadeLevel - 24 < 0) {
                                    player.enterGate((byte) 9, chapter);
                                } else if (actionCode - 100 == 0) {
                                    if (GameData.tutorialSteps[0] - 1 == 0) {
                                        actionCode = 0;
                                        if (messageIndex - teachLines[0].length < 0) {
                                            char[] chars = new StringBuffer(String.valueOf(speakerPair[messageIndex % 2]))
                                                            .append( teachLines[0][messageIndex])
                                                            .toString().toCharArray();
                                            showDialog(chars, "", "", (byte) 4, 0);
                                            ++messageIndex;
                                        } else if (messageIndex - teachLines[0].length + 1 > 0) {
                                            messageIndex = 0;
                                            actionCode = 0;
                                            player.stageLocked = false;
                                            GameData.tutorialSteps[0] = 2;
                                        }
                                    } else if (GameData.tutorialSteps[1] - 1 == 0 && player.heroSprite.state == 0) {
                                        actionCode = 0;
                                        if (messageIndex - teachLines[1].length < 0) {
                                            char[] chars = new StringBuffer(String.valueOf(speakerPair[messageIndex % 2]))
                                                            .append( teachLines[1][messageIndex])
                                                            .toString().toCharArray();
                                            showDialog(chars, "", "", (byte) 4, 0);
                                            ++messageIndex;
                                        } else if (messageIndex - teachLines[1].length + 1 > 0) {
                                            messageIndex = 0;
                                            actionCode = 0;
                                            player.stageLocked = false;
                                            GameData.tutorialSteps[1] = 2;
                                        }
                                    } else if (GameData.tutorialSteps[2] - 1 == 0 && player.heroSprite.state == 0) {
                                        actionCode = 0;
                                        if (messageIndex - teachLines[2].length < 0) {
                                            char[] chars = new StringBuffer(String.valueOf(speakerPair[messageIndex % 2]))
                                                            .append( teachLines[2][messageIndex])
                                                            .toString().toCharArray();
                                            showDialog(chars, "", "", (byte) 4, 0);
                                            ++messageIndex;
                                        } else if (messageIndex - teachLines[2].length + 1 > 0) {
                                            messageIndex = 0;
                                            actionCode = 0;
                                            player.stageLocked = false;
                                            GameData.tutorialSteps[2] = 3;
                                            GameData.tutorialSteps[3] = 1;
                                            // Ending the last talk step also clears tutorialOn,
                                            // which frees normal key handling and the soft-key
                                            // labels.
                                            tutorialOn = false;
                                        }
                                    }
                                }
                            }
                        } else if (!dialog.isActive() && !menu.isActive()) {
                            player.checkTownContact();
                            // Skipped on the gem, item and shop screens, so a confirm there is not
                            // taken as the next talk line.
                            if (screenId - 20 != 0 && screenId - 19 != 0 && screenId - 12 != 0) {
                                switch (hubCharacter) {
                                    // Each confirm advances the talk: odd lines are the hero's and
                                    // even lines the character's. When the talk ends, the stage
                                    // list opens (screenId 17) with the cursor on the row for the
                                    // current chapter. A 101 answer resets the talk.
                                    case 1:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage1Lines[chapter].length < 0
                                                    && screenId - 17 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0]))
                                                                    .append( stage1Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[1]))
                                                                    .append( stage1Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else if (messageIndex - stage1Lines[chapter].length == 0) {
                                                messageIndex = 0;
                                                screenId = 17;
                                                // The number of stages offered is level mod 5, with
                                                // 0 meaning 5. A player past MainCanvas.tier × 5
                                                // always gets all 5. Example: level 7, tier 2
                                                // → 2 stages; level 7, tier 1 → 5.
                                                int stageCount = GameScene.level % 5;
                                                if (stageCount == 0) {
                                                    stageCount = 5;
                                                }
                                                if (GameScene.level > MainCanvas.tier * 5) {
                                                    stageCount = 5;
                                                }
                                                char[] chars = GameData.stageMenuText(
                                                                (byte) (stageCount + 1))
                                                        .toCharArray();
                                                showDialog(chars,
                                                        "进入",
                                                        "返回", (byte) 3, stageCount);
                                                dialog.setCursor(
                                                        (byte) (chapter + 1));
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        // On the stage list, rows 2–6 enter stage row − 1 through
                                        // the gate at the map's last column.
                                        if (screenId - 17 == 0 && actionCode - 2 >= 0 && actionCode - 6 <= 0) {
                                            // At level 2 without full version, picking row 3 opens
                                            // the unlock-all-stages purchase instead. A two-entry
                                            // stage list is redrawn with the cursor on row 3.
                                            if (actionCode == 3 && GameScene.level == 2 && !GameData.fullVersion && !GameData.isMuted) {
                                                messageIndex = 0;
                                                actionCode = 0;
                                                pendingAction = 15;
                                                char[] chars = new StringBuffer("开启所有的关卡，再赠送2个浩天石。").append( GameData.smsConfirmTexts[GameData.unlockStagesCounter])
                                                                .toString().toCharArray();
                                                showMenu(chars, "确定", "返回",
                                                        (byte) 0, 0);
                                                screenId = 17;
                                                char[] chars1 = GameData.stageMenuText(
                                                                (byte) 3)
                                                        .toCharArray();
                                                showDialog(chars1,
                                                        "进入",
                                                        "返回", (byte) 3, 2);
                                                dialog.setCursor((byte) 3);
                                                break;
                                            }
                                            player.enterGate((byte) (GameScene.mapWidth - 1),
                                                    actionCode - 1);
                                        }
                                        break;
                                    // After this character's talk, the extra stage list opens only
                                    // past level 2. Row 2 enters stage 6.
                                    case 2:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage2Lines[chapter].length < 0
                                                    && screenId - 23 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( stage2Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[2])).append( stage2Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else {
                                                messageIndex = 0;
                                                screenId = 23;
                                                dialog.setCursor((byte) 6);
                                                if (GameScene.level - 2 > 0) {
                                                    char[] chars = GameData.getCopyStageLabel()
                                                            .toCharArray();
                                                    showDialog(chars,
                                                            "进入",
                                                            "返回", (byte) 3, 0);
                                                }
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        if (screenId - 23 == 0 && actionCode - 2 == 0) {
                                            player.enterGate((byte) (GameScene.mapWidth - 1),
                                                    6);
                                        }
                                        break;
                                    // After this character's talk, the help list built from
                                    // GameData.title opens; its rows are handled by screen 18 in
                                    // keyPressed.
                                    case 3:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage3Lines[chapter].length < 0
                                                    && screenId - 18 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( stage3Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[3])).append( stage3Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else {
                                                messageIndex = 0;
                                                screenId = 18;
                                                char[] chars = GameData.title.toCharArray();
                                                showDialog(chars, "查看", "返回", (byte) 3, 5);
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        break;
                                    // After this character's talk, the gem screen opens on the
                                    // worn gem, or on the first gem if none is worn.
                                    case 4:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage4Lines[chapter].length < 0
                                                    && screenId - 20 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( stage4Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[4])).append( stage4Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else {
                                                messageIndex = 0;
                                                screenId = 20;
                                                if (GameData.equipmentType - GameData.gemsOwned.length < 0) {
                                                    dialog.setCursor(
                                                            (byte) (GameData.equipmentType + 2));
                                                    char[] chars = new StringBuffer(String.valueOf( GameData.gemMenuHeader())).append( GameData.gemDescriptions[GameData.equipmentType])
                                                                    .toString()
                                                                    .toCharArray();
                                                    showDialog(chars, "佩带", "返回", (byte) 3, 5);
                                                } else {
                                                    dialog.setCursor((byte) 2);
                                                    char[] chars = new StringBuffer(String.valueOf(
                                                                            GameData.gemMenuHeader()))
                                                            .append( GameData.gemDescriptions[0])
                                                            .toString().toCharArray();
                                                    showDialog(chars, "佩带", "返回", (byte) 3, 5);
                                                }
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        break;
                                    // After this character's talk, the craft screen opens on gem
                                    // 0.
                                    case 5:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage5Lines[chapter].length < 0
                                                    && screenId - 22 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( stage5Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[5])).append( stage5Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else {
                                                messageIndex = 0;
                                                screenId = 22;
                                                char[] chars = new StringBuffer(String.valueOf(
                                                                        GameData.craftMenuHeader()))
                                                        .append( GameData.craftInfo((byte) 0))
                                                        .toString().toCharArray();
                                                showDialog(chars, "进行合成", "返回", (byte) 3, 5);
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        break;
                                    // After this character's talk, the forge opens. If the weapon
                                    // is already at its last level, only a notice with a back
                                    // label is shown.
                                    case 6:
                                        if (actionCode - 100 == 0) {
                                            ++messageIndex;
                                            actionCode = 0;
                                            if (messageIndex - stage6Lines[chapter].length < 0
                                                    && screenId - 21 != 0) {
                                                if (messageIndex % 2 != 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[0])).append( stage6Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(speakerNames[6])).append( stage6Lines[chapter][messageIndex])
                                                                    .toString().toCharArray();
                                                    showDialog(chars, "", "", (byte) 4, 0);
                                                }
                                            } else {
                                                messageIndex = 0;
                                                screenId = 21;
                                                if (GameData.weaponLevel - GameData.weaponNames.length + 1 < 0) {
                                                    char[] chars = new StringBuffer(String.valueOf(
                                                                            GameData.forgeMenuHeader()))
                                                            .append( GameData.forgeInfo())
                                                            .toString().toCharArray();
                                                    showDialog(chars, "进行锻造", "返回", (byte) 0, 0);
                                                } else {
                                                    char[] chars = new StringBuffer(String.valueOf(
                                                                            GameData.forgeMenuHeader()))
                                                            .append( "武器已达顶级！无法再锻造")
                                                            .toString().toCharArray();
                                                    showDialog(chars, "", "返回", (byte) 2, 0);
                                                }
                                            }
                                        } else if (actionCode - 101 == 0) {
                                            messageIndex = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Replays the held key each frame unless the stage is locked or the
                        // overlay is open. On the upgrade screen this repeats the upgrade, and the
                        // fire pair repeats the battle action. Any other key goes to applyAction
                        // unless the hero is in state 4, 7, 54, 10 or 9.
                        if (!player.stageLocked && keyRepeatOn && !menu.isActive()) {
                            if (dialog.isActive()) {
                                // Holding a key on the upgrade menu keeps upgrading with a growing step
                                if (screenId - 15 == 0 && keyHeld && (lastKey - -6 == 0
                                                || lastKey - -5 == 0 || lastKey - 53 == 0)) {
                                    // The step grows 1 → 2 → 4 → 7 → 11 → 17 on successive frames,
                                    // and keyPressed then runs the upgrade again with lastKey.
                                    stepAmount += (stepAmount >> 1) + 1;
                                    keyPressed(lastKey);
                                }
                            } else if (lastKey - -5 == 0 || lastKey - 53 == 0) {
                                if (gameMode != 0) {
                                    handleBattleKey();
                                }
                            } else if (player.heroSprite.state - 4 != 0
                                    && player.heroSprite.state - 7 != 0
                                    && player.heroSprite.state - 54 != 0
                                    && player.heroSprite.state - 10 != 0
                                    && player.heroSprite.state - 9 != 0) {
                                player.applyAction(player.heroIndex,
                                        lastKey);
                            }
                        }
                    }
                }
                // The ending screen replaces all other drawing.
                if (endingActive && endingStartTime != 0L) {
                    drawEnding(graphics);
                    return;
                }
                // During the fade-out only the wipe is drawn, over whatever is already on screen.
                if (player.loadPending) {
                    drawTransition(graphics, false);
                    return;
                }
                if (graphics.getFont() != GameData.font) {
                    graphics.setFont(GameData.font);
                }
                // With hideMap set, the scene draws over a plain fill of backgroundColor.
                if (player.hideMap) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, 0, 176, 220);
                }
                player.drawScene(graphics);
                // The HUD shows only in battle and only while no cutscene or talk locks the stage.
                if (gameMode != 0 && !player.stageLocked) {
                    drawHud(graphics);
                }
                graphics.setClip(0, 0, 176, 220);
                // The soft-key labels sit at the bottom corners, x 1 and 175, and are hidden while
                // a panel is open or the tutorial runs.
                if (!dialog.isActive() && !menu.isActive()
                        && (chapter - 1 != 0 || gameMode - 1 != 0 || !tutorialOn)) {
                    MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, "系统", 1, 219, 36);
                    MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, "魔典", 175, 219, 40);
                }
                if (player.stageLocked) {
                    drawBars(graphics, true);
                } else {
                    drawBars(graphics, false);
                }
                if (dialog.isActive()) {
                    dialog.draw(graphics);
                }
                // While the overlay is up, the dialog beneath flashes and the overlay hides its
                // arrow. Both flags are cleared once the overlay closes.
                if (menu.isActive()) {
                    dialog.flashing = true;
                    menu.hideArrow = true;
                    menu.draw(graphics);
                } else {
                    if (dialog.flashing) {
                        dialog.flashing = false;
                    }
                    if (menu.hideArrow) {
                        menu.hideArrow = false;
                    }
                }
                // The message rises 1 px per frame. 5.5 s after messageTime it disappears and the
                // music restarts if it is on.
                if (messageVisible) {
                    --messageY;
                    graphics.setClip(0, 0, 176, 220);
                    MainCanvas.drawOutlinedText(graphics, 16777073, 12600624, messageText, 88, messageY, 33);
                    if (System.currentTimeMillis() - messageTime - 5500L > 0L) {
                        messageVisible = false;
                        if (MainCanvas.musicOn) {
                            MusicPlayer.startPlayer(MainCanvas.bgm);
                        }
                    }
                }
                // The fade-in wipe is drawn last so it covers the HUD and panels until it clears.
                if (player.fadeInActive) {
                    drawTransition(graphics, true);
                }
                break;
            default:
                break;
        }
    }
}
