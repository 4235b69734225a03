/*
 * Runs as the MIDlet that starts the game. The constructor shows a HelpScreen. startApp and
 * pauseApp forward resume and pause to whichever of MainCanvas.instance or MainCanvas.gameCanvas
 * is current. quit saves progress in game mode 0 and settings in every case through SaveStore,
 * then tells the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DragonCraft extends MIDlet {
	public static Display display;
	private HelpScreen menu;
	
	
	public DragonCraft() {
		// The static display doubles as a guard, so the help screen is built only on the first
		// construction; quit clears it again.
		if (display == null) {
			display = Display.getDisplay(this);
	  menu = new HelpScreen(this);
	  menu.init();
			display.setCurrent(menu);
		}
	}

	protected void startApp() {
		 if(display.getCurrent()==MainCanvas.instance && MainCanvas.instance != null)
		 {
		  MainCanvas.instance.resume();
		 }
		 else if(display.getCurrent()==MainCanvas.gameCanvas && MainCanvas.gameCanvas != null)
		 {
		  MainCanvas.gameCanvas.onShow();
		 }
	}
	
	protected void pauseApp() {
		 if(display.getCurrent()==MainCanvas.instance && MainCanvas.instance != null)
		 {
		  MainCanvas.instance.pause();
		 }
		 else if(display.getCurrent()==MainCanvas.gameCanvas && MainCanvas.gameCanvas != null)
		 {
		  MainCanvas.gameCanvas.onHide();
		 }
	}
	
	protected void destroyApp(boolean unconditional) {
	}
	
	public final void quit() {
		if (GameCanvas.gameMode == 0) {
			saveProgress();
		}
		saveSettings();
		display = null;
		destroyApp(true);
		notifyDestroyed();
	}
	
	protected static void saveProgress() {
		// Chapter 6 leaves the level as it is but still saves the record.
		if (GameCanvas.chapter - 6 != 0) {
			// Level index from tier and chapter, e.g. tier 2, chapter 3 gives (2-1)*5+3 = 8;
			// GameScene.level is only ever raised here.
			int reachedLevel = (MainCanvas.tier - 1) * 5 + GameCanvas.chapter;
			if (reachedLevel > GameScene.level) {
				GameScene.level = reachedLevel;
			}
		}
		new SaveStore().saveProgress();
	}
	
	protected static void saveSettings() {
		new SaveStore().saveSettings();
	}
	

}
