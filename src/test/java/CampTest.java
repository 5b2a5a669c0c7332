/*
 * Drives the game through GameDriver on a started stage and checks the unit info box with an
 * upgrade, item use, recruiting with enough and too little gold, the shop and the minimap. enter
 * starts the game and enters a stage before each test, and systemMenu opens the system menu from a
 * tile and confirms one option. The tests rely on the stage placing the hero at (1,8) and a
 * soldier at (2,9).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Unit info and items from the command ring; camp and minimap from the system menu. */
public class CampTest
{
	private GameCore game;

	@Before
	public void enter() throws Exception
	{
		GameDriver.start();
		game = GameDriver.game;
		GameDriver.enterStage();
	}

	private MenuScreen systemMenu(final int option) throws Exception
	{
		// The system menu opens on a tile without a ready unit of the player; the loop presses
		// down until the wanted option is selected.
		GameDriver.moveCursorTo(6, 6);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen menu = GameDriver.waitForMenu(11);
		while (menu.selected != option)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		return menu;
	}

	private MenuScreen child(final MenuScreen box, final int i)
	{
		return (MenuScreen) box.children.elementAt(i);
	}

	@Test
	public void infoShowsTheUnitAndAnUpgradeWhenTheExperienceIsThere()
			throws Exception
	{
		final Unit soldier = GameDriver.unitAt(2, 9);
		// Experience equal to the upgrade cost lets tryUpgrade succeed, so the box opens under the
		// upgrade popup.
		soldier.experience = soldier.upgradeCost();
		final int attack = soldier.attack;
		GameDriver.moveCursorTo(2, 9);
		GameDriver.command((byte) 4);
		final MenuScreen popup = GameDriver.waitForMenu(10);
		assertEquals(Screen.formatText(30, soldier.name), popup.labels[0]);
		final MenuScreen box = (MenuScreen) popup.parentScreen;
		assertEquals(15, box.kind);
		assertEquals(5, child(box, 0).kind);
		assertEquals(21, child(box, 1).kind);
		assertEquals(44, child(box, 2).kind);
		assertEquals(2, box.focusIndex);
		assertSame(soldier, child(box, 0).detail);
		// The upgrade raises the tier to 1, adds 2 attack and uses up the experience.
		assertEquals(1, soldier.tier);
		assertEquals(attack + 2, soldier.attack);
		assertEquals(0, soldier.experience);
		// Once the popup is gone, the same box is back on screen.
		assertSame(box, GameDriver.waitForMenu(15));
	}

	@Test
	public void itemsAreShownInStepAndUsedOnTheUnit() throws Exception
	{
		final Unit hero = GameDriver.unitAt(1, 8);
		// At 70 strength, item 0 is capped at 100.
		hero.strength = 70;
		game.items[0] = 1;
		game.items[1] = 2;
		GameDriver.moveCursorTo(1, 8);
		GameDriver.command((byte) 3);
		final MenuScreen box = GameDriver.waitForMenu(15);
		final MenuScreen list = child(box, 0), line = child(box, 1);
		assertEquals(17, list.kind);
		assertEquals(2, list.itemCount);
		assertEquals(0, line.itemIndex);
		// Moving along the list changes the selection, which selectOption passes to the item line.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, line.itemIndex);
		assertEquals(2, line.count);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, line.itemIndex);
		GameDriver.press(GameDriver.FIRE);
		assertSame(game, GameDriver.screen());
		assertEquals(100, hero.strength);
		assertEquals(0, game.items[0]);
		// Item 0 is used up, so the rebuilt list holds only item 1 and fire uses it.
		GameDriver.command((byte) 3);
		GameDriver.waitForMenu(15);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(1, game.items[1]);
		assertTrue((hero.statusFlags & 2) != 0);
		// Item 1 sets status flag 2, and the unit's modifier reads 10.
		assertEquals(10, hero.modifier);
	}

	@Test
	public void withoutItemsTheLineSaysSoAndConfirmChangesNothing()
			throws Exception
	{
		game.items[0] = game.items[1] = 0;
		final Unit hero = GameDriver.unitAt(1, 8);
		hero.strength = 70;
		GameDriver.moveCursorTo(1, 8);
		GameDriver.command((byte) 3);
		final MenuScreen box = GameDriver.waitForMenu(15);
		assertEquals(0, child(box, 0).itemCount);
		assertEquals(-1, child(box, 1).itemIndex);
		// With an empty list, fire goes back to the map and changes nothing.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(70, hero.strength);
		assertEquals(0, hero.statusFlags);
	}

	@Test
	public void recruitingPlacesTheUnitBesideTheHeroForItsCost()
			throws Exception
	{
		game.gold[0] = 1000;
		systemMenu(1);
		assertSame(game.camp, GameDriver.waitForMenu(13));
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen box = GameDriver.waitForMenu(15);
		final MenuScreen list = child(box, 0), card = child(box, 1);
		assertEquals(3, list.kind);
		// The list has one entry more than the stage's reserve slots.
		assertEquals(game.reserveSlots + 1, list.itemCount);
		assertSame(list.entries[0], card.detail);
		GameDriver.press(GameDriver.RIGHT);
		assertSame(list.entries[1], card.detail);
		final int units = game.units.size();
		GameDriver.press(GameDriver.FIRE);
		assertSame(game, GameDriver.screen());
		assertEquals(units + 1, game.units.size());
		final Unit recruit = (Unit) game.units.lastElement();
		assertEquals(1, recruit.type);
		assertEquals(0, recruit.side);
		assertEquals(1000 - Unit.costs[1], game.gold[0]);
		// The recruit stands one step from the hero at (1,8).
		assertEquals(1, Math.abs(recruit.tileX - 1) + Math.abs(recruit.tileY - 8));
	}

	@Test
	public void recruitingWithTooLittleGoldSaysSo() throws Exception
	{
		game.gold[0] = 100;
		systemMenu(1);
		GameDriver.waitForMenu(13);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen box = GameDriver.waitForMenu(15);
		final int units = game.units.size();
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen popup = GameDriver.waitForMenu(10);
		// 100 gold is too little for the first entry, so the no-gold popup returns to the box and
		// nothing changes.
		assertEquals(Screen.getText(29), popup.labels[0]);
		assertSame(box, popup.parentScreen);
		assertEquals(units, game.units.size());
		assertEquals(100, game.gold[0]);
	}

	@Test
	public void theShopSellsWhileTheGoldLasts() throws Exception
	{
		game.gold[0] = 180;
		game.items[0] = 0;
		systemMenu(1);
		GameDriver.waitForMenu(13);
		// Right moves the camp selection to the shop.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen shop = GameDriver.waitForMenu(12);
		assertSame(game.shop, shop);
		GameDriver.press(GameDriver.FIRE);
		// 180 minus the price of 100 for item 0 leaves 80, too little for a second buy.
		assertEquals(80, game.gold[0]);
		assertEquals(1, game.items[0]);
		GameDriver.press(GameDriver.FIRE);
		final MenuScreen popup = GameDriver.waitForMenu(10);
		assertEquals(Screen.getText(29), popup.labels[0]);
		assertEquals(80, game.gold[0]);
		assertEquals(1, game.items[0]);
		assertSame(shop, GameDriver.waitForMenu(12));
	}

	@Test
	public void theMinimapMarksWhereTheUnitsStand() throws Exception
	{
		systemMenu(2);
		final MenuScreen mini = GameDriver.waitForMenu(8);
		assertSame(game.map, mini.map);
		final Image image = Image.createImage(240, 320);
		final Graphics g = image.getGraphics();
		// Resets the blink and forces a full draw so the pixels can be read right away.
		mini.arrowBlink = 0;
		mini.dirty = true;
		mini.render(g);
		final int[] pixel = new int[1];
		// the hero stands at (1,8) and (3,8) is empty plain
		image.getRGB(pixel, 0, 1, mini.drawX + 4 + 24 + 12, mini.drawY + 4 + 8 * 24 + 12, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, mini.drawX + 4 + 3 * 24 + 12, mini.drawY + 4 + 8 * 24 + 12, 1, 1);
		assertFalse(0xffffff == (pixel[0] & 0xffffff));
		// Right scrolls the map by one column, and the right soft key returns to the game.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, mini.scrollCol);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertSame(game, GameDriver.screen());
	}
}
