/*
 * Plays stage 0 by keys and by direct field edits to check movement, attacks, counterattacks,
 * healing, the other side's turn, winning, losing, pathing and damage. Before each test, setting 0
 * is switched off and the game is walked from the title through the stage map and story into the
 * stage. Helpers put the enemy from (9,1) next to the hero and fire the attack command. Tests then
 * check unit fields, the game's mode and side, and the distance grid that commands fill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Stage 0 as the player meets it: hero (1,8), soldier (2,9), priest (0,9); enemies top right. */
public class StageTest
{
	/**
	 * Set from GameDriver.game before each test, so assertions read the live game.
	 */
	private GameCore game;

	@Before
	public void enter() throws Exception
	{
		GameDriver.start();
		game = GameDriver.game;
		// Setting 0 starts off for every test; the fight-scene test turns it on and then expects
		// mode 4.
		GameCanvas.settingsOn[0] = false;
		GameDriver.enterStage();
	}

	private Unit hero()
	{
		// Returns null once no unit stands on (1,8), which the removal tests rely on.
		return GameDriver.unitAt(1, 8);
	}

	private Unit enemy()
	{
		// Stage 0 puts this enemy far from the player's units, so tests move it before any fight.
		return GameDriver.unitAt(9, 1);
	}

	/** The hero, at (1,8), attacks the enemy put on the tile above it. */
	private void heroAttacks(final Unit enemy) throws Exception
	{
		// Putting the enemy straight onto the tile above the hero means the attack needs no walk.
		enemy.setPosition(1, 7);
		GameDriver.moveCursorTo(1, 8);
		GameDriver.command((byte) 1);
		// The attack command leaves 127 on a target tile, the value the heal test also expects;
		// move marks lie between 1 and 126.
		assertEquals(127, game.distanceMap[1][7]);
		GameDriver.moveCursorTo(1, 7);
		GameDriver.press(GameDriver.FIRE);
	}

	private void waitForMap() throws Exception
	{
		// Twenty seconds, twice the default, because a fight or the other side's turn runs many
		// frames before mode returns to 0.
		GameDriver.waitFor("the map again", 20000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameDriver.screen() == game && game.mode == 0;
			}
		});
	}

	@Test
	public void newGameShowsTheStageMapThenTheStoryThenTheStage()
			throws Exception
	{
		// The same route as enterStage, but each menu is checked to be the game's own stage map
		// and story object.
		game.showTitle();
		GameDriver.waitForMenu(0);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen stageMap = GameDriver.waitForMenu(9);
		assertSame(game.stageMap, stageMap);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen story = GameDriver.waitForMenu(7);
		assertSame(game.story, story);
		assertNotNull(game.backImage);
		// the story box leaves the origin where it found it
		final Graphics g = Image.createImage(240, 320).getGraphics();
		story.dirty = true;
		story.render(g);
		assertEquals(0, g.getTranslateX());
		assertEquals(0, g.getTranslateY());
		// DOWN pages through the story until it is no longer the menu on screen.
		while (GameDriver.menu() == game.story)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.frames(2);
		assertSame(game, GameDriver.screen());
		assertEquals(0, game.stage);
		// Six units in all, with the three player units of the class comment among them.
		assertEquals(6, game.units.size());
		assertEquals(10, hero().type);
		assertEquals(1, game.cursorX);
		assertEquals(8, game.cursorY);
	}

	@Test
	public void aMoveWalksTheUnitAlongMarkedTilesToTheOneChosen()
			throws Exception
	{
		final Unit soldier = GameDriver.unitAt(2, 9);
		GameDriver.moveCursorTo(2, 9);
		GameDriver.command((byte) 0);
		assertEquals(1, game.mode);
		// Each column is cloned before the move, so the marks are kept even if the grid changes
		// while the unit walks.
		final byte[][] marks = new byte[game.width][];
		for (int col = 0; col < game.width; ++col)
			marks[col] = (byte[]) game.distanceMap[col].clone();
		// (4,8) must carry a move mark in 1..126, so it is reachable.
		assertTrue(marks[4][8] > 0 && marks[4][8] < 127);
		GameDriver.moveCursorTo(4, 8);
		GameDriver.press(GameDriver.FIRE);
		int col = 2, row = 9;
		// Polls while the soldier's state is 1 or the mode is 3. Each change of tile must be one
		// step (Manhattan distance 1) onto a tile marked before the move.
		while (soldier.state == 1 || game.mode == 3)
		{
			if (soldier.tileX != col || soldier.tileY != row)
			{
				assertEquals(1, Math.abs(soldier.tileX - col)
						+ Math.abs(soldier.tileY - row));
				col = soldier.tileX;
				row = soldier.tileY;
				assertTrue(marks[col][row] > 0 && marks[col][row] < 127);
			}
			Thread.sleep(10);
		}
		assertEquals(4, soldier.tileX);
		assertEquals(8, soldier.tileY);
		// Pixel x must equal the column times 24 (4*24 = 96), so the walk ends aligned to the
		// tile.
		assertEquals(4 * 24, soldier.x);
		// After command 5, the soldier's turnFlags[1] must read 1.
		GameDriver.command((byte) 5);
		assertEquals(1, soldier.turnFlags[1]);
	}

	@Test
	public void holdingAnArrowKeepsMovingTheCursor() throws Exception
	{
		GameDriver.canvas.keyPressed(GameDriver.RIGHT);
		// 14 frames of 70 ms (980 ms) with RIGHT held must carry the cursor from column 1 to at
		// least column 4, so a held key repeats.
		GameDriver.frames(14);
		GameDriver.canvas.keyReleased(GameDriver.RIGHT);
		assertTrue("cursor at " + game.cursorX, game.cursorX >= 4);
	}

	@Test
	public void anAttackInTheFightSceneIsStruckBack() throws Exception
	{
		// With the fight scene on, mode is 4 right after the attack, the enemy is hurt and the
		// hero not yet. The counter lands before the map returns, and the song index moves from 0
		// to 1.
		GameCanvas.settingsOn[0] = true;
		final Unit hero = hero(), enemy = enemy();
		heroAttacks(enemy);
		assertEquals(4, game.mode);
		assertEquals(0, GameCanvas.currentSongIndex);
		assertTrue(enemy.strength < 100);
		assertEquals(100, hero.strength);
		waitForMap();
		assertTrue(game.countered);
		assertTrue(hero.strength < 100);
		assertEquals(1, GameCanvas.currentSongIndex);
		assertEquals(1, hero.turnFlags[1]);
	}

	/** The left fighter (side 0) plays its attack with mirrored frames from first to last. */
	@Test
	public void theLeftFighterFacesOneWayThroughItsAttack() throws Exception
	{
		final Unit hero = hero();
		final byte type = hero.type;
		// The private animation tables are read by reflection.
		final Field anims = Fighter.class.getDeclaredField("bodyAnims");
		final Field frames = Fighter.class.getDeclaredField("bodyFrames");
		anims.setAccessible(true);
		frames.setAccessible(true);
		try
		{
			// Types 0 through 10 are checked, skipping 9. Each gets a fresh Fighter on the hero
			// with its type swapped in.
			for (byte kind = 0; kind <= 10; ++kind)
			{
				if (kind == 9)
					continue;
				hero.type = kind;
				final Fighter left = new Fighter(game, hero, null, null);
				final int[][] steps = ((int[][][]) anims.get(left))[left.action];
				for (int i = 0; i < steps.length; ++i)
				{
					// steps[i][1] indexes bodyFrames. Every part of each frame in the action must
					// hold -1 in slot 3.
					final int[][] parts = ((int[][][]) frames.get(left))[steps[i][1]];
					for (int j = 0; j < parts.length; ++j)
						assertEquals("kind " + kind + " step " + i, -1, parts[j][3]);
				}
			}
		} finally
		{
			// The finally puts the hero's own type back even when an assertion fails.
			hero.type = type;
		}
	}

	@Test
	public void aUnitBroughtToStrengthZeroLeavesTheMap() throws Exception
	{
		final Unit hero = hero(), enemy = enemy();
		// At strength 1 the hit is fatal. The enemy leaves the unit list and its tile, its state
		// turns to 2, no counter reaches the hero, and an effect is queued.
		enemy.strength = 1;
		heroAttacks(enemy);
		assertFalse(game.units.contains(enemy));
		assertNull(GameDriver.unitAt(1, 7));
		assertEquals(2, enemy.state);
		assertEquals(100, hero.strength);
		assertFalse(game.effects.isEmpty());
	}

	@Test
	public void thePriestHealsAWoundedAlly() throws Exception
	{
		final Unit soldier = GameDriver.unitAt(2, 9);
		// The soldier is set beside the priest at (0,9) at strength 30. Command 2 marks it with
		// 127 like an attack target, and the heal raises it to 80, a gain of 50.
		soldier.setPosition(0, 8);
		soldier.strength = 30;
		GameDriver.moveCursorTo(0, 9);
		GameDriver.command((byte) 2);
		assertEquals(127, game.distanceMap[0][8]);
		GameDriver.moveCursorTo(0, 8);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(80, soldier.strength);
	}

	@Test
	public void theOtherSideMovesAndAttacksThenTheTurnReturns()
			throws Exception
	{
		final Unit enemy = enemy(), other = GameDriver.unitAt(10, 2);
		// Moving the enemy to (4,9) puts it near the player's units, so it can reach and strike
		// within its own turn.
		enemy.setPosition(4, 9);
		GameDriver.moveCursorTo(5, 5);
		// Fire on (5,5) opens the system menu (kind 11). Its selected entry on opening hands the
		// turn over, so currentSide becomes 1.
		GameDriver.press(GameDriver.FIRE);
		assertSame(game.systemMenu, GameDriver.waitForMenu(11));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, game.currentSide);
		waitForMap();
		GameDriver.waitFor("the player's turn", new GameDriver.Condition()
		{
			public boolean holds()
			{
				return game.currentSide == 0;
			}
		});
		// the hero is the target that the enemy soldier rates best (its matchup adds 15)
		final Unit hero = hero();
		assertEquals(1, Math.abs(enemy.tileX - hero.tileX)
				+ Math.abs(enemy.tileY - hero.tileY));
		assertTrue(hero.strength < 100);
		// The enemy on (10,2) must also have moved during that turn.
		assertTrue(other.tileX != 10 || other.tileY != 2);
		// The hero's turnFlags[1] is back to 0 once the turn returns.
		assertEquals(0, hero.turnFlags[1]);
	}

	@Test
	public void theLastEnemyFallingWinsTheStage() throws Exception
	{
		final Vector units = game.units;
		// Walks the Vector from the end, so a removal never shifts elements still to be visited.
		for (int i = units.size() - 1; i >= 0; --i)
		{
			final Unit u = (Unit) units.elementAt(i);
			if (u.side == 1 && u != enemy())
				u.remove();
		}
		final Unit enemy = enemy();
		enemy.strength = 1;
		final int gold = game.gold[0];
		// Downing the last enemy leads to the stage map (kind 9), stage 1 and 500 more gold.
		heroAttacks(enemy);
		assertSame(game.stageMap, GameDriver.waitForMenu(9));
		assertEquals(1, game.stage);
		assertEquals(gold + 500, game.gold[0]);
	}

	@Test
	public void theHeroFallingLosesTheStage() throws Exception
	{
		final Unit hero = hero(), enemy = enemy();
		// Only the hero, at strength 1, is left for the player, with the enemy two tiles above.
		// Ending the turn lets the enemy finish it. The popup (kind 10) goes back to the title.
		GameDriver.unitAt(2, 9).remove();
		GameDriver.unitAt(0, 9).remove();
		hero.strength = 1;
		enemy.setPosition(1, 6);
		GameDriver.moveCursorTo(5, 5);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForMenu(11);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen popup = GameDriver.waitForMenu(10);
		assertSame(game.title, popup.parentScreen);
		assertEquals(2, hero.state);
		assertSame(game.title, GameDriver.waitForMenu(0));
	}

	@Test
	public void pathsFollowTheDistanceGridAroundWater() throws Exception
	{
		// Water stands at (4,4)-(5,5); the hero goes from (3,5) to (6,5) around it.
		final Unit hero = hero();
		hero.setPosition(3, 5);
		// The whole grid is zeroed first, so markMovement is the only source of marks.
		for (int col = 0; col < game.width; ++col)
			for (int row = 0; row < game.height; ++row)
				game.distanceMap[col][row] = 0;
		hero.markMovement(game.distanceMap);
		final Vector path = hero.buildPath(3, 5, 6, 5);
		short[] step = (short[]) path.elementAt(0);
		assertEquals(3, step[0]);
		assertEquals(5, step[1]);
		// Every step must be orthogonally adjacent, not water (terrain 3), and strictly lower in
		// the grid than the one before it.
		for (int i = 1; i < path.size(); ++i)
		{
			final short[] next = (short[]) path.elementAt(i);
			assertEquals(1, Math.abs(next[0] - step[0]) + Math.abs(next[1] - step[1]));
			assertTrue(game.terrainAt(next[0], next[1]) != 3);
			assertTrue(game.distanceMap[next[0]][next[1]] < game.distanceMap[step[0]][step[1]]);
			step = next;
		}
		assertEquals(6, step[0]);
		assertEquals(5, step[1]);
		// five steps below the water, the cheapest way round
		assertEquals(6, path.size());
	}

	@Test
	public void terrainDefenceLowersTheDamageTaken() throws Exception
	{
		// The soldier's roll lies in 45..49; against the enemy soldier it gains nothing, and the
		// target's armor (8) and the hill's defence (10) come off.
		final Unit soldier = GameDriver.unitAt(2, 9), enemy = enemy();
		enemy.setPosition(2, 7);
		// (2,7) is the hill of the comment above.
		assertEquals(2, game.terrainAt(2, 7));
		final int damage = soldier.attackUnit(enemy);
		// By those figures, the damage must fall within 27..31, and the same amount is taken from
		// the enemy's strength.
		assertTrue("damage " + damage, damage >= 45 - 8 - 10 && damage <= 49 - 8 - 10);
		assertEquals(100 - damage, enemy.strength);
	}
}
