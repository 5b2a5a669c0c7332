/*
 * Runs the main game screen and the menus around it. init loads sprites, songs and texts, then
 * shows the title menu; selectOption takes menu choices and routes them to the new game, saved
 * game, stage map, story, command ring, system menu, camp, shop and item flows. loadStage fills
 * map, distanceMap and the units vector, and playStage hands the screen to this object. Each
 * update advances currentTime, updates units and effects, then acts on mode: it reads player
 * input, waits for a walk to end, steps one enemy unit, or runs the two Fighter views. strike and
 * settle resolve attacks, remove units at strength 0 and decide a win or loss. render draws either
 * the fight or the map, with the camera following the cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The main game screen: the stage map with its units, sides and effects, the fight scene, and the
 * menus that MenuScreen lays out for it. GameCanvas creates it after the splash and calls init once.
 */
public final class GameCore extends Screen
{
	/**
	 * Key bits beyond the direction bits 1, 2, 4 and 8 and fire 16 that playerInput reads;
	 * drawKeyHint shows the confirm text for keyPrimary and the back text for any other key.
	 */
	public static final int keyPrimary = 1024, keySecondary = 2048;

	/** Text ids in lang.pac. */
	private static final int TEXT_TITLE = 1, TEXT_SYSTEM = 7, TEXT_CAMP = 13,
			TEXT_COMMAND = 15, TEXT_MUSIC = 21, TEXT_ON = 22, TEXT_OFF = 23,
			TEXT_HELP = 24, TEXT_ABOUT = 25, TEXT_NO_SAVE = 26, TEXT_SAVED = 27,
			TEXT_STORE_FULL = 28, TEXT_NO_GOLD = 29, TEXT_UPGRADE = 30,
			TEXT_LOST = 31, TEXT_CONFIRM = 34, TEXT_BACK = 35, TEXT_ENDING = 36,
			TEXT_STORY = 37, TEXT_ITEMS = 44, TEXT_TAGS = 46;

	/**
	 * mode picks what update does each tick: MODE_MAP, MODE_MOVE and MODE_TARGET read player
	 * input, MODE_WALK waits for the acting unit to stop, MODE_FIGHT runs the fight scene and
	 * MODE_ENEMY steps the other side.
	 */
	private static final int MODE_MAP = 0, MODE_MOVE = 1, MODE_TARGET = 2,
			MODE_WALK = 3, MODE_FIGHT = 4, MODE_ENEMY = 5;

	/** Ring commands, in the order of their texts from TEXT_COMMAND. */
	private static final byte CMD_MOVE = 0, CMD_ATTACK = 1, CMD_HEAL = 2,
			CMD_ITEM = 3, CMD_INFO = 4, CMD_WAIT = 5;

	/** The action_icons frame of each ring command, then of Recruit and Shop. */
	private static final byte[] COMMAND_ICONS = { 0, 1, 4, 6, 7, 9, 8, 10 };

	/**
	 * settle adds STAGE_REWARD when no enemy is left; once stage passes LAST_STAGE, the ending
	 * story plays instead of the stage map.
	 */
	private static final int LAST_STAGE = 6, START_GOLD = 1000, STAGE_REWARD = 500;

	/**
	 * Set in init from line height 1 of GameCanvas.
	 */
	public static int fontHeight;

	/** Per terrain code: plain, forest, hill, water, fort. */
	public static byte[] terrainDefense = { 0, 5, 10, 0, 10 };

	public static byte[] terrainCost = { 1, 2, 3, 99, 1 };

	public static String[] itemNames, tagTexts;

	/**
	 * Gold per item index; the shop branch of selectOption checks and takes it, and the same index
	 * counts stock in items.
	 */
	public static int[] itemPrices = { 100, 150 };

	public Display display;

	/**
	 * originX is half the width and originY five eighths of the height; render shifts the second
	 * fighter's score by originX.
	 */
	public int viewWidth, viewHeight, originX, originY;

	/**
	 * Game clock, not the real one: update adds 65 per tick and shake measures from it.
	 */
	public long currentTime;

	/**
	 * Set by resetState and cleared at the end of render.
	 */
	public boolean needsRepaint;

	public int width, height;

	/**
	 * Both are indexed [col][row]. In distanceMap, 0 is unmarked, a positive value is a reachable
	 * tile (drawn blue) and 127 a target (drawn red).
	 */
	public byte[][] map, distanceMap;

	/**
	 * Maps a terrain code to an index into tileImages, with the row chosen by mapLayer; it has a
	 * single row, so 0 is the only mapLayer it accepts.
	 */
	public byte[][] terrainMap = { { 0, 1, 2, 3, 4 } };

	public int mapLayer;

	/**
	 * units holds dead units too (state 2), so callers filter by state; update drops effects once
	 * they are no longer alive.
	 */
	public Vector units, effects;

	public int[] unitCounts;

	/**
	 * Slot 0 of the player's side is taken as the hero by playStage, recruit, enemyStep and
	 * settle; the hero's death loses the stage.
	 */
	public Unit[][] unitsBySide;

	/**
	 * settle counts a unit as an enemy when the team of its side differs from the team of the
	 * player's side.
	 */
	public int[] sideTeams = { 0, 1 };

	public byte currentSide;

	/**
	 * The player's side; gold and unitsBySide are read at this index.
	 */
	public byte team;

	public int[] gold = new int[2];

	public byte[] items = new byte[2];

	public int stage;

	public int cursorX, cursorY;

	public byte effectKind;

	/**
	 * The third byte of the stage record.
	 */
	public int reserveSlots;

	public byte[] ownerFrames = { 1, 2 };

	public Sprite rowSprite, cellSprite, sideArrow, scrollArrow, arrowSprites,
			faceSprite, barSprite, changeArrows, goldIcon, itemIcons, frameTiles,
			unitSprites, selectorImage, sparkleImage, actionIcons, dustSprite;

	public SpriteImage frameBackground, selectSprite, logo, headerSprite,
			backImage;

	public SpriteImage[] tileImages, statIcons;

	/**
	 * Per side and type, filled on demand by loadSprite.
	 */
	public Sprite[][] unitSheets = new Sprite[2][12];

	public int mode;

	/**
	 * Pixel offset of the view, recomputed by follow on each renderWorld.
	 */
	public int camX, camY;

	/**
	 * acting is the unit given commands or moved by the enemy turn, aiTarget the unit enemyStep
	 * chose to hit, and striking the unit whose hit is being shown.
	 */
	public Unit acting, aiTarget, striking;

	/**
	 * Next index in units that enemyStep looks at.
	 */
	public int aiIndex;

	/**
	 * Slot 0 always holds the side 0 unit; fighterOf picks by unit.
	 */
	public Fighter[] fighters;

	/**
	 * Set once the strike back has started, so a fight has at most one counter.
	 */
	public boolean countered;

	public long shakeUntil;

	/**
	 * The command of each ring entry, indexed by the chosen entry; only the first entries that
	 * openRing filled are shown.
	 */
	public byte[] ringCommands;

	public MenuScreen title, ring, systemMenu, camp, stageMap, story,
			recruitList, recruitCard, recruitBox, shop, itemList, itemLine,
			itemBox;

	/**
	 * One on/off list per entry of GameCanvas.settingsOn; entry 2 is the music.
	 */
	public MenuScreen[] spinners;

	public GameCore(final Display display)
	{
		this.display = display;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		originX = viewWidth >> 1;
		originY = viewHeight * 5 / 8;
	}

	public final void init() throws Exception
	{
		// Unit.loadTables and the songs load before any sprite, and MenuScreen.game is set before
		// showTitle creates the first MenuScreen.
		GameCanvas.loadResources();
		GameCanvas.initCharSets();
		Screen.buildSineTable();
		Unit.loadTables(this);
		GameCanvas.initSongs();
		GameCanvas.loadSong(0);
		GameCanvas.loadSong(1);
		fontHeight = GameCanvas.lineHeightOf((byte) 1);
		rowSprite = sheet("row", 2, 28, 28);
		cellSprite = sheet("cell", 2, 24, 24);
		sideArrow = sheet("arrow", 2, 8, 12);
		scrollArrow = sheet("scroll", 2, 12, 8);
		barSprite = sheet("bar", 3, 12, 12);
		changeArrows = sheet("change", 2, 8, 8);
		goldIcon = sheet("gold", 2, 12, 12);
		itemIcons = sheet("items", 2, 16, 16);
		frameTiles = sheet("border", 8, 8, 8);
		unitSprites = sheet("marker", 2, 24, 24);
		selectorImage = sheet("selector", 6, 48, 16);
		sparkleImage = sheet("small_spark", 5, 4, 4);
		actionIcons = sheet("action_icons", 11, 20, 20);
		dustSprite = sheet("dust", 3, 8, 8);
		// Built directly because their third argument is 0, not the 2 that sheet passes.
		arrowSprites = new Sprite("pointer", (byte) 2, (byte) 0, (byte) 16,
				(byte) 16, true);
		faceSprite = new Sprite("face", (byte) 1, (byte) 0, (byte) 48,
				(byte) 56, true);
		frameBackground = new SpriteImage("title", true);
		selectSprite = new SpriteImage("select", true);
		logo = new SpriteImage("logo", true);
		headerSprite = new SpriteImage("header", true);
		// Loads the files name0 to name(count-1); tileImages is indexed through terrainMap.
		tileImages = pictures("tile", 5);
		statIcons = pictures("stat", 6);
		itemNames = texts(TEXT_ITEMS, 2);
		tagTexts = texts(TEXT_TAGS, 6);
		MenuScreen.game = this;
		showTitle();
	}

	private static Sprite sheet(final String name, final int count,
			final int w, final int h) throws Exception
	{
		return new Sprite(name, (byte) count, (byte) 2, (byte) w, (byte) h,
				true);
	}

	private static SpriteImage[] pictures(final String name, final int count)
			throws Exception
	{
		final SpriteImage[] p = new SpriteImage[count];
		for (int i = 0; i < count; ++i)
			p[i] = new SpriteImage(name + i, true);
		return p;
	}

	/**
	 * Texts from consecutive ids: texts(TEXT_TITLE, 6) gives ids 1 to 6.
	 */
	private static String[] texts(final int first, final int count)
	{
		final String[] s = new String[count];
		for (int i = 0; i < count; ++i)
			s[i] = Screen.getText(first + i);
		return s;
	}

	/** Unit's constructor takes no exception, so a sheet that fails to load stays null. */
	public final Sprite loadSprite(final byte side, final byte type)
	{
		// A sheet is loaded only once; its name joins the side and type digits, so side 1 and type
		// 3 give unit13.
		try
		{
			if (unitSheets[side][type] == null)
				unitSheets[side][type] = sheet("unit" + side + type, 6, 24, 24);
		} catch (Exception e)
		{
		}
		return unitSheets[side][type];
	}

	// ---- the title and its options

	public final void showTitle()
	{
		// While backImage is set, renderWorld draws only that picture.
		backImage = frameBackground;
		title = new MenuScreen((byte) 0, 0);
		title.initSimpleMenu(texts(TEXT_TITLE, 6), screenWidth, screenHeight);
		canvas.setScreen(title);
		GameCanvas.playSong(1, 0);
	}

	public final void showPopup(final String text, final Screen back)
	{
		// Built by the title menu's createPopup, so showTitle must have run first; back becomes
		// its parent, the screen it returns to.
		final MenuScreen popup = title.createPopup(text);
		popup.layout(viewWidth >> 1, viewHeight >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		popup.timer = 1500;
		popup.setParent(back);
		canvas.setScreen(popup);
	}

	private void showTextBox(final int titleId, final int textId)
	{
		final MenuScreen box = new MenuScreen((byte) 10, 0);
		box.layoutWrapped(Screen.getText(titleId), Screen.getText(textId),
				viewWidth, viewHeight);
		box.setParent(title);
		canvas.setScreen(box);
	}

	/** Stacks the parts in a kind 15 container, with the focus on the part given. */
	private MenuScreen openBox(final MenuScreen[] parts, final int focus,
			final Screen back)
	{
		// Centres the stack vertically: with parts 40 and 60 high and viewHeight 320, the first
		// starts at y 110 and the second at 150.
		final MenuScreen box = new MenuScreen((byte) 15, 15);
		int total = 0;
		for (int i = 0; i < parts.length; ++i)
			total += parts[i].height;
		int y = (viewHeight - total) >> 1;
		for (int i = 0; i < parts.length; ++i)
		{
			box.addChild(parts[i], viewWidth >> 1, y, Graphics.HCENTER);
			y += parts[i].height;
		}
		box.focusIndex = focus;
		box.setSoftKey((byte) 0, true);
		box.setParent(back);
		canvas.setScreen(box);
		return box;
	}

	private void openSettings(final Screen back)
	{
		// Each list offers on at index 0 and off at index 1, and starts on the current value of
		// settingsOn.
		spinners = new MenuScreen[3];
		for (int i = 0; i < 3; ++i)
		{
			final String name = i < 2 ? GameCanvas.settingNames[i] : Screen
					.getText(TEXT_MUSIC);
			final MenuScreen s = new MenuScreen((byte) 14, 0);
			s.initListMenu(new String[] { name + " " + Screen.getText(TEXT_ON),
					name + " " + Screen.getText(TEXT_OFF) }, viewWidth - 40, -1);
			s.selected = GameCanvas.settingsOn[i] ? 0 : 1;
			spinners[i] = s;
		}
		openBox(spinners, 0, back);
	}

	private void newGame()
	{
		// Only resets stage, gold and items; the stage is loaded when the stage map is confirmed.
		stage = 0;
		gold[team] = START_GOLD;
		items = new byte[2];
		showStageMap();
	}

	private void continueGame() throws Exception
	{
		// The record holds, in order, the stage byte, gold as an int, one byte per item, a unit
		// count and then each unit's type, side, column, row, name, strength, experience as an int
		// and tier, just as save writes them.
		final byte[] data = GameCanvas.loadRecord("save", 0);
		if (data == null)
		{
			showPopup(Screen.getText(TEXT_NO_SAVE), title);
			return;
		}
		final DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(data));
		stage = in.readByte();
		gold[team] = in.readInt();
		in.readFully(items);
		// Builds the map without the stage's own units, since the saved ones are placed next.
		loadStage(false);
		for (int i = in.readByte(); i > 0; --i)
		{
			final Unit u = addUnit(in.readByte(), in.readByte(), in.readByte(),
					in.readByte(), in.readByte());
			u.strength = in.readByte();
			u.experience = in.readInt();
			u.setStage(in.readByte());
		}
		playStage();
	}

	private void save() throws Exception
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(stage);
		out.writeInt(gold[team]);
		out.write(items);
		// Dead units (state 2) are left out.
		final Unit[] living = livingUnits();
		out.writeByte(living.length);
		for (int i = 0; i < living.length; ++i)
		{
			final Unit u = living[i];
			out.writeByte(u.type);
			out.writeByte(u.side);
			out.writeByte(u.tileX);
			out.writeByte(u.tileY);
			out.writeByte(u.nameIndex);
			out.writeByte(u.strength);
			out.writeInt(u.experience);
			out.writeByte(u.tier);
		}
		final byte[] data = bytes.toByteArray();
		// A store too small for the data and a failed write both show the same popup and skip the
		// saved message.
		if (GameCanvas.getStoreSizeAvailable("save0") < data.length)
		{
			showPopup(Screen.getText(TEXT_STORE_FULL), this);
			return;
		}
		try
		{
			GameCanvas.saveRecord("save", 0, data);
		} catch (Exception e)
		{
			showPopup(Screen.getText(TEXT_STORE_FULL), this);
			return;
		}
		showPopup(Screen.getText(TEXT_SAVED), this);
	}

	// ---- a stage

	private void showStageMap()
	{
		// Confirming this menu loads the stage in selectOption.
		stageMap = new MenuScreen((byte) 9, 0);
		canvas.setScreen(stageMap);
	}

	private void showStory(final String text) throws Exception
	{
		story = new MenuScreen((byte) 7, 0);
		story.showText(text, viewWidth, viewHeight / 3, (byte) 0);
		story.layout(0, viewHeight, Graphics.BOTTOM);
		canvas.setScreen(story);
	}

	/**
	 * Reads the stage's record of string.pa: width, height and the recruitable types as bytes, the
	 * terrain codes row by row, then a count of units and each unit's type, side, column, row and
	 * name index (-1 for the type's own name). Without withUnits none is placed: a saved game places
	 * its own.
	 */
	private void loadStage(final boolean withUnits) throws Exception
	{
		// The terrain bytes come row by row but map is [col][row]: with width 3, the fourth
		// terrain byte lands in map[0][1].
		final DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(GameCanvas.stageData[stage]));
		width = in.readByte();
		height = in.readByte();
		reserveSlots = in.readByte();
		map = new byte[width][height];
		distanceMap = new byte[width][height];
		for (int row = 0; row < height; ++row)
			for (int col = 0; col < width; ++col)
				map[col][row] = in.readByte();
		// Fresh containers drop every unit and effect of the previous stage.
		units = new Vector();
		effects = new Vector();
		unitCounts = new int[2];
		unitsBySide = new Unit[2][8];
		for (int i = in.readByte(); i > 0; --i)
		{
			final byte type = in.readByte(), side = in.readByte();
			final byte col = in.readByte(), row = in.readByte(), name = in
					.readByte();
			if (withUnits)
				addUnit(type, side, col, row, name);
		}
		// Clears the title picture so the map can show; the stage map choice then sets the intro
		// picture for the story.
		backImage = null;
	}

	private Unit addUnit(final byte type, final byte side, final int col,
			final int row, final byte name)
	{
		final Unit u = Unit.create(type, side, col, row, name);
		// Every unit placed through here starts owned by its own side.
		u.owner = side;
		return u;
	}

	private void playStage()
	{
		// The player's side moves first, and the cursor starts on the hero, which must exist in
		// slot 0.
		currentSide = team;
		beginTurn();
		final Unit hero = unitsBySide[team][0];
		cursorX = hero.tileX;
		cursorY = hero.tileY;
		canvas.setScreen(this);
		GameCanvas.playSong(1, 0);
	}

	private void beginTurn()
	{
		// Flag 0 marks a unit that has moved and flag 1 one that has acted; openRing, openMenuAt
		// and the walk end read and set them.
		for (int i = 0; i < units.size(); ++i)
		{
			final Unit u = (Unit) units.elementAt(i);
			u.turnFlags[0] = 0;
			u.turnFlags[1] = 0;
		}
		mode = MODE_MAP;
	}

	private Unit[] livingUnits()
	{
		final Vector found = new Vector();
		for (int i = 0; i < units.size(); ++i)
		{
			final Unit u = (Unit) units.elementAt(i);
			if (u.state != 2)
				found.addElement(u);
		}
		final Unit[] result = new Unit[found.size()];
		found.copyInto(result);
		return result;
	}

	public final byte terrainAt(final int col, final int row)
	{
		return map[col][row];
	}

	/** Layer 0 holds the living units, layer 1 those that have died. */
	public final Unit unitAt(final int col, final int row, final byte layer)
	{
		for (int i = 0; i < units.size(); ++i)
		{
			final Unit u = (Unit) units.elementAt(i);
			// Layer 0 matches only units whose state is not 2 and layer 1 only those in state 2;
			// the first match in units order wins.
			if (u.tileX == col && u.tileY == row && (u.state == 2) == (layer == 1))
				return u;
		}
		return null;
	}

	public final Sprite spawnEffect(final byte kind, final int x, final int y,
			final int dx, final int dy, final int repeats, final int delay)
	{
		// Kind 0 draws the dust sheet, any other kind passes no sheet; the effect is drawn and
		// removed through effects.
		final Sprite effect = Sprite.create(kind == 0 ? dustSprite : null, dx,
				dy, 0, repeats, delay, kind);
		effect.setPixelPosition(x, y);
		addEffect(effect);
		return effect;
	}

	public final void addEffect(final Sprite effect)
	{
		effects.addElement(effect);
	}

	public final void shake(final int ms)
	{
		// render jitters the fight view sideways until currentTime reaches this.
		shakeUntil = currentTime + ms;
	}

	public final void resetState()
	{
		needsRepaint = true;
	}

	private void clearGrid()
	{
		for (int col = 0; col < width; ++col)
			for (int row = 0; row < height; ++row)
				distanceMap[col][row] = 0;
	}

	private void markTargets(final Unit[] targets)
	{
		clearGrid();
		for (int i = 0; i < targets.length; ++i)
			distanceMap[targets[i].tileX][targets[i].tileY] = 127;
		mode = MODE_TARGET;
	}

	// ---- turns

	public final void update() throws Exception
	{
		currentTime += 65;
		for (int i = 0; i < units.size(); ++i)
			((Unit) units.elementAt(i)).update();
		// Runs backwards so removing an effect does not skip the next one.
		for (int i = effects.size() - 1; i >= 0; --i)
		{
			final Sprite effect = (Sprite) effects.elementAt(i);
			effect.update();
			if (!effect.alive)
				effects.removeElementAt(i);
		}
		switch (mode)
		{
		case MODE_FIGHT:
			updateFight();
			break;
		case MODE_ENEMY:
			// enemyStep runs again only after the unit it moved has left state 1.
			if (acting == null || acting.state != 1)
				enemyStep();
			break;
		case MODE_WALK:
			// Once the walk ends, the unit counts as moved and its marks are cleared.
			if (acting.state != 1)
			{
				acting.turnFlags[0] = 1;
				clearGrid();
				mode = MODE_MAP;
			}
			break;
		default:
			playerInput();
			break;
		}
	}

	private boolean pressed(final int key)
	{
		// True on a fresh press, or while a key is held past a long press, so the cursor repeats
		// when held.
		return canvas.consumeKey(key)
				|| (canvas.isKeyHeld(key) && canvas.isLongPress(key));
	}

	private void playerInput() throws Exception
	{
		// Each step keeps the cursor inside the map.
		if (pressed(1) && cursorY > 0)
			--cursorY;
		if (pressed(2) && cursorY < height - 1)
			++cursorY;
		if (pressed(4) && cursorX > 0)
			--cursorX;
		if (pressed(8) && cursorX < width - 1)
			++cursorX;
		// If key 16 is consumed, keyPrimary is not checked and stays pending.
		final boolean fire = canvas.consumeKey(16) || canvas.consumeKey(keyPrimary);
		// On the plain map, fire opens a menu and the back key does nothing.
		if (mode == MODE_MAP)
		{
			if (fire)
				openMenuAt();
			return;
		}
		if (canvas.consumeKey(keySecondary))
		{
			clearGrid();
			mode = MODE_MAP;
			return;
		}
		// Fire on an unmarked tile does nothing.
		final byte mark = distanceMap[cursorX][cursorY];
		if (!fire || mark <= 0)
			return;
		final Unit there = unitAt(cursorX, cursorY, (byte) 0);
		if (mode == MODE_MOVE)
		{
			// A move goes only to an empty reachable tile; markMovement refills distanceMap just
			// before moveTo.
			if (mark == 127 || there != null)
				return;
			clearGrid();
			acting.markMovement(distanceMap);
			acting.moveTo(cursorX, cursorY, true);
			mode = MODE_WALK;
			return;
		}
		clearGrid();
		mode = MODE_MAP;
		strike(acting, there);
	}

	private void openMenuAt()
	{
		// The ring opens only on one of the player's own units that has not acted; any other tile
		// opens the system menu.
		final Unit u = unitAt(cursorX, cursorY, (byte) 0);
		if (u != null && u.side == team && u.turnFlags[1] == 0)
		{
			openRing(u);
			return;
		}
		systemMenu = new MenuScreen((byte) 11, 0);
		// The six options match the systemMenu switch in selectOption: end turn, camp, minimap,
		// save, settings, title.
		systemMenu.initSizedMenu(texts(TEXT_SYSTEM, 6), viewWidth >> 1, viewHeight >> 1,
				100, viewHeight, Graphics.HCENTER | Graphics.VCENTER, 4);
		systemMenu.setParent(this);
		canvas.setScreen(systemMenu);
	}

	private void openRing(final Unit u)
	{
		acting = u;
		// At most five entries are filled: move, attack or heal, item, info, wait.
		final byte[] commands = new byte[6];
		int n = 0;
		if (u.turnFlags[0] == 0)
			commands[n++] = CMD_MOVE;
		// A side 0 unit of type 1 heals (findTargets with 2) instead of attacking; it gets the
		// command only when a target is in reach.
		if (u.side == 0 && u.type == 1)
		{
			if (u.findTargets(u.tileX, u.tileY, (byte) 2).length > 0)
				commands[n++] = CMD_HEAL;
		} else if (u.findTargets(u.tileX, u.tileY, (byte) 0).length > 0)
			commands[n++] = CMD_ATTACK;
		commands[n++] = CMD_ITEM;
		commands[n++] = CMD_INFO;
		commands[n++] = CMD_WAIT;
		ringCommands = commands;
		final String[] labels = new String[n];
		final SpriteImage[] icons = new SpriteImage[n];
		for (int i = 0; i < n; ++i)
		{
			labels[i] = Screen.getText(TEXT_COMMAND + commands[i]);
			icons[i] = actionIcons.frames[COMMAND_ICONS[commands[i]]];
		}
		ring = new MenuScreen((byte) 4, 0);
		// Centres the ring on the unit's 24-pixel tile on screen.
		ring.initWheel(labels, icons, u.x - camX + 12, u.y - camY + 12, 0,
				Graphics.HCENTER | Graphics.VCENTER, (byte) 1);
		ring.setParent(this);
		canvas.setScreen(ring);
	}

	private void openCamp()
	{
		camp = new MenuScreen((byte) 13, 0);
		// Frames 6 and 7 of COMMAND_ICONS are the Recruit and Shop icons; option 0 recruits and
		// option 1 opens the shop.
		camp.initIconMenu(texts(TEXT_CAMP, 2), new SpriteImage[] {
				actionIcons.frames[COMMAND_ICONS[6]],
				actionIcons.frames[COMMAND_ICONS[7]] }, viewWidth >> 1,
				viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		camp.setSoftKey((byte) 0, true);
		camp.setParent(this);
		canvas.setScreen(camp);
	}

	private void openRecruit()
	{
		recruitList = new MenuScreen((byte) 3, 3);
		// The card first shows entry 0; selectOption moves it to each entry the list selects.
		recruitCard = new MenuScreen((byte) 2, 1);
		recruitCard.detail = recruitList.entries[0];
		recruitBox = openBox(new MenuScreen[] { recruitList, recruitCard }, 0,
				this);
	}

	private void recruit()
	{
		// If no marked tile is free, no unit is added and no gold is taken, yet the map still
		// returns.
		final Unit entry = recruitList.entries[recruitList.selected];
		if (gold[team] < entry.cost)
		{
			showPopup(Screen.getText(TEXT_NO_GOLD), recruitBox);
			return;
		}
		final Unit hero = unitsBySide[team][0];
		clearGrid();
		Unit.floodMark(distanceMap, hero.tileX, hero.tileY,
				Unit.moveRanges[entry.type], -1, entry.type, team, true);
		// floodMark stops at the first free tile, the one marked tile without a unit
		search: for (int col = 0; col < width; ++col)
			for (int row = 0; row < height; ++row)
				if (distanceMap[col][row] > 0
						&& unitAt(col, row, (byte) 0) == null)
				{
					addUnit(entry.type, team, col, row, (byte) -1);
					gold[team] -= entry.cost;
					break search;
				}
		clearGrid();
		canvas.setScreen(this);
	}

	private void openShop()
	{
		shop = new MenuScreen((byte) 12, 0);
		shop.labels = itemNames;
		shop.layout(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		shop.setSoftKey((byte) 0, true);
		shop.setParent(this);
		canvas.setScreen(shop);
	}

	private void openItems()
	{
		// Counts the owned items, then fills rows of item index and count: items {0, 2} give {{1,
		// 2}}.
		int n = 0;
		for (int i = 0; i < items.length; ++i)
			if (items[i] > 0)
				++n;
		final byte[][] owned = new byte[n][];
		n = 0;
		for (byte i = 0; i < items.length; ++i)
			if (items[i] > 0)
				owned[n++] = new byte[] { i, items[i] };
		itemList = new MenuScreen((byte) 17, n);
		itemList.itemGrid = owned;
		itemLine = new MenuScreen((byte) 20, 3);
		// With nothing owned, showItem sets the index to -1 and the count to 0.
		showItem(0);
		itemBox = openBox(new MenuScreen[] { itemList, itemLine }, 0, this);
	}

	private void showItem(final int index)
	{
		final boolean any = itemList.itemCount > 0;
		itemLine.itemIndex = any ? itemList.itemGrid[index][0] : -1;
		itemLine.count = any ? itemList.itemGrid[index][1] : 0;
		itemLine.dirty = true;
	}

	private void useItem()
	{
		// Item 0 adds 50 strength up to 100, so 70 becomes 100; any other item adds status flag 2.
		// Using an item sets no turn flag.
		if (itemList.itemCount > 0)
		{
			final byte item = itemList.itemGrid[itemList.selected][0];
			--items[item];
			if (item == 0)
			{
				acting.strength += 50;
				if (acting.strength > 100)
					acting.strength = 100;
			} else
				acting.addStatusFlag((byte) 2);
		}
		canvas.setScreen(this);
	}

	private void openInfo()
	{
		// The upgrade is tried before the box opens, and its popup then stands over the box, which
		// has the focus on the third part.
		final boolean upgraded = acting.tryUpgrade();
		final MenuScreen box = openBox(new MenuScreen[] {
				new MenuScreen((byte) 5, 2), new MenuScreen((byte) 21, 3),
				new MenuScreen((byte) 44, 15) }, 2, this);
		if (upgraded)
			showPopup(Screen.formatText(TEXT_UPGRADE, acting.name), box);
	}

	private void openMinimap()
	{
		final MenuScreen mini = new MenuScreen((byte) 8, 0);
		mini.initMap(viewWidth, viewHeight, map, units);
		mini.layout(viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		mini.setParent(this);
		canvas.setScreen(mini);
	}

	private void endTurn()
	{
		// With acting null, the next enemyStep starts scanning from index 0.
		currentSide = (byte) (1 - team);
		aiIndex = 0;
		acting = null;
		mode = MODE_ENEMY;
		canvas.setScreen(this);
	}

	/**
	 * Moves one unit of the other side: to the reachable tile from which Unit.estimateDamage rates
	 * an attack best, or else as near the hero as it can; then it attacks from there.
	 */
	private void enemyStep() throws Exception
	{
		// Second phase: the moved unit has stopped, so it strikes the target chosen for it, if
		// any.
		if (acting != null)
		{
			final Unit attacker = acting;
			acting = null;
			clearGrid();
			if (aiTarget != null)
				strike(attacker, aiTarget);
			return;
		}
		while (aiIndex < units.size())
		{
			final Unit u = (Unit) units.elementAt(aiIndex++);
			// Skips the player's side and any unit whose state is not 0.
			if (u.side == team || u.state != 0)
				continue;
			clearGrid();
			u.markMovement(distanceMap);
			final Unit hero = unitsBySide[team][0];
			// best starts at -1 so any scored attack wins; near starts at the present distance, so
			// only a strictly closer tile changes toX and toY.
			int best = -1, near = Math.abs(u.tileX - hero.tileX)
					+ Math.abs(u.tileY - hero.tileY);
			int toX = u.tileX, toY = u.tileY;
			aiTarget = null;
			for (int col = 0; col < width; ++col)
				for (int row = 0; row < height; ++row)
				{
					final Unit there = unitAt(col, row, (byte) 0);
					// A tile is a candidate when marked and either empty or held by the unit
					// itself.
					if (distanceMap[col][row] <= 0 || (there != null && there != u))
						continue;
					final Unit[] targets = u.findTargets(col, row, (byte) 0);
					for (int i = 0; i < targets.length; ++i)
					{
						final int score = u.estimateDamage(col, row, targets[i]);
						if (score > best)
						{
							best = score;
							aiTarget = targets[i];
							toX = col;
							toY = row;
						}
					}
					final int d = Math.abs(col - hero.tileX)
							+ Math.abs(row - hero.tileY);
					// Approach only counts while no attack was found; a later attack tile
					// overrides it, since any score beats -1. A unit 5 tiles from the hero with a
					// reachable 3-tile spot and no target goes there.
					if (best < 0 && d < near)
					{
						near = d;
						toX = col;
						toY = row;
					}
				}
			u.moveToward(toX, toY, true, false);
			acting = u;
			// The cursor, and so the camera, follows the enemy's destination.
			cursorX = toX;
			cursorY = toY;
			return;
		}
		// Every unit was looked at, so the turn goes back to the player.
		currentSide = team;
		beginTurn();
	}

	/** One attack, or a heal from the unit that attackUnit heals, with the strike back. */
	private void strike(final Unit attacker, final Unit target) throws Exception
	{
		attacker.turnFlags[0] = 1;
		attacker.turnFlags[1] = 1;
		// A heal shows a plus label, has no counter and no fight scene.
		if (attacker.side == 0 && attacker.type == 1)
		{
			showChange(target, (byte) 4, "+" + attacker.attackUnit(target));
			settle();
			return;
		}
		// With settingsOn[0] off, the results show as labels at once and the counter happens when
		// the target can reach the attacker.
		if (GameCanvas.settingsOn[0])
		{
			final boolean left = attacker.side == 0;
			fighters = new Fighter[2];
			// The side 0 unit always goes in slot 0, and the two fighters are linked both ways.
			fighters[0] = new Fighter(this, left ? attacker : target, null, display);
			fighters[1] = new Fighter(this, left ? target : attacker,
					fighters[0], display);
			fighters[0].opponent = fighters[1];
			countered = false;
			striking = attacker;
			// hit applies the damage at once; the fight scene only shows it.
			hit(attacker, target).start();
			mode = MODE_FIGHT;
			GameCanvas.playSong(0, 0);
			return;
		}
		showChange(target, (byte) 2, "-" + attacker.attackUnit(target));
		if (target.canAttackAt(attacker.tileX, attacker.tileY))
			showChange(attacker, (byte) 2, "-" + target.attackUnit(attacker));
		settle();
	}

	private void showChange(final Unit u, final byte kind, final String text)
	{
		// The effect and the label stand at the unit's tile centre.
		spawnEffect(kind, u.x + 12, u.y + 12, 0, 0, 0, 600);
		final Sprite label = Sprite.createText(text, 0, -4, (byte) 1);
		label.setPixelPosition(u.x + 12, u.y + 12);
		addEffect(label);
		u.startMove(400);
	}

	private Fighter fighterOf(final Unit u)
	{
		// Any unit not in slot 0 gets fighters[1].
		return fighters[0].unit == u ? fighters[0] : fighters[1];
	}

	private Fighter hit(final Unit attacker, final Unit target)
	{
		attacker.attackUnit(target);
		// The target's fighter gets the new strength to show.
		fighterOf(target).targetHp = (byte) target.strength;
		return fighterOf(attacker);
	}

	private void updateFight() throws Exception
	{
		fighters[0].update();
		fighters[1].update();
		// Waits for the striking side to finish, then gives one counter if the other unit can
		// reach the striker; otherwise it ends the fight.
		final Fighter current = fighterOf(striking);
		if (!current.finished)
			return;
		current.finished = false;
		final Unit other = fighters[0].unit == striking ? fighters[1].unit
				: fighters[0].unit;
		if (!countered && other.canAttackAt(striking.tileX, striking.tileY))
		{
			countered = true;
			hit(other, striking).start();
			striking = other;
			return;
		}
		GameCanvas.playSong(1, 0);
		settle();
	}

	/** Takes out the units at strength 0, then sees whether the stage is won or lost. */
	private void settle() throws Exception
	{
		// Play returns to whichever side is acting.
		mode = currentSide == team ? MODE_MAP : MODE_ENEMY;
		boolean enemyLeft = false;
		for (int i = units.size() - 1; i >= 0; --i)
		{
			final Unit u = (Unit) units.elementAt(i);
			if (u.strength <= 0)
				u.die();
			else if (sideTeams[u.side] != sideTeams[team])
				enemyLeft = true;
		}
		// Losing the hero ends the run at the title; clearing every enemy pays STAGE_REWARD and
		// moves on. Winning stage 6 makes stage 7, past LAST_STAGE, so the ending plays and its
		// story choice shows the title.
		if (unitsBySide[team][0].state == 2)
		{
			mode = MODE_MAP;
			showTitle();
			showPopup(Screen.getText(TEXT_LOST), title);
		} else if (!enemyLeft)
		{
			mode = MODE_MAP;
			gold[team] += STAGE_REWARD;
			if (++stage > LAST_STAGE)
				showStory(Screen.getText(TEXT_ENDING));
			else
				showStageMap();
		}
	}

	// ---- menus

	public final void selectOption(final MenuScreen menu, final int index,
			final String label, final byte action) throws Exception
	{
		// Action 1 is ignored; any other nonzero action is a change of selection, which updates
		// the card, the item line or a setting. Action 0 confirms.
		if (action == 1)
			return;
		if (action != 0)
		{
			if (menu == recruitList)
			{
				recruitCard.detail = recruitList.entries[index];
				recruitCard.dirty = true;
			} else if (menu == itemList)
				showItem(index);
			else if (spinners != null)
				for (int i = 0; i < spinners.length; ++i)
					if (menu == spinners[i])
					{
						// Index 0 turns a setting on; the music setting also starts or stops the
						// song.
						GameCanvas.settingsOn[i] = index == 0;
						if (i == 2 && index == 0)
							GameCanvas.playSong(1, 0);
						else if (i == 2)
							GameCanvas.stopMusic();
					}
			return;
		}
		if (menu == title)
		{
			switch (index)
			{
			case 0:
				newGame();
				break;
			case 1:
				continueGame();
				break;
			case 2:
				openSettings(title);
				break;
			case 3:
				showTextBox(TEXT_TITLE + 3, TEXT_HELP);
				break;
			case 4:
				showTextBox(TEXT_TITLE + 4, TEXT_ABOUT);
				break;
			default:
				canvas.stopRunning();
				break;
			}
		} else if (menu == stageMap)
		{
			// Loads the stage with its units and shows the intro picture of the stage with its
			// story text.
			loadStage(true);
			backImage = new SpriteImage("intro", stage);
			showStory(Screen.getText(TEXT_STORY + stage));
		} else if (menu == story)
		{
			backImage = null;
			if (stage > LAST_STAGE)
				showTitle();
			else
				playStage();
		} else if (menu == ring)
			runCommand(ringCommands[index]);
		else if (menu == systemMenu)
		{
			switch (index)
			{
			case 0:
				endTurn();
				break;
			case 1:
				openCamp();
				break;
			case 2:
				openMinimap();
				break;
			case 3:
				save();
				break;
			case 4:
				openSettings(systemMenu);
				break;
			default:
				showTitle();
				break;
			}
		} else if (menu == camp)
		{
			if (index == 0)
				openRecruit();
			else
				openShop();
		} else if (menu == recruitBox)
			recruit();
		else if (menu == shop)
		{
			// index is the item index: with 180 gold and a price of 100, one buy leaves 80 and the
			// next is refused.
			if (gold[team] < itemPrices[index])
				showPopup(Screen.getText(TEXT_NO_GOLD), shop);
			else
			{
				gold[team] -= itemPrices[index];
				++items[index];
				shop.dirty = true;
			}
		} else if (menu == itemBox)
			useItem();
		else if (menu.parentScreen != null)
			canvas.setScreen(menu.parentScreen);
	}

	private void runCommand(final byte command)
	{
		// The game screen is set first so that openItems and openInfo, which set their own
		// screens, come last.
		canvas.setScreen(this);
		switch (command)
		{
		case CMD_MOVE:
			clearGrid();
			acting.markReachable(distanceMap);
			mode = MODE_MOVE;
			break;
		case CMD_ATTACK:
			markTargets(acting.findTargets(acting.tileX, acting.tileY, (byte) 0));
			break;
		case CMD_HEAL:
			markTargets(acting.findTargets(acting.tileX, acting.tileY, (byte) 2));
			break;
		case CMD_ITEM:
			openItems();
			break;
		case CMD_INFO:
			openInfo();
			break;
		// CMD_WAIT ends the unit's turn without an action.
		default:
			acting.turnFlags[0] = 1;
			acting.turnFlags[1] = 1;
			break;
		}
	}

	// ---- drawing

	public final void render(final Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if (mode == MODE_FIGHT)
		{
			final int dx = currentTime < shakeUntil ? GameCanvas.randomRange(-3, 4) : 0;
			fighterOf(striking).render(g, dx, 0);
			drawEffects(g, true);
			fighters[0].drawScore(g);
			// The second score is drawn shifted by originX, then the shift is undone.
			g.translate(originX, 0);
			fighters[1].drawScore(g);
			g.translate(-originX, 0);
		} else
		{
			renderWorld(g);
			if (mode == MODE_MOVE || mode == MODE_TARGET)
				drawKeyHint(g, keySecondary, 1, viewHeight);
		}
		needsRepaint = false;
	}

	public final void renderWorld(final Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// A set backImage covers the map entirely.
		if (backImage != null)
		{
			backImage.draw(g, 0, 0);
			return;
		}
		if (map == null)
			return;
		camX = follow(cursorX, width, viewWidth);
		camY = follow(cursorY, height, viewHeight);
		for (int col = 0; col < width; ++col)
			for (int row = 0; row < height; ++row)
			{
				final int x = col * 24 - camX, y = row * 24 - camY;
				tileImages[terrainMap[mapLayer][map[col][row]]].draw(g, x, y);
				final byte mark = distanceMap[col][row];
				if (mark <= 0)
					continue;
				// the emulator's drawRGB is not clipped, so a mark is cut to the canvas first
				final int left = Math.max(x, 0), top = Math.max(y, 0);
				// A tile at x -10 gives left 0 and w 14; a tile wholly off screen gives w or h of
				// 0 or less and is skipped.
				final int w = Math.min(x + 24, canvas.getWidth()) - left;
				final int h = Math.min(y + 24, canvas.getHeight()) - top;
				if (w > 0 && h > 0)
					MenuScreen.drawDimmedIcon(g, null, left, top, w, h,
							mark == 127 ? 0xff0000 : 0x0000ff);
			}
		for (int i = 0; i < units.size(); ++i)
		{
			final Unit u = (Unit) units.elementAt(i);
			u.render(g, -camX, -camY);
			u.drawHp(g, -camX, -camY);
		}
		g.setColor(0xffffff);
		// 23 so the outline fits inside the 24-pixel tile.
		g.drawRect(cursorX * 24 - camX, cursorY * 24 - camY, 23, 23);
		drawEffects(g, false);
	}

	private static int follow(final int tile, final int tiles, final int view)
	{
		// Centres the tile, then clamps to the map: tile 9 of 20 in a 240-pixel view gives 108;
		// tile 1 gives -84 and so 0; a map narrower than the view always gives 0.
		int offset = tile * 24 + 12 - (view >> 1);
		if (offset > tiles * 24 - view)
			offset = tiles * 24 - view;
		return offset < 0 ? 0 : offset;
	}

	/** Pinned effects stand in screen pixels, the others in map pixels. */
	private void drawEffects(final Graphics g, final boolean pinnedOnly)
	{
		for (int i = 0; i < effects.size(); ++i)
		{
			final Sprite effect = (Sprite) effects.elementAt(i);
			if (effect.pinned)
				effect.drawEffect(g, 0, 0);
			else if (!pinnedOnly)
				effect.drawEffect(g, -camX, -camY);
		}
	}

	public final void drawKeyHint(final Graphics g, final int key,
			final int slot, final int y)
	{
		g.setFont(GameCanvas.font);
		// Slot 0 sits at the left edge, any other slot at the right, both anchored at their bottom
		// at y.
		GameCanvas.drawOutlined(g, Screen.getText(key == keyPrimary ? TEXT_CONFIRM
				: TEXT_BACK), slot == 0 ? 2 : screenWidth - 2, y, 0, 0xffffff,
				Graphics.BOTTOM | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
	}

	/** Blends from one colour toward another by n / d, channel by channel. */
	public static int blendColor(final int from, final int to, final int n,
			final int d)
	{
		// Only the low 24 bits are blended: from 0 to 0xff0000 with n 1 and d 2 gives 0x7f0000. d
		// must not be 0.
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			final int a = (from >> shift) & 0xff, b = (to >> shift) & 0xff;
			color |= (a + (b - a) * n / d) << shift;
		}
		return color;
	}

	/** The picture closes from its top and bottom edges as time runs down from total to 0. */
	public static void drawTransition(final Graphics g, final int time,
			final int total, final int color, final SpriteImage picture,
			final int x, final int y, final int mode)
	{
		picture.draw(g, x, y);
		// At time total the band is 0; at time 0 each band is half the picture so they meet. With
		// height 100, total 1000 and time 500, each band is 25.
		final int band = (total - time) * picture.height / (total * 2);
		g.setColor(color);
		g.fillRect(x, y, picture.width, band);
		g.fillRect(x, y + picture.height - band, picture.width, band);
	}

	public static void fillBackdrop(final Graphics g, final int x, final int y,
			final int w, final int h)
	{
		g.setColor(2370117);
		g.fillRect(x, y, w, h);
	}
}
