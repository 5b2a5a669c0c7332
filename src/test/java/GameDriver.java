import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device inside the test JVM (one emulator per JVM,
 * so each test class gets a JVM of its own) and drives it by keys, as a player does.
 */
public final class GameDriver
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	public static GameCanvas canvas;

	public static GameCore game;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once and waits for the title menu. */
	public static synchronized void start() throws Exception
	{
		if (game != null)
			return;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "GameMidlet" });
		waitFor("the title menu", 20000, new Condition()
		{
			public boolean holds()
			{
				return GameMidlet.engine != null
						&& GameMidlet.engine.screen instanceof MenuScreen
						&& MenuScreen.game != null
						&& ((MenuScreen) GameMidlet.engine.screen).kind == 0;
			}
		});
		canvas = GameMidlet.engine;
		game = MenuScreen.game;
	}

	public static void waitFor(final String what, final long ms,
			final Condition condition) throws Exception
	{
		final long end = System.currentTimeMillis() + ms;
		while (!condition.holds())
		{
			assertTrue("timed out waiting for " + what,
					System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void waitFor(final String what, final Condition condition)
			throws Exception
	{
		waitFor(what, 10000, condition);
	}

	/** A press and release, then a few frames for the game to read it. */
	public static void press(final int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(3);
	}

	public static void frames(final int n) throws Exception
	{
		Thread.sleep(n * 70L);
	}

	public static Screen screen()
	{
		return canvas.screen;
	}

	public static MenuScreen menu()
	{
		return canvas.screen instanceof MenuScreen ? (MenuScreen) canvas.screen
				: null;
	}

	/** Waits until the current screen is a menu of this kind. */
	public static MenuScreen waitForMenu(final int kind) throws Exception
	{
		waitFor("a menu of kind " + kind, new Condition()
		{
			public boolean holds()
			{
				return menu() != null && menu().kind == kind && menu().phase == 2;
			}
		});
		return menu();
	}

	/** New game from the title, through the stage map and the story, into stage 0. */
	public static void enterStage() throws Exception
	{
		game.showTitle();
		waitForMenu(0);
		press(FIRE);
		waitForMenu(9);
		press(FIRE);
		waitForMenu(7);
		while (menu() != null && menu().kind == 7)
			press(DOWN);
		waitFor("the stage map", new Condition()
		{
			public boolean holds()
			{
				return screen() == game;
			}
		});
	}

	public static void moveCursorTo(final int col, final int row) throws Exception
	{
		while (game.cursorX != col)
			press(game.cursorX < col ? RIGHT : LEFT);
		while (game.cursorY != row)
			press(game.cursorY < row ? DOWN : UP);
	}

	/** Fire on the unit at the cursor, then the ring command given. */
	public static void command(final byte command) throws Exception
	{
		press(FIRE);
		final MenuScreen ring = waitForMenu(4);
		while (game.ringCommands[ring.selected] != command)
			press(RIGHT);
		waitFor("the ring at rest", new Condition()
		{
			public boolean holds()
			{
				return ring.spin == 0;
			}
		});
		press(FIRE);
	}

	public static Unit unitAt(final int col, final int row)
	{
		return game.unitAt(col, row, (byte) 0);
	}
}
