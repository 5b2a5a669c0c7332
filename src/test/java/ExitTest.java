/*
 * Starts the game and moves the title's selection up until its index reads 5. Pressing fire there
 * must clear the MIDlet's instance, its engine and the canvas's player.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitOnTheTitleDestroysTheMidlet() throws Exception
	{
		GameDriver.start();
		final MenuScreen title = GameDriver.menu();
		while (title.itemCount != 5)
			GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the MIDlet destroyed", new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameMidlet.instance == null;
			}
		});
		assertNull(GameMidlet.engine);
		assertNull(GameCanvas.player);
	}
}
