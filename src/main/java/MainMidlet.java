import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The Main Midlet class of the application
public final class MainMidlet extends MIDlet {
	private static GameScreen canvas;
	public static Display display;

	// Initialise the application
	public MainMidlet() {
		MainMidlet.display = Display.getDisplay(this);
		try {
			MainMidlet.canvas = new GameScreen(this);
			// The game thread starts here in the constructor, before startApp, so it must already
			// tolerate running while no screen is current and paused is still false.
			GameScreen.gameThread.start();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	// Show the game screen and resume the game
	public final void startApp() {
		// Made current again only if it is not: MicroEmulator answers a repeated setCurrent with a
		// late hideNotify that would pause the game for good.
		if (MainMidlet.display.getCurrent() != MainMidlet.canvas) {
			MainMidlet.display.setCurrent(MainMidlet.canvas);
		}
		GameScreen.paused = false;
	}

	public final void pauseApp() {
		MainMidlet.canvas.hideNotify();
		this.notifyPaused();
		GameScreen.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (MainMidlet.canvas != null) {
			// The null check skips stopGame when GameScreen construction failed.
			GameScreen.stopGame();
		}
		MainMidlet.canvas = null;
		if (MainMidlet.display != null) {
			MainMidlet.display.setCurrent(null);
		}
		MainMidlet.display = null;
		this.notifyDestroyed();
	}

}
