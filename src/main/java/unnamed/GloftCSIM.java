package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIM extends MIDlet {

	public final void startApp() {
		GameCanvas.midlet  = this;
		if (GameCanvas.instance == null) {
			// The constructor is expected to set GameCanvas.instance, which the next lines show.
			new GameCanvas();
			Display.getDisplay(this).setCurrent(GameCanvas.instance);
		}
		if (GameCanvas.gameThread == null) {
			GameCanvas.gameThread = new Thread(GameCanvas.instance);
			GameCanvas.gameThread.start();
		}

		// GameCanvas.appPaused is true here only after pauseApp, so this block runs on resume and
		// not on first start; it is cleared so a second startApp without a pause does not resume
		// again.
		if (GameCanvas.appPaused) {
			GameCanvas.sendMessage(GameCanvas.stateTop, 7);
			GameCanvas.appPaused = false;
		}
	}

	public final void pauseApp() {
		// The appPaused flag keeps repeated pause calls from stopping sound and updating state
		// twice.
		if (!GameCanvas.appPaused) {
			System.out.println("PAUSEDAPP");
			GameCanvas.appPaused = true;
			SoundServer.stopAll();
			GameCanvas.sendMessage(GameCanvas.stateTop, 6);
		}
	}

	public final void destroyApp(final boolean unconditional) {
		System.out.println(" Destroying The Application ");
		Display.getDisplay(this).setCurrent(null);
		GameCanvas.gameThread = null;
		this.notifyDestroyed();
	}
}
