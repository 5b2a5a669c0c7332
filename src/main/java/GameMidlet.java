/*
 * Starts the game once, keeping the single GameCanvas and this MIDlet in static fields; on destroy
 * it stops the canvas loop and music, then clears both fields.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{

	public static GameCanvas engine;
	public static GameMidlet instance;
	public static byte[] buffer = new byte[10240];

	static {
		for(int i=0; i<buffer.length; i++) buffer[i] = 0;
	}

	public final void startApp() {
		if(instance == null){
			instance = this;
			engine = new GameCanvas(instance);
		}
	}

	public final void destroyApp(boolean unconditional) {
		if(engine != null){ engine.stopRunning(); GameCanvas.stopMusic(); }
		engine = null;
		instance = null;
	}

	public final void pauseApp(){}

}
