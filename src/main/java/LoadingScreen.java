/*
 * Shows a loading bar with a random tip while run() walks progress from 0 to 52, doing at most one
 * loading step per value and repainting after each. The mode decides what each step does. Modes
 * other than 2 rebuild MainCanvas.gameCanvas and its images, mode 0 may first read saved records,
 * mode 1 resets level, chapter and tier to 1, and mode 2 keeps the current game canvas. Later
 * steps need the canvas built at step 10, so the case values fix the order. Step 50 makes the game
 * canvas current and sets loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Canvas implements Runnable
{
	/**
	 * Selects the work per step: 0 loads saved records if the settings store has one, 1 starts
	 * from level 1, and 2 reuses the existing game canvas.
	 */
	private int mode;
	/**
	 * Step counter, shown on screen as progress × 2 percent, so step 50 reads 100 %.
	 */
	private int progress;
	private int tipIndex;
	private boolean running;
	/**
	 * Becomes true at step 50 and stays true; step 45 saves progress in mode 2 only once it is
	 * set.
	 */
	public static boolean loaded;
	private Image frameImage;
	private Image fillImage;
	private static String[][] tips;

	public LoadingScreen(final int mode) {
		this.setFullScreenMode(true);
		this.running = true;
		this.mode = mode;
		this.progress = 0;
		this.frameImage = MainCanvas.instance.loadImage("load.bin", GameData.glyphTable[9]);
		this.fillImage = MainCanvas.instance.loadImage("load.bin", GameData.glyphTable[10]);
		if (LoadingScreen.tips == null) {
			try {
				final InputStream resourceAsStream = this.getClass().getResourceAsStream("/tips.bin");
				final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
				LoadingScreen.tips = GameCanvas.readStringTable(dataInputStream);
				dataInputStream.close();
				resourceAsStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Relies on tips having been read; they are read once and kept.
		this.tipIndex = GameScene.randomRange(0, LoadingScreen.tips.length - 1);
	}
	
	
	protected final void paint(final Graphics graphics) {
		if (graphics.getFont() != GameData.font) {
			graphics.setFont(GameData.font);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		// From step 52 on, only the black fill is drawn.
		if (this.progress - 52 < 0) {
			graphics.drawImage(this.frameImage, 88, 110, 33);
			// The fill slides right by whole multiples of frame width / 50 per step; with a
			// 100-pixel frame, step 25 puts it at (176 - 100 >> 1) + 25 * 2 + 20 = 108. Anchor 3
			// centres it both ways.
			graphics.drawImage(this.fillImage, (176 - this.frameImage.getWidth() >> 1) + this.progress * (this.frameImage.getWidth() / 50) + 20, (220 - this.frameImage.getHeight() >> 1) - 2, 3);
			graphics.setColor(16777215);
			// Subtraction binds tighter than the shift, so this is (220 - height) / 2 less two
			// font heights; anchor 33 is horizontal centre plus bottom.
			graphics.drawString("载入中", 88, (220 - this.frameImage.getHeight() >> 1) - (GameData.font.getHeight() << 1), 33);
			graphics.drawString(new StringBuffer(String.valueOf(this.progress << 1)).append(" %").toString(), 88, (220 - this.frameImage.getHeight() >> 1) - GameData.font.getHeight(), 33);
			graphics.drawString("小提示", 88, 110 + (GameData.font.getHeight() << 1), 33);
			// Each string of the chosen tip gets its own line, starting three font heights below
			// the screen centre.
			for (int i = 0; i - LoadingScreen.tips[this.tipIndex].length < 0; ++i) {
				graphics.drawString(LoadingScreen.tips[this.tipIndex][i], 88, 110 + GameData.font.getHeight() * (i + 3), 33);
			}
		}
	}
	
	public final void run() {
		this.progress = 0;
		// Runs 53 passes, steps 0 through 52; values without a case only repaint and advance.
		while (this.progress - 52 <= 0) {
			try {
				if (this.running) {
					switch (this.progress) {
						case 0: {
							// Mode 2 keeps the game canvas but frees its dialog and menu before
							// reloading.
							if (this.mode - 2 == 0) {
								MainCanvas.gameCanvas.dialog.release();
								MainCanvas.gameCanvas.menu.release();
								break;
							}
							break;
						}
						case 1: {
							if (this.mode - 2 != 0) {
								MainCanvas.gameCanvas = null;
							}
							MusicPlayer.stopPlayer(MainCanvas.bgm);
							System.gc();
							break;
						}
						case 2: {
							switch (this.mode) {
								case 0: {
									final SaveStore saveStore2;
									// Saved data is loaded only when the settings store holds a
									// record; otherwise the static fields keep their current
									// values.
									if ((saveStore2 = new SaveStore()).hasRecord("dcRms_sms_sms_1")) {
										saveStore2.loadAll();
										break;
									}
									break;
								}
								case 1: {
									GameScene.level = 1;
									GameCanvas.chapter = 1;
									MainCanvas.tier = 1;
									break;
								}
							}
							break;
						}
						case 4: {
							if (this.mode - 2 != 0) {
								GameCanvas.gameMode = 0;
								break;
							}
							break;
						}
						case 10: {
							if (this.mode - 2 != 0) {
								// Steps 15 to 23 dereference this canvas, so it has to exist
								// before them; mode 2 keeps the one it already has.
								MainCanvas.gameCanvas = new GameCanvas();
								break;
							}
							break;
						}
						case 15: {
							MainCanvas.gameCanvas.loadBossText();
							break;
						}
						case 16: {
							MainCanvas.gameCanvas.loadHubText();
							break;
						}
						case 17: {
							MainCanvas.gameCanvas.loadTeachText();
							break;
						}
						case 18: {
							if (this.mode - 2 != 0) {
								MainCanvas.gameCanvas.init();
								break;
							}
							break;
						}
						case 19: {
							if (this.mode - 2 != 0) {
								MainCanvas.gameCanvas.player.loadRoleImages();
								break;
							}
							break;
						}
						case 20: {
							MainCanvas.gameCanvas.player.loadRoleSprites();
							break;
						}
						case 21: {
							MainCanvas.gameCanvas.player.loadTileset(GameData.chapterMapIds[GameCanvas.chapter]);
							break;
						}
						case 22: {
							MainCanvas.gameCanvas.player.loadMap(GameData.chapterMapIds[GameCanvas.chapter], GameCanvas.gameMode);
							break;
						}
						case 23: {
							MainCanvas.gameCanvas.player.enterStage();
							break;
						}
						case 29: {
							// The tutorial is restarted only when mode 2 reloads chapter 1 in game
							// mode 1.
							if (this.mode - 2 == 0 && GameCanvas.chapter - 1 == 0 && GameCanvas.gameMode - 1 == 0) {
								for (byte b = 0; b - GameData.tutorialSteps.length < 0; ++b) {
									GameData.tutorialSteps[b] = 0;
								}
								MainCanvas.gameCanvas.keyCount = 0;
								GameCanvas.tutorialOn = true;
								GameData.tutorialSteps[0] = 1;
								break;
							}
							break;
						}
						case 30: 
						{
							MainCanvas.gameCanvas.loadClipData();
							break;
						}
						case 31: 
						{
							if (this.mode - 2 != 0) {
								GameCanvas.loadHudImages();
								break;
							}
							break;
						}
						case 32: {
							if (this.mode - 2 != 0) {
								GameCanvas.loadButtonImages();
								break;
							}
							break;
						}
						case 34: {
							if (this.mode - 2 != 0) {
								GameCanvas.loadNumberImages();
								break;
							}
							break;
						}
						case 36: {
							GameCanvas.loadBattleImages();
							break;
						}
						case 37: {
							if (this.mode - 2 != 0) {
								MainCanvas.gameCanvas.loadMenuImages();
								break;
							}
							break;
						}
						case 39: {
							if (this.mode - 2 == 0) {
								MainCanvas.gameCanvas.loadBossBarImages();
								break;
							}
							break;
						}
						case 44: {
							GameCanvas.releaseClipData();
							break;
						}
						case 45: {
							// Mode 1 resets progress and sets up the stage here, so step 46 saves
							// instead of setting it up again; modes 0 and 2 set up the stage at
							// 46.
							if (this.mode - 1 == 0) {
								GameScene.resetProgress();
								MainCanvas.gameCanvas.player.initStage();
								break;
							}
							if (this.mode - 2 == 0 && (GameCanvas.gameMode == 0 || GameCanvas.gameMode - 1 == 0) && LoadingScreen.loaded) {
								DragonCraft.saveProgress();
								break;
							}
							break;
						}
						case 46: {
							if (this.mode - 1 != 0) {
								MainCanvas.gameCanvas.player.initStage();
							}
							else {
								DragonCraft.saveProgress();
							}
							DragonCraft.saveSettings();
							break;
						}
						case 47: {
							if (this.mode - 2 != 0) {
								MainCanvas.gameCanvas.player.fadeInActive = true;
								MainCanvas.gameCanvas.setFade(true);
								break;
							}
							MainCanvas.gameCanvas.player.loadPending = false;
							MainCanvas.gameCanvas.player.fadeInActive = true;
							MainCanvas.gameCanvas.setFade(true);
							break;
						}
						case 48: {
							MainCanvas.gameCanvas.startThread();
							break;
						}
						case 49: {
							MainCanvas.gameCanvas.repaint();
							break;
						}
						case 50: {
							final GameCanvas gameCanvas = MainCanvas.gameCanvas;
							// Hands the display to the game and drops the loader, whose images go
							// with it. They are not cleared here: the display changes later, and
							// paint may still be drawing them.
							DragonCraft.display.setCurrent(gameCanvas);
							MainCanvas.loadingScreen = null;
							LoadingScreen.loaded = true;
							System.gc();
							break;
						}
					}
					this.repaint();
					++this.progress;
				}
				Thread.sleep(1L);
			}
			catch (Exception ex2) {
				// An exception skips the repaint and increment, so the failed step is tried again
				// on the next pass.
				ex2.printStackTrace();
				System.out.println(ex2.getMessage());
			}
		}
		this.running = false;
	}
}
