/*
 * Starts the MIDlet and checks that the splash has ended and the level and tile images are set.
 * The title's selection steps down from 0 to 1, and up from 1 through 0 to 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletPassesTheSplashAndShowsATitleThatAnswersKeys()
			throws Exception
	{
		GameDriver.start();
		assertEquals(false, GameDriver.canvas.introActive);
		assertSame(GameDriver.game, Unit.level);
		assertNotNull(GameDriver.game.tileImages);
		final MenuScreen title = GameDriver.menu();
		assertEquals(0, title.itemCount);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, title.itemCount);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals(5, title.itemCount);
	}
}
