/*
 * Covers the title's options, saving and loading, settings, help, and the canvas's pause. Before
 * each test the game shows the title and waits for its menu. choose presses DOWN until the
 * selection equals an option and then fires it. Tests change shared state (the record store, a
 * text, the settings flags), and the help test puts its text back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The title's options, saving, and the canvas's pause. */
public class TitleTest
{
	private GameCore game;

	private MenuScreen title;

	@Before
	public void showTitle() throws Exception
	{
		GameDriver.start();
		game = GameDriver.game;
		game.showTitle();
		title = GameDriver.waitForMenu(0);
	}

	private void choose(final int option) throws Exception
	{
		// The option must be one the title offers, or this loop never ends.
		while (title.itemCount != option)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
	}

	@Test
	public void continueWithoutASaveSaysSoAndStaysOnTheTitle()
			throws Exception
	{
		try
		{
			// Deleting save0 makes sure no save exists. The exception thrown when there is none is
			// ignored.
			RecordStore.deleteRecordStore("save0");
		} catch (Exception e)
		{
		}
		choose(1);
		final MenuScreen popup = GameDriver.waitForMenu(10);
		// Text 26 fills the popup, which then returns to the title by itself.
		assertEquals(Screen.getText(26), popup.labels[0]);
		assertSame(title, popup.parentScreen);
		assertSame(title, GameDriver.waitForMenu(0));
	}

	@Test
	public void aSavedGameContinuesAsItWasSaved() throws Exception
	{
		GameDriver.enterStage();
		final Unit soldier = GameDriver.unitAt(2, 9);
		// Changes a fresh stage could not show: a moved soldier with new strength and experience,
		// new gold and items, a removed priest, a moved and hurt enemy, and one killed by die().
		soldier.setPosition(5, 9);
		soldier.strength = 42;
		soldier.experience = 77;
		game.gold[0] = 321;
		game.items[1] = 3;
		GameDriver.unitAt(0, 9).remove();
		final Unit enemy = GameDriver.unitAt(9, 1);
		enemy.setPosition(7, 3);
		enemy.strength = 37;
		GameDriver.unitAt(10, 2).die();
		GameDriver.moveCursorTo(6, 6);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen system = GameDriver.waitForMenu(11);
		// Entry 3 of the system menu saves, and text 27 confirms it.
		while (system.selected != 3)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(Screen.getText(27), GameDriver.waitForMenu(10).labels[0]);
		showTitle();
		// Gold is zeroed before loading, so 321 can only come from the save.
		game.gold[0] = 0;
		choose(1);
		GameDriver.waitFor("the saved stage", new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameDriver.screen() == game;
			}
		});
		final Unit restored = GameDriver.unitAt(5, 9);
		assertNotNull(restored);
		assertEquals(0, restored.type);
		assertEquals(42, restored.strength);
		assertEquals(77, restored.experience);
		assertNull(GameDriver.unitAt(0, 9));
		assertEquals(10, GameDriver.unitAt(1, 8).type);
		assertEquals(1, GameDriver.unitAt(7, 3).side);
		assertEquals(37, GameDriver.unitAt(7, 3).strength);
		assertNull(GameDriver.unitAt(9, 1));
		assertNull(GameDriver.unitAt(10, 2));
		// Also checked with 1 as the last lookup argument.
		assertNull(game.unitAt(10, 2, (byte) 1));
		assertEquals(321, game.gold[0]);
		assertEquals(3, game.items[1]);
		assertEquals(0, game.stage);
	}

	@Test
	public void eachSettingSwitchesItsOwnFlag() throws Exception
	{
		// All three flags start on. RIGHT on row i turns off flags 0..i, so afterwards only flags
		// above i stay on.
		GameCanvas.settingsOn[0] = GameCanvas.settingsOn[1] = GameCanvas.settingsOn[2] = true;
		choose(2);
		final MenuScreen box = GameDriver.waitForMenu(15);
		for (int i = 0; i < 3; ++i)
		{
			assertEquals(i, box.focusIndex);
			GameDriver.press(GameDriver.RIGHT);
			for (int j = 0; j < 3; ++j)
				assertEquals(j > i, GameCanvas.settingsOn[j]);
			GameDriver.press(GameDriver.DOWN);
		}
		// With setting 2 off there is no player. LEFT on row 2 turns it back on and selects
		// players[1].
		assertNull(GameCanvas.player);
		box.focusIndex = 2;
		GameDriver.press(GameDriver.LEFT);
		assertTrue(GameCanvas.settingsOn[2]);
		assertSame(GameCanvas.players[1], GameCanvas.player);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertSame(title, GameDriver.screen());
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception
	{
		// The help text (text 24) four times over, each copy on lines of its own, overflows the
		// box whatever the installed fonts measure; the real text comes back afterwards.
		final String text = Screen.getText(24);
		// The replacement goes into texts[23], and the finally block puts getText(24)'s string
		// back there.
		Screen.texts[23] = text + '\n' + text + '\n' + text + '\n' + text;
		try
		{
			choose(3);
			final MenuScreen help = GameDriver.waitForMenu(10);
			// The first wrapped line must be text 4, and the first label must begin the help text.
			assertEquals(Screen.getText(4), help.wrappedText[0]);
			assertTrue(text.startsWith(help.labels[0]));
			assertTrue(help.labels.length + " lines, " + help.visibleCount + " shown, " + help.height, help.overflow);
			GameDriver.press(GameDriver.DOWN);
			// One DOWN scrolls the overflowing box by one line, and SOFT_RIGHT returns to the
			// title.
			assertEquals(1, help.topIndex);
			GameDriver.press(GameDriver.SOFT_RIGHT);
			assertSame(title, GameDriver.screen());
		} finally
		{
			Screen.texts[23] = text;
		}
	}

	@Test
	public void aHiddenCanvasPausesAndStarBringsTheSongBack()
			throws Exception
	{
		GameCanvas.settingsOn[2] = true;
		GameCanvas.playSong(0, 0);
		assertSame(GameCanvas.players[0], GameCanvas.player);
		// Hiding suspends and drops the player, and showing alone does not restart it. STAR
		// resumes, brings back players[0], and resets savedSong to -1.
		GameDriver.canvas.hideNotify();
		assertTrue(GameCanvas.suspended);
		assertNull(GameCanvas.player);
		GameDriver.canvas.showNotify();
		GameDriver.frames(3);
		assertNull(GameCanvas.player);
		GameDriver.press(GameDriver.STAR);
		assertFalse(GameCanvas.suspended);
		GameDriver.waitFor("the song again", new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameCanvas.player != null;
			}
		});
		assertSame(GameCanvas.players[0], GameCanvas.player);
		assertEquals(-1, GameCanvas.savedSong);
	}
}
