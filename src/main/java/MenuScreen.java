/*
 * Implements one configurable menu or information panel whose byte field kind decides how it is
 * sized, how it reacts to keys and how it is drawn. The kinds cover unit lists and stat cards,
 * priced item lists, text dialogs and scrolling lists, icon bars, a rotating icon wheel, a
 * scrolling tile map, a stage progress map, and a paged container of child panels. A constructor
 * or one of the init methods sets the geometry for a kind, layout places the box, then update runs
 * once per frame and render after it. update changes selection, scroll and animation state and
 * sets dirty; render paints only while dirty and clears it, so every visible change must also set
 * dirty. Choices leave through game.selectOption with code 0 for confirm, 1 for back, and 2 or 3
 * for a move to the previous or next entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {
	/**
	 * Drawing color for the divider lines of kinds 12 and 20, and the color set before the kind 44
	 * rows are drawn.
	 */
	private int highlightColor = 16444453;
	/**
	 * Base spacing in pixels: 2 on screens taller than 143 pixels, otherwise 1. Almost every
	 * offset inside the panels is a multiple of it.
	 */
	public static final int unit = GameCanvas.screenHeight > 143 ? 2 : 1;
	/**
	 * Inner margin derived from unit: 5 when unit is 2, 3 when unit is 1.
	 */
	public static final int padding = (2 * unit + 1);
	/**
	 * Backdrop image for the kind 9 progress map, taken from game.logo in the constructor.
	 */
	private SpriteImage backdrop;
	/**
	 * Marker drawn at each reached map point in kind 9. It is loaded once and stays null if
	 * loading fails.
	 */
	private SpriteImage pointSprite;
	/**
	 * Flash animation played over the newest point once kind 9 has finished; its frame is taken
	 * from column.
	 */
	private Sprite flash;
	/**
	 * Ticks left before the kind 9 screen reports completion. It starts at 40 and is also the
	 * progress value given to the closing transition.
	 */
	private int flashTimer;
	/**
	 * Kind 9 animation counter: it cycles 0 to 11 while points advance and 0 to 4 while the flash
	 * plays. The newest point is redrawn on frame 0.
	 */
	private int frame;
	/**
	 * Set when kind 9 has shown every point for the stage, or when stage 0 is confirmed. It
	 * switches tick and paint to the flash and closing sequence.
	 */
	private boolean finished;
	// map markers, stored as {y, x}
	private int[][] pointCoords = 
	{{183, 117},  {197, 132},  {209, 117},  {224, 105},  {230, 130},
	 {242, 107},  {246, 86},   {241, 66},   {222, 67},   {208, 40},   
	 {194, 32},   {162, 10},   {143, 15},  {127, 5},    {104, 5},   
	 {81, 12},    {74, 30},    {63, 49},   {47, 61},     {32, 46},   
	 {22, 62},    {11, 82},    {22, 98},  {33, 123},   {34, 145},   
	 {31, 169},   {54, 175},   {68, 193},  {81, 210},   {97, 218},   
	 {113, 209},  {113, 189},  {126, 179},  {141, 166},  {146, 191},  
	 {154, 209}};
	/**
	 * Index into pointCoords of the newest reached point; points 0 up to and including it are
	 * drawn.
	 */
	private byte pointIndex;
	/**
	 * Indexed by game.stage: the point index the kind 9 map starts from, so all points of earlier
	 * stages appear at once.
	 */
	private byte[] stepStarts = {0, 3, 6, 10, 17, 23, 31};
	/**
	 * Indexed by game.stage - 1: the animation finishes once pointIndex goes past this entry. For
	 * stage 2, pointIndex starts at 6 and grows by one every 12 ticks, so the screen finishes on
	 * the tick it reaches 10.
	 */
	private byte[] levelLimits = {5, 9, 16, 22, 30, 34};
	/**
	 * Toggles between 0 and 1 on every tick for kinds 12, 14 and 44. Kind 14 shifts its side
	 * arrows by it, making them jitter by one pixel.
	 */
	private byte pulse;
	public Sprite itemSprite;
	public Sprite arrowSprite;
	private SpriteImage selectionSprite;
	public SpriteImage picture;
	/**
	 * Units shown by kind 3, collected for the current team in the constructor; itemCount holds
	 * their count.
	 */
	public Unit[] entries;
	/**
	 * Offset that centres the visible rows or slots in the spare space: whatever is left after
	 * visibleCount whole slots, halved. Content-sized text boxes use 1 instead.
	 */
	public int leftPad;
	/**
	 * Pitch of one entry. It is the row height in vertical lists, the slot width in the horizontal
	 * strips of kinds 3 and 17, and the cell spacing in the icon bar of kind 13.
	 */
	public int lineHeight;
	/**
	 * Difference between the canvas text line height and its baseline, used to centre text inside
	 * rows.
	 */
	public int rowSpan;
	public int textBaseline;
	public int visibleCount;
	/**
	 * Index of the first visible entry. In the wrapping lists of kinds 3, 12, 17 and 44 it is kept
	 * modulo itemCount.
	 */
	public int topIndex;
	/**
	 * Pixel offset of a running scroll animation. A move sets it to plus or minus lineHeight, and
	 * tick shrinks it back to 0. While it is positive, paint draws one extra entry before the
	 * first; while it is negative, one after the last.
	 */
	public int scrollStep;
	/**
	 * Number of entries. Kind 0 reuses it as the current choice, which wraps within 0 to 5.
	 */
	public int itemCount;
	/**
	 * Where the box is drawn. Both equal posX and posY after layout; during the opening animation
	 * drawX moves toward posX.
	 */
	public int drawX;
	public int drawY;
	/**
	 * When true, arrowBlink toggles every blinkFrames ticks.
	 */
	public boolean animated;
	/**
	 * Set by layoutText when the labels need more rows than fit. A set flag reserves room for the
	 * scroll bar.
	 */
	public boolean overflow;
	/**
	 * While set, the text kinds ignore keys and their timer, and a kind 15 container lets every
	 * child read input instead of only the focused one.
	 */
	public boolean inputLocked;
	/**
	 * Child panels of a kind 15 container, in the order they were added.
	 */
	public Vector children;
	/**
	 * Index in children of the focused child. -1 means none, which also turns off focus movement.
	 */
	public int focusIndex;
	public int posX;
	public int posY;
	public int width;
	public int height;
	/**
	 * Index of the highlighted entry. For kinds 5 and 21 the constructor stores the unit's type
	 * here instead.
	 */
	public int selected;
	public boolean noClip;
	/**
	 * Chooses the branch used in the constructor, in tick and in paintContent. layoutText sets it
	 * to 10, so init methods that call it overwrite kind afterwards.
	 */
	public byte kind;
	/**
	 * Edge bits: 1 top, 2 bottom, 4 left, 8 right. A clear bit keeps a 5 pixel top or bottom
	 * margin, or an 8 pixel side margin, and draws that border edge; 15 removes the whole frame.
	 */
	public int flags;
	public int animFrame;
	public int timer;
	/**
	 * Ticks between arrowBlink toggles.
	 */
	public short blinkFrames;
	/**
	 * Counts ticks toward blinkFrames.
	 */
	public int frameCounter;
	public SpriteImage[] icons;
	public byte count;
	/**
	 * Frame of the face sprite drawn beside text. -1 means no face, and showText then gives the
	 * box flags 14.
	 */
	public byte iconIndex;
	/**
	 * Passed as the flip flag to the face and dialog arrow sprites. When it is not -1, the face
	 * sits at the right edge of the text area; otherwise it sits at the left and the text moves
	 * right by iconWidth.
	 */
	public byte iconAlign;
	/**
	 * Unit shown by the card kinds; the constructor takes the unit under the game cursor.
	 */
	public Unit detail;
	/**
	 * Background image for kind 0, set by initSelector.
	 */
	public SpriteImage background;
	/**
	 * Marker for kind 0, drawn with frame itemCount.
	 */
	public Sprite selector;
	/**
	 * Three sparkle sprites for the wheel. They are placed at random and advance one frame per
	 * tick.
	 */
	public Sprite[] sparkles;
	public boolean selectable;
	/**
	 * Entries of the kind 17 strip; column 0 of each row is the icon frame drawn.
	 */
	public byte[][] itemGrid;
	// content height of each page of a paged menu
	public int[] pageHeights;
	/**
	 * In kind 15, the page currently shown. In kind 9, the flash frame, which paint advances.
	 */
	public int column;
	/**
	 * In kind 15, one more than the last page that addChild cut short. While column is below it, a
	 * further page exists and a down arrow is drawn.
	 */
	public int columnCount;
	/**
	 * Height of the first page of a kind 15 container: the view height minus the header sprite.
	 */
	public int availableHeight;
	/**
	 * Radius the wheel items grow to during the opening animation.
	 */
	public int maxRadius;
	/**
	 * Half the wheel box width, and the x of the wheel centre. The centre's y lies radius plus
	 * textBaseline plus 2 pixels below the top.
	 */
	public int radius;
	/**
	 * Radius used for drawing; it grows from 0 to maxRadius while the wheel opens.
	 */
	public int currentRadius;
	/**
	 * Width of one wheel item or icon bar cell.
	 */
	public int itemSize;
	/**
	 * Half the item width, used to place sparkles over the selected item.
	 */
	public int centerOffset;
	/**
	 * Angle in degrees of each wheel slot, with 0 at the top.
	 */
	public short[] angles;
	/**
	 * 360 divided by itemCount with integer division; 7 items give 51.
	 */
	public int angleStep;
	/**
	 * Half of angleStep. It is the upper limit of the per-tick spin during opening.
	 */
	public int halfStep;
	/**
	 * Degrees added to every angle per tick while a type 1 wheel opens.
	 */
	public int spinStep;
	/**
	 * Rotation built up by completed moves. The right key brings it back into 0 to 359, and paint
	 * normalises its sum with spin.
	 */
	public int spinOffset;
	/**
	 * Remaining part of the last move, counted opposite to spinOffset. Tick halves it toward 0 so
	 * the wheel eases into place.
	 */
	public int spin;
	/**
	 * Toggles between 0 and 2 when animated. It bobs the kind 15 page arrows and blinks the kind 8
	 * unit markers and edge arrows.
	 */
	public int arrowBlink;
	/**
	 * First visible column and row of the kind 8 map.
	 */
	public int scrollCol;
	public int scrollRow;
	/**
	 * Number of map columns and rows that fit in the box.
	 */
	public int viewCols;
	public int viewRows;
	/**
	 * Full map size: gridCols is map.length and gridRows is map[0].length, so the map is indexed
	 * [column][row].
	 */
	public int gridCols;
	public int gridRows;
	/**
	 * Map cells read by kind 8. Each value indexes game.terrainMap for the current layer.
	 */
	public byte[][] map;
	/**
	 * When non-null, kind 8 draws markers for those of game.units that fall inside the viewport.
	 */
	public Vector mapSprites;
	/**
	 * Game state shared by every instance. It must be set before any constructor or init method
	 * that reads it runs.
	 */
	public static GameCore game;
	/**
	 * When set and this panel is the canvas's current screen, the next paint first redraws the
	 * game world under the box.
	 */
	public boolean redrawPending;
	/**
	 * Set whenever something visible changes. paintContent does nothing until it is set, and
	 * clears it.
	 */
	public boolean dirty;
	/**
	 * Fixed x for list labels; -1 keeps them centred.
	 */
	public int textOffset;
	/**
	 * Horizontal slide offset. Tick moves it 30 pixels toward 0 on each call, and paint widens or
	 * shifts the box and text by it.
	 */
	public int slideOffset = 0;
	/**
	 * Makes drawBox add a pair of arrow sprites at the box top when the box has a frame.
	 */
	public boolean showSideArrows;
	public byte flag;
	public byte kindTwo;
	/**
	 * When 1, kind 7 anchors its pointer arrows at half the screen height instead of the bottom.
	 */
	public byte layoutMode;
	/**
	 * Item shown by kind 20; a negative value shows the empty state.
	 */
	public byte itemIndex;
	/**
	 * Color for text rows and divider lines.
	 */
	public int lineColor;
	/**
	 * Fade weight out of 5 used when blending text and fill colors. It counts down by one per
	 * tick, or up for a kind 10 box whose timer is about to run out.
	 */
	public int fadeLevel;
	/**
	 * When set, finishing the wheel opening clears any pending keys.
	 */
	public boolean notifyOnFinish;
	public Screen parentScreen;
	/**
	 * Element 0 turns on confirm through the primary key or key 16, with its hint. Element 1 turns
	 * on back through the secondary key, with its hint.
	 */
	public boolean[] softKeyDown = {false, false};
	/**
	 * Text popup made by createPopup; reset marks it dirty too.
	 */
	public MenuScreen popup;
	/**
	 * 0 is the opening animation, 2 interactive, 1 closes on the next tick, and 3 is closed.
	 */
	public byte phase;
	/**
	 * 1 for a row-sprite wheel that spins while opening, 2 for a cell-sprite wheel padded to at
	 * least four slots.
	 */
	public byte wheelType;
	/**
	 * Width kept clear for the face sprite beside text.
	 */
	public int iconWidth;
	public String[] labels;
	/**
	 * Title lines wrapped by layoutText and drawn above the rows with a divider.
	 */
	public String[] wrappedText;
	public Font font;
	/**
	 * Main box color, passed to drawBox as colorA.
	 */
	public int fillColor;
	/**
	 * Second box color. When it differs from fillColor, drawBox paints a gradient.
	 */
	public int gradientColor;

	/**
	 * Forces a full repaint with a fresh fade. The wheel spin is cleared, fadeLevel goes to 4 so
	 * tick counts it down again over four ticks, and the game state reset runs. A kind 15
	 * container also resets every child but clears their redrawPending, so the world is drawn once
	 * by the container and not again under each child.
	 */
	public final void reset() {
		spin = 0;
		fadeLevel = 4;
		dirty = true;
		redrawPending = true;
		if (game != null) {
			game.resetState();
		}
		if (popup != null) {
			popup.dirty = true;
		}
		if (kind == 15) {
			for (int i = 0; i < children.size(); i++) {
				MenuScreen p;
				(p = (MenuScreen) children.elementAt(i)).reset();
				p.redrawPending = false;
			}
			return;
		}
	}

	/**
	 * Sets one of the two soft key switches; index 0 is confirm and 1 is back.
	 */
	public final void setSoftKey(byte index, boolean flag) {
		softKeyDown[index] = flag;
	}

	/**
	 * Back is enabled exactly when there is a parent screen to return to.
	 */
	public final void setParent(Screen p) {
		parentScreen = p;
		softKeyDown[1] = p != null;
	}

	/**
	 * Sets shared defaults, then sizes the panel for its kind. Most kinds read game sprites and
	 * view sizes, and kinds 5, 21 and 44 read the unit under the cursor, so game and its cursor
	 * must be ready first.
	 */
	public MenuScreen(byte kind, int flags) {
		noClip = false;
		lineColor = 13553358;
		phase = 2;
		blinkFrames = 3;
		font = GameCanvas.font;
		dirty = false;
		redrawPending = false;
		iconIndex = -1;
		timer = -1;
		animated = true;
		notifyOnFinish = true;
		overflow = false;
		focusIndex = -1;
		layoutMode = -1;
		gradientColor = 131;
		fillColor = 131;
		textOffset = -1;
		this.kind = kind;
		this.flags = flags;
		centerOffset = 0;
		switch (kind) {
			case 0:
			case 4:
			case 11:
				// Kinds 0, 4 and 11 start with both confirm and back enabled.
				softKeyDown[0] = true;
				softKeyDown[1] = true;
				break;
			case 2:
			case 13:
				animated = false;
				// Card height: 30 pixels plus three units, the padding, and two rows of stat
				// cells.
				this.height = 30 + 3 * unit + padding + game.cellSprite.height * 2;
				this.width = game.viewWidth;
				break;
			case 3: {
				itemSprite = game.rowSprite;
				animated = false;
				selectable = true;
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				this.width = game.viewWidth;
				this.height = game.rowSprite.height + padding;
				// Unless flags bit 2 drops the bottom margin, 5 more pixels make room for it.
				if ((flags & 2) == 0) {
					this.height += 5;
				}
				entries = Unit.collectUnits(game.team);
				itemCount = entries.length;
				// Horizontal space for slots between the two side arrows, less 8 pixels for each
				// side margin that flags keeps. With a 240 pixel view, 10 pixel arrows, flags 0
				// and 30 pixel row sprites, space is 204, 204 / 33 gives 6 slots, lineHeight is 34
				// and leftPad is 0.
				int space = this.width - game.sideArrow.width * 2;
				if ((flags & 4) == 0) {
					space -= 8;
				}
				if ((flags & 8) == 0) {
					space -= 8;
				}
				visibleCount = space / (game.rowSprite.width + 3);
				// With fewer units than slots the strip shows them all, and lineHeight grows to
				// spread them over the space.
				if (visibleCount > itemCount) {
					visibleCount = itemCount;
				}
				lineHeight = space / visibleCount;
				leftPad = (space - lineHeight * visibleCount) / 2;
				phase = 2;
				break;
			}
			case 5:
				animated = false;
				this.height = 30 + unit + padding;
				this.height += padding + GameCanvas.baseline;
				detail = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
				selected = detail.type;
				this.width = game.viewWidth;
				break;
			case 7:
				gradientColor = 131;
				fillColor = 0;
				arrowSprite = game.arrowSprites;
				break;
			case 8:
				blinkFrames = 8;
				softKeyDown[0] = true;
				break;
			case 9:
				// Sprites are loaded only once. Any failure is swallowed and leaves them null.
				if (pointSprite == null) {
					try {
						pointSprite = new SpriteImage("bigpoint", true);
						flash = new Sprite("flash", (byte) 4, (byte) 0, (byte) 41, (byte) 40, true);
					} catch (Exception e) {}
				}
				column = 0;
				backdrop = game.logo;
				frame = 0;
				// Starts at the first point of the current stage.
				pointIndex = stepStarts[game.stage];
				this.height = game.screenHeight;
				this.width = game.screenWidth;
				finished = false;
				flashTimer = 40;
				softKeyDown[0] = true;
				phase = 2;
				break;
			case 12: {
				selectionSprite = game.selectSprite;
				animated = false;
				selectable = true;
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				this.width = game.viewWidth;
				// Room for three rows, two paddings, 10 pixels, and the bottom margin unless flags
				// bit 2 is set.
				this.height = game.rowSprite.height * 3 + 2 * padding + 10;
				if ((flags & 2) == 0) {
					this.height += 5;
				}
				itemCount = 2;
				// Vertical space for rows: the box height less both side arrow heights, the
				// padding and 10 pixels. Only two entries exist, so visibleCount is at most 2.
				int space = this.height - game.sideArrow.height * 2 - padding - 10;
				visibleCount = space / (game.rowSprite.height + 3);
				if (visibleCount > itemCount) {
					visibleCount = itemCount;
				}
				lineHeight = space / visibleCount;
				leftPad = (space - lineHeight * visibleCount) / 2;
				phase = 2;
				break;
			}
			case 15:
				availableHeight = game.viewHeight - game.headerSprite.height;
				animated = true;
				break;
			case 17: {
				itemSprite = game.rowSprite;
				animated = false;
				selectable = true;
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				this.width = game.viewWidth;
				this.height = game.rowSprite.height + padding;
				this.height += 5;
				// The flags argument doubles as the entry count, and the same value also stays in
				// the flags field.
				itemCount = flags;
				int space = this.width - game.sideArrow.width * 2;
				// Both side margins are always subtracted here.
				space -= 16;
				visibleCount = space / (game.rowSprite.width + 3);
				if (visibleCount > itemCount) {
					visibleCount = itemCount;
				}
				// With no entries, visibleCount is raised to 1 so that lineHeight and leftPad can
				// still be computed.
				if (visibleCount == 0) {
					visibleCount = 1;
				}
				lineHeight = space / visibleCount;
				leftPad = (space - lineHeight * visibleCount) / 2;
				phase = 2;
				break;
			}
			case 20:
				animated = false;
				this.height = game.itemIcons.height;
				this.height += padding;
				selected = 0;
				this.width = game.viewWidth;
				break;
			case 21:
				animated = false;
				this.height = padding + game.cellSprite.height * 2;
				detail = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
				selected = detail.type;
				this.width = game.viewWidth;
				break;
			case 44: {
				selectionSprite = game.selectSprite;
				animated = false;
				selectable = true;
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				// Width fits the selection sprite, the canvas sample text width and the padding;
				// height fits three font lines and the padding.
				this.width = selectionSprite.width + GameCanvas.sampleWidth + padding;
				this.height = GameCanvas.font.getHeight() * 3 + padding;
				detail = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
				// One row per tag of the unit under the cursor.
				itemCount = detail.tags.length;
				int space = this.height;
				visibleCount = space / (GameCanvas.font.getHeight() + 3);
				if (visibleCount > itemCount) {
					visibleCount = itemCount;
				}
				lineHeight = space / visibleCount;
				leftPad = (space - lineHeight * visibleCount) / 2;
				phase = 2;
				break;
			}
			default:
				break;
		}
		// Every new panel starts dirty, so its first paint draws it.
		dirty = true;
	}

	/**
	 * Builds a kind 10 text box as wide as the view and sized to its content (height -1). It is
	 * kept in popup so reset also marks it dirty.
	 */
	public final MenuScreen createPopup(String msg) {
		popup = new MenuScreen((byte) 10, 0);
		popup.layoutWrapped(null, msg, game.viewWidth, -1);
		return popup;
	}

	/**
	 * Adds a child panel at content coordinates and splits the content into at most five pages.
	 * pageHeights is created on the first call: page 0 gets availableHeight, and later pages also
	 * lose the header height because they are drawn below a header bar. The child's page is found
	 * by subtracting page heights from its top. If the child would cross that page's end, the page
	 * is cut at the child's top, so the child starts the next page: with availableHeight 200 and a
	 * 20 pixel header, a 30 pixel child at y 190 cuts page 0 to 190 and sets columnCount to 1.
	 */
	public final void addChild(MenuScreen p, int x, int y, int anchor) {
		if (children == null) {
			children = new Vector();
		}
		if (pageHeights == null) {
			pageHeights = new int[5];
			for (int i = 0; i < 5; i++) {
				pageHeights[i] = availableHeight;
				if (i > 0) {
					pageHeights[i] -= game.headerSprite.height;
				}
			}
		}
		p.layout(x, y, anchor);
		int childY = p.posY;
		for (int i = 0; i < 5; i++) {
			if (childY >= pageHeights[i]) {
				childY -= pageHeights[i];
				continue;
			}
			// a child crossing the page end cuts the page short there
			if (childY + p.height > pageHeights[i]) {
				pageHeights[i] = childY;
				if (i + 1 > columnCount) {
					columnCount = i + 1;
				}
			}
			break;
		}
		// Both soft keys are turned off on the child, so its tick never reads confirm or back and
		// paint draws no key hints for it.
		p.setSoftKey((byte) 0, false);
		p.setSoftKey((byte) 1, false);
		children.addElement(p);
	}

	/**
	 * Turns the panel into a kind 8 scrolling map view with a 4 pixel border on each side. If the
	 * whole map does not fit the given size, the view is cut to whole tiles. For example, 20
	 * columns of 12 pixel tiles need 248 pixels, which exceeds a 200 pixel limit, so viewCols is
	 * 192 / 12 = 16 and the width becomes 200.
	 */
	public final void initMap(int width, int height, byte[][] map,
			Vector mapSprites) {
		flags = 15;
		this.map = map;
		this.mapSprites = mapSprites;
		blinkFrames = 8;
		softKeyDown[0] = true;
		animated = true;
		gridCols = map.length;
		gridRows = map[0].length;
		this.width = gridCols * game.tileImages[0].width + 8;
		this.height = gridRows * game.tileImages[0].height + 8;
		if (this.width > width) {
			int tileWidth = game.tileImages[0].width;
			viewCols = (width - 8) / tileWidth;
			this.width = tileWidth * viewCols + 8;
		} else {
			viewCols = gridCols;
		}
		if (this.height > height) {
			int tileHeight = game.tileImages[0].height;
			viewRows = (height - 8) / tileHeight;
			this.height = tileHeight * viewRows + 8;
		} else {
			viewRows = gridRows;
		}
		kind = 8;
	}

	// anchor bits: 1 centers horizontally, 8 aligns right, 2 centers vertically, 0x20 aligns bottom
	public final void layout(int x, int y, int anchor) {
		posX = x;
		posY = y;
		if ((anchor & Graphics.HCENTER) != 0) {
			posX -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			posX -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			posY -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			posY -= height;
		}
		// drawX and drawY start equal to the final position.
		drawX = posX;
		drawY = posY;
	}

	/**
	 * Sets up a kind 7 dialog. The text is wrapped to the width less the face and 16 pixels of
	 * margins, then laid out by layoutText; because that call sets kind 10, kind is set to 7
	 * afterwards. Without a face, flags 14 keeps only the top margin and top edge. overflow is
	 * cleared, so a kind 7 dialog draws no scroll bar and pages through its text by keys instead.
	 */
	public final void showText(String text, int width, int height, byte icon) {
		iconIndex = icon;
		if (icon == -1) {
			flags = 14;
		} else {
			iconWidth = game.faceSprite.width;
		}
		labels = Screen.wrapText(text, width - iconWidth - 16, GameCanvas.font);
		layoutText(null, labels, width, height);
		overflow = false;
		kind = 7;
	}

	/**
	 * Lays out a vertical text list. It fixes the row metrics, decides how many rows fit and
	 * whether they overflow, and may size the box to its content. With height 100, flags 0, no
	 * title and a 16 pixel line, space is 90, (90 - 2) / 16 gives 5 rows, 8 labels set overflow,
	 * and leftPad is (90 - 80) / 2 = 5.
	 */
	private void layoutText(String title, String[] items, int width, int height) {
		animated = false;
		this.width = width;
		this.height = height;
		itemCount = items.length;
		selected = 0;
		topIndex = 0;
		scrollStep = 0;
		overflow = false;
		int textWidth = width - iconWidth - 16;
		if (title != null) {
			wrappedText = Screen.wrapText(title, textWidth, GameCanvas.font);
		}
		labels = items;
		lineHeight = GameCanvas.textBaseline;
		rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
		textBaseline = rowSpan / 2;
		int space;
		// A zero or negative height measures rows against the full screen height.
		if (height <= 0) {
			space = screenHeight;
		} else {
			space = height;
		}
		if ((flags & 1) == 0) {
			space -= 5;
		}
		if ((flags & 2) == 0) {
			space -= 5;
		}
		if (title != null) {
			// Title lines use up space before the rows are counted.
			space -= wrappedText.length * lineHeight;
		}
		visibleCount = (space - 2) / lineHeight;
		if (visibleCount > labels.length) {
			visibleCount = labels.length;
		} else if (visibleCount < labels.length) {
			overflow = true;
		}
		// a negative height sizes the box to its content
		if (height < 0) {
			this.height = 0;
			if (wrappedText != null) {
				this.height = wrappedText.length * lineHeight;
			}
			this.height += visibleCount * lineHeight;
			if ((flags & 1) == 0) {
				this.height += 5;
			}
			if ((flags & 2) == 0) {
				this.height += 5;
			}
			// These 2 pixels match the 2 held back when rows were counted. Three 16 pixel rows
			// with both margins give 48 + 10 + 2 = 60.
			this.height += 2;
			leftPad = 1;
		} else {
			leftPad = (space - visibleCount * lineHeight) / 2;
		}
		// Callers that need another kind set it after this call.
		kind = 10;
		phase = 2;
	}

	/**
	 * Wraps text to the width left after the face and the kept side margins, then lays it out.
	 * Both steps run a second time when the first layout overflows.
	 */
	public final void layoutWrapped(String title, String text, int width, int height) {
		int textWidth = width - iconWidth;
		if ((flags & 4) == 0) {
			textWidth -= 8;
		}
		if ((flags & 8) == 0) {
			textWidth -= 8;
		}
		labels = Screen.wrapText(text, textWidth, GameCanvas.font);
		layoutText(title, labels, width, height);
		if (overflow) {
			// wrap again leaving room for the scroll bar
			labels = Screen.wrapText(text, textWidth - game.scrollArrow.width, GameCanvas.font);
			layoutText(title, labels, width, height);
		}
	}

	/**
	 * Prepares the selector sprite and the background image that kind 0 draws.
	 */
	private void initSelector() {
		selector = new Sprite(game.selectorImage);
		background = game.frameBackground;
		selector.visible = true;
	}

	/**
	 * Creates three sparkles and scatters them with updateSparkles.
	 */
	private void initSparkles() {
		sparkles = new Sprite[3];
		for (int i = 0; i < sparkles.length; i++) {
			sparkles[i] = new Sprite(game.sparkleImage);
		}
		updateSparkles();
	}

	/**
	 * Shows every sparkle at a random spot within 24 pixels of its origin and at a random frame,
	 * so they do not blink in step.
	 */
	private void updateSparkles() {
		for (int i = 0; i < sparkles.length; i++) {
			sparkles[i].visible = true;
			sparkles[i].setPixelPosition(GameCanvas.randomBelow(24),
					GameCanvas.randomBelow(24));
			sparkles[i].setFrame(GameCanvas.randomBelow(sparkles[i].frameCount()));
		}
	}

	/**
	 * Sets up a kind 13 icon bar one cell high. Its width fits the longest label, one slot per
	 * option (cell width plus rowSpan) and 32 pixels, capped at the screen width.
	 */
	public final void initIconMenu(String[] options, SpriteImage[] icons, int x, int y,
			int anchor) {
		flags = 15;
		labels = options;
		this.icons = icons;
		itemCount = labels.length;
		width = 0;
		for (int i = 0; i < itemCount; i++) {
			int w;
			if ((w = GameCanvas.font.stringWidth(labels[i])) > width) {
				width = w;
			}
		}
		rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
		textBaseline = rowSpan / 2;
		itemSize = game.cellSprite.width;
		lineHeight = itemSize + rowSpan;
		width += itemCount * lineHeight;
		width += 32;
		if (width > screenWidth) {
			width = screenWidth;
		}
		height = itemSize;
		layout(x, y, anchor);
		kind = 13;
		phase = 2;
	}

	/**
	 * Sets up a kind 14 selector that shows one label between two side arrows. The width fits the
	 * widest label, 16 pixels and both arrows, and is at least minWidth. A negative height uses
	 * one text line or the arrow height, whichever is taller, plus the kept margins.
	 */
	public final void initListMenu(String[] options, int minWidth, int h) {
		labels = options;
		itemCount = labels.length;
		selectable = true;
		animated = false;
		height = h;
		int maxW = 0;
		for (int i = 0; i < labels.length; i++) {
			int w;
			if ((w = GameCanvas.font.stringWidth(labels[i])) > maxW) {
				maxW = w;
			}
		}
		width = maxW + 16 + game.sideArrow.width * 2;
		if (width < minWidth) {
			width = minWidth;
		}
		if (height < 0) {
			height = GameCanvas.textBaseline;
			if (game.sideArrow.height > height) {
				height = game.sideArrow.height;
			}
			if ((flags & 1) == 0) {
				height += 5;
			}
			if ((flags & 2) == 0) {
				height += 5;
			}
		}
		kind = 14;
		phase = 2;
	}

	/**
	 * Sets up a kind 11 scrolling list sized to its labels: the widest label plus 20 pixels, at
	 * most the screen width. The height fits every row plus rowSpan and 16 pixels, capped by the
	 * height given. layoutText then counts the visible rows, and an overflowing list narrower than
	 * the screen grows by the scroll arrow width.
	 */
	public final void initSizedMenu(String[] items, int x, int y, int width,
			int height, int anchor, int textAlign) {
		labels = items;
		itemCount = labels.length;
		rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
		lineHeight = GameCanvas.textBaseline;
		int maxW = 0;
		for (int i = 0; i < labels.length; i++) {
			int w;
			if ((w = GameCanvas.font.stringWidth(labels[i])) > maxW) {
				maxW = w;
			}
		}
		this.width = maxW + 4 + 16;
		if (this.width > screenWidth) {
			this.width = screenWidth;
		} else if (this.width < width) {
			if (textAlign == 4) {
				// When the box is widened to the requested width and textAlign is 4, labels are
				// drawn left-aligned from half the added width.
				textOffset = (width - this.width) / 2;
			}
			this.width = width;
		}
		this.height = lineHeight * labels.length + rowSpan + 16;
		if (this.height > height) {
			this.height = height;
		}
		layoutText(null, labels, this.width, this.height);
		if (this.width < screenWidth && overflow) {
			this.width += game.scrollArrow.width;
		}
		kind = 11;
		layout(x, y, anchor);
	}

	/**
	 * Stores the labels and size and prepares the kind 0 selector and background; flags 15 drops
	 * the frame.
	 */
	public final void initSimpleMenu(String[] options, int w, int h) {
		labels = options;
		flags = 15;
		initSelector();
		width = w;
		height = h;
	}

	/**
	 * Sets up the circular layout read by the kind 4 branches of tick and paintContent; kind
	 * itself is left unchanged. Slots are spread evenly: 5 items give angleStep 72, angles 0, 72,
	 * 144, 216 and 288, and halfStep 36. Phase 0 starts the opening animation, in which the items
	 * grow out from the centre.
	 */
	public final void initWheel(String[] items, SpriteImage[] icons, int x, int y,
			int height, int anchor, byte menuType) {
		this.wheelType = menuType;
		labels = items;
		this.icons = icons;
		itemCount = labels.length;
		if (menuType == 1) {
			itemSprite = game.rowSprite;
		} else if (menuType == 2) {
			itemSprite = game.cellSprite;
			// A type 2 wheel always has at least four slots. The added slots have null labels,
			// which navigation passes over and paint draws without an icon.
			if (itemCount < 4) {
				String[] tempText = new String[4];
				System.arraycopy(labels, 0, tempText, 0, itemCount);
				labels = tempText;
				itemCount = 4;
			}
		}
		rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
		flags = 15;
		itemSize = itemSprite.width;
		centerOffset = itemSize >> 1;
		initSparkles();
		angles = new short[itemCount];
		angleStep = 360 / itemCount;
		halfStep = angleStep / 2;
		spinStep = halfStep;
		for (int i = 0; i < itemCount; i++) {
			angles[i] = (short) (angleStep * i);
		}
		// radius is chosen so that neighbouring items do not overlap
		if (itemCount == 1) {
			maxRadius = 0;
		} else if (height <= 0) {
			// The item width is shifted left 10 bits to match the >> 10 that drawing applies to
			// Screen.sin products. Without a given height, the box is sized around sin(45) and
			// gets a label strip of textBaseline plus 2 pixels above the circle.
			maxRadius = (itemSprite.width << 10) / (2 * Screen.sin(45));
			radius = maxRadius + itemSprite.width / 2;
			height = radius * 2 + GameCanvas.textBaseline + 2;
		} else {
			// With a given height, the radius fills the height below the label strip, capped by
			// limit, and items grow to that radius less half an item height.
			int limit = (itemSprite.width << 10) / Screen.sin(halfStep) + itemSprite.height / 2;
			radius = (height - GameCanvas.textBaseline) / 2 - 2;
			if (radius > limit) {
				radius = limit;
			}
			maxRadius = radius - itemSprite.height / 2;
		}
		currentRadius = 0;
		width = radius * 2;
		this.height = height;
		phase = 0;
		layout(x, y, anchor);
	}

	/**
	 * Returns the index of the next selectable child in the given direction, wrapping at both
	 * ends. Moving forward past the last child returns -1 when nothing was focused. With
	 * focusIndex -1 and direction -1, the search starts at the last child.
	 */
	private int findNextSelectable(int direction) {
		int index;
		int start = index = focusIndex;
		int n = children.size();
		do {
			if ((index += direction) < 0) {
				index = n - 1;
			} else if (index >= children.size()) {
				if (start < 0) {
					return -1;
				}
				index = 0;
			}
		} while (!((MenuScreen) children.elementAt(index)).selectable);
		return index;
	}

	/**
	 * Ticks this panel as the one receiving input.
	 */
	public final void update() throws Exception {
		tick(true);
	}

	/**
	 * Advances one frame: fades, reads keys when active and interactive, runs the blink and slide
	 * animations, then the phase machine. A kind 15 container calls it with active false on
	 * unfocused children, so they keep animating without reading keys.
	 */
	private void tick(boolean active) throws Exception {
		if (phase == 3) {
			return;
		}
		// A kind 10 box whose timer is between 1 and 250 counts fadeLevel up in its last ticks;
		// every other box counts it down to 0.
		if (kind == 10 && timer > 0 && timer <= 250) {
			fadeLevel++;
			dirty = true;
		} else if (fadeLevel > 0) {
			fadeLevel--;
			dirty = true;
		}
		if (kind == 14 || kind == 12 || kind == 44) {
			if (pulse > 121) {
				pulse = 0;
			}
			pulse = (byte) (++pulse % 2);
			dirty = true;
		}
		if (active && phase == 2) {
			boolean confirm = false;
			// Confirm is the primary key or key code 16. Both are released after a confirm is
			// read.
			if (softKeyDown[0]
					&& (Screen.canvas.consumeKey(GameCore.keyPrimary) || Screen.canvas.consumeKey(16))) {
				confirm = true;
				Screen.canvas.releaseKey(GameCore.keyPrimary);
				Screen.canvas.releaseKey(16);
			}
			// A sparkle that has reached its last frame is moved to a random spot inside the item
			// sprite while the wheel is still, or hidden while it spins.
			if (kind == 4) {
				for (int i = 0; i < sparkles.length; i++) {
					if (sparkles[i].frameIndex == sparkles[i].frameCount() - 1) {
						if (spin == 0) {
							sparkles[i].setPixelPosition(
									GameCanvas.randomBelow(itemSprite.width - sparkles[i].width),
									GameCanvas.randomBelow(itemSprite.height - sparkles[i].height));
						} else {
							sparkles[i].visible = false;
						}
					}
					sparkles[i].nextFrame();
				}
				dirty = true;
			}
			switch (kind) {
				// Keys 1 and 2 step the choice held in itemCount through 0 to 5 with wrap-around,
				// so key 1 from 0 gives 5.
				case 0:
					dirty = true;
					if (Screen.canvas.consumeKey(1)) {
						itemCount--;
						if (itemCount < 0) {
							itemCount = 5;
						}
					} else if (Screen.canvas.consumeKey(2)) {
						itemCount++;
						if (itemCount >= 6) {
							itemCount = 0;
						}
					}
					if (confirm) {
						game.selectOption(this, itemCount, labels[itemCount], (byte) 0);
						return;
					}
					break;
				case 3:
				case 17:
					// The scroll animation settles first; halving from 34 gives 17, 9, 5, 3, 2, 1
					// and then 0.
					if (itemCount != 0) {
						if (scrollStep != 0) {
							if (Math.abs(scrollStep) < 2) {
								scrollStep = 0;
							} else {
								scrollStep -= scrollStep / 2;
							}
							dirty = true;
						}
						if (confirm) {
							game.selectOption(this, selected, labels[selected], (byte) 0);
							return;
						}
						// Left key. A selection that wrapped below topIndex is raised by itemCount
						// so it compares with topIndex on the same scale. With 8 entries, 4
						// visible and topIndex 6, selection 0 becomes 8 and then 7, with no
						// scroll; from 6 it becomes 5, topIndex moves to 5 and the strip scrolls.
						if (Screen.canvas.consumeKey(4)) {
							if (selected < topIndex) {
								selected += itemCount;
							}
							selected--;
							if (selected < topIndex) {
								if (selected < 0) {
									selected += itemCount;
								}
								topIndex = selected;
								scrollStep = -lineHeight;
							}
							selected %= itemCount;
							game.selectOption(this, selected, null, (byte) 2);
							dirty = true;
							Screen.canvas.clearKeys();
							break;
						}
						// Right key, using the same trick. With topIndex 6, selection 1 becomes 9
						// and then 10, which reaches topIndex + 4, so topIndex becomes 7 and the
						// selection ends at 10 % 8 = 2.
						if (Screen.canvas.consumeKey(8)) {
							if (selected < topIndex) {
								selected += itemCount;
							}
							selected++;
							if (selected >= topIndex + visibleCount) {
								scrollStep = lineHeight;
								topIndex = (topIndex + 1) % itemCount;
							}
							selected %= itemCount;
							game.selectOption(this, selected, null, (byte) 3);
							dirty = true;
							Screen.canvas.clearKeys();
						}
					}
					break;
				case 4:
					dirty = true;
					// The left key turns the wheel back one slot. spin takes the negative step
					// that then eases away, spinOffset holds the new resting rotation, and slots
					// with null labels are passed over.
					if (Screen.canvas.consumeKey(4)) {
						spin -= angleStep;
						spinOffset += angleStep;
						selected--;
						if (selected < 0) {
							selected = itemCount - 1;
						}
						while (labels[selected] == null) {
							spin -= angleStep;
							spinOffset += angleStep;
							selected--;
						}
					} else if (Screen.canvas.consumeKey(8)) {
						spin += angleStep;
						spinOffset -= angleStep;
						if (spinOffset < 0) {
							spinOffset += 360;
						}
						selected++;
						if (selected >= itemCount) {
							selected = 0;
						}
						while (labels[selected] == null) {
							spin += angleStep;
							spinOffset -= angleStep;
							if (spinOffset < 0) {
								spinOffset += 360;
							}
							selected++;
							if (selected >= itemCount) {
								selected = 0;
							}
						}
					}
					// ease the wheel back to rest
					if (spin != 0) {
						// -spin / 2 truncates toward 0, so from 72 spin goes 36, 18, 9, 5, 3, 2, 1
						// and then stops. The sparkles are scattered anew once it rests.
						int turn;
						if ((turn = -spin / 2) == 0) {
							spin = 0;
						} else {
							spin += turn;
						}
						if (spin == 0) {
							updateSparkles();
						}
					}
					if (confirm) {
						game.selectOption(this, selected, labels[selected], (byte) 0);
						return;
					}
					break;
				case 7:
				case 10:
				case 11:
					if (inputLocked) {
						break;
					}
					// A timer other than -1 counts down by 50 per tick, then returns to
					// parentScreen.
					if (timer != -1) {
						if (timer > 0) {
							timer -= 50;
						} else {
							Screen.canvas.setScreen(parentScreen);
						}
					}
					// The scroll shrinks by a third of a line plus one pixel per tick; a 16 pixel
					// line goes 16, 10, 4, 0.
					if (scrollStep > 0) {
						scrollStep -= lineHeight / 3 + 1;
						if (scrollStep < 0) {
							scrollStep = 0;
						}
						dirty = true;
					} else if (scrollStep < 0) {
						scrollStep += lineHeight / 3 + 1;
						if (scrollStep > 0) {
							scrollStep = 0;
						}
						dirty = true;
					}
					// Keys are read only once the scroll has settled.
					if (scrollStep == 0) {
						// Confirm selects at once in kinds 10 and 11. Kind 7 ignores confirm here
						// and pages with key 2 or the secondary key instead.
						if (kind != 11 && kind != 10 || !confirm) {
							// In kind 11, key 1 moves the selection up and wraps to the last entry
							// and its last page. In kind 10 it only scrolls the text up one line.
							if (kind != 7 && Screen.canvas.consumeKey(1)) {
								if (kind == 11) {
									selected--;
									if (selected < 0) {
										selected = itemCount - 1;
										topIndex = itemCount - visibleCount;
										if (kind == 3) {
											topIndex = selected;
										}
									} else if (selected < topIndex) {
										scrollStep = -lineHeight;
										topIndex--;
									}
									game.selectOption(this, selected, null, (byte) 2);
									dirty = true;
								} else if (topIndex > 0) {
									scrollStep = -lineHeight;
									topIndex--;
									dirty = true;
								}
								Screen.canvas.clearKeys();
							}
							// Without key 2, or the secondary key in kind 7, the tick ends here.
							if (!Screen.canvas.consumeKey(2) && (kind != 7 || !Screen.canvas.consumeKey(GameCore.keySecondary))) {
								break;
							}
							// In kind 11, key 2 moves the selection down and wraps to the top.
							// Other kinds scroll one line while lines remain, and a kind 7 dialog
							// already at its end reports that it is finished with option 0.
							if (kind == 11) {
								selected++;
								if (selected >= itemCount) {
									selected = 0;
									topIndex = 0;
								} else if (selected >= topIndex + visibleCount) {
									scrollStep = lineHeight;
									topIndex++;
								}
								game.selectOption(this, selected, null, (byte) 3);
								dirty = true;
							} else if (topIndex + visibleCount < labels.length) {
								scrollStep = lineHeight;
								topIndex++;
								dirty = true;
							} else if (kind == 7) {
								game.selectOption(this, 0, null, (byte) 0);
								return;
							}
							Screen.canvas.clearKeys();
							break;
						}
						game.selectOption(this, selected, labels[selected], (byte) 0);
						return;
					}
					break;
				// Keys 1 and 2 move scrollRow, the vertical offset; keys 4 and 8 move scrollCol, the
				// horizontal one. Both stop at the map edge.
				case 8:
					if (Screen.canvas.consumeKey(1)) {
						if (scrollRow > 0) {
							scrollRow--;
							dirty = true;
						}
					} else if (Screen.canvas.consumeKey(2) && scrollRow + viewRows < gridRows) {
						scrollRow++;
						dirty = true;
					}
					if (Screen.canvas.consumeKey(4)) {
						if (scrollCol > 0) {
							scrollCol--;
							dirty = true;
						}
						// A left move ends the branch, so left and right are never both applied in
						// one tick.
						break;
					}
					if (Screen.canvas.consumeKey(8) && scrollCol + viewCols < gridCols) {
						scrollCol++;
						dirty = true;
					}
					break;
				// Stage progress map. At stage 0 it only waits for confirm; otherwise frame cycles
				// 0 to 11 and each wrap adds a point until the stage limit is passed.
				case 9:
					dirty = true;
					// After finishing, frame cycles 0 to 4 while paint advances the flash through
					// column. Once column passes 2, flashTimer counts down from 40 and the screen
					// then reports option 0.
					if (finished) {
						if (column > 2) {
							flashTimer--;
							if (flashTimer < 0) {
								finished = false;
								flashTimer = 0;
								game.selectOption(this, 0, "", (byte) 0);
								return;
							}
							break;
						}
						frame = (frame + 1) % 5;
						break;
					}
					if (game.stage != 0) {
						frame = (frame + 1) % 12;
					}
					if (!finished && frame == 0 && game.stage != 0) {
						pointIndex++;
					}
					if (game.stage == 0) {
						if (confirm) {
							finished = true;
							return;
						}
						break;
					}
					if (pointIndex > levelLimits[game.stage - 1]) {
						finished = true;
						return;
					}
					break;
				// The vertical counterpart of the kind 3 and 17 strip logic, driven by keys 1 and
				// 2.
				case 12:
				case 44:
					if (itemCount != 0) {
						if (scrollStep != 0) {
							if (Math.abs(scrollStep) < 2) {
								scrollStep = 0;
							} else {
								scrollStep -= scrollStep / 2;
							}
							dirty = true;
						}
						if (confirm) {
							game.selectOption(this, selected, labels[selected], (byte) 0);
							return;
						}
						if (Screen.canvas.consumeKey(1)) {
							if (selected < topIndex) {
								selected += itemCount;
							}
							selected--;
							if (selected < topIndex) {
								if (selected < 0) {
									selected += itemCount;
								}
								topIndex = selected;
								scrollStep = -lineHeight;
							}
							selected %= itemCount;
							game.selectOption(this, selected, null, (byte) 2);
							dirty = true;
							Screen.canvas.clearKeys();
							break;
						}
						if (Screen.canvas.consumeKey(2)) {
							if (selected < topIndex) {
								selected += itemCount;
							}
							selected++;
							if (selected >= topIndex + visibleCount) {
								scrollStep = lineHeight;
								topIndex = (topIndex + 1) % itemCount;
							}
							selected %= itemCount;
							game.selectOption(this, selected, null, (byte) 3);
							dirty = true;
							Screen.canvas.clearKeys();
						}
					}
					break;
				// Kinds 13 and 14 step with wrap-around on keys 4 and 8; only kind 14 reports each
				// move.
				case 13:
				case 14:
					if (Screen.canvas.consumeKey(4)) {
						selected--;
						if (selected < 0) {
							selected = itemCount - 1;
						}
						if (kind == 14) {
							game.selectOption(this, selected, null, (byte) 2);
						}
						dirty = true;
						break;
					}
					if (Screen.canvas.consumeKey(8)) {
						selected++;
						if (selected >= itemCount) {
							selected = 0;
						}
						if (kind == 14) {
							game.selectOption(this, selected, null, (byte) 3);
						}
						dirty = true;
						break;
					}
					if (confirm) {
						game.selectOption(this, selected, labels[selected], (byte) 0);
						return;
					}
					break;
				// Keys 1 and 2 move focus between selectable children. Both the old and the new
				// child are marked dirty so the highlight moves.
				case 15:
					if (!inputLocked && focusIndex >= 0) {
						if (Screen.canvas.consumeKey(1)) {
							((MenuScreen) children.elementAt(focusIndex)).dirty = true;
							focusIndex = findNextSelectable(-1);
							MenuScreen p;
							(p = (MenuScreen) children.elementAt(focusIndex)).dirty = true;
							// Finds the page holding the new child's top by subtracting page
							// heights. Moving to another page resets the container so it repaints
							// in full.
							int childY = p.posY;
							for (int i = 0; i < 5; i++) {
								if (childY < pageHeights[i]) {
									if (column != i) {
										reset();
										column = i;
									}
									break;
								}
								childY -= pageHeights[i];
							}
						} else if (Screen.canvas.consumeKey(2)) {
							((MenuScreen) children.elementAt(focusIndex)).dirty = true;
							focusIndex = findNextSelectable(1);
							MenuScreen p;
							(p = (MenuScreen) children.elementAt(focusIndex)).dirty = true;
							int childY = p.posY;
							for (int i = 0; i < 5; i++) {
								if (childY < pageHeights[i]) {
									if (column != i) {
										reset();
										column = i;
									}
									break;
								}
								childY -= pageHeights[i];
							}
						}
					}
					// Confirm reports the index of the focused child.
					if (confirm) {
						game.selectOption(this, focusIndex, "", (byte) 0);
						return;
					}
					// Children tick after the container. Only the focused one reads keys, unless
					// inputLocked is set, when all of them do.
					for (int i = 0; i < children.size(); i++) {
						MenuScreen c = (MenuScreen) children.elementAt(i);
						if (inputLocked) {
							c.tick(true);
						} else {
							c.tick(i == focusIndex);
						}
					}
					dirty = true;
					break;
				default:
					break;
			}
			// Back returns to parentScreen when there is one and reports code 1 with the current
			// label, or with index -1 when the panel has no labels.
			if (phase == 2 && softKeyDown[1] && Screen.canvas.consumeKey(GameCore.keySecondary)) {
				Screen.canvas.releaseKey(GameCore.keySecondary);
				Screen.canvas.clearKeys();
				if (parentScreen != null) {
					Screen.canvas.setScreen(parentScreen);
				}
				if (labels != null) {
					game.selectOption(this, selected, labels[selected], (byte) 1);
					return;
				}
				game.selectOption(this, -1, null, (byte) 1);
				return;
			}
		}
		if (animated) {
			if (++frameCounter >= blinkFrames) {
				if (arrowBlink == 0) {
					arrowBlink = 2;
				} else {
					arrowBlink = 0;
				}
				frameCounter = 0;
				dirty = true;
			}
		}
		// The slide moves 30 pixels toward 0 per tick: 100 goes 70, 40, 10, 0.
		if (slideOffset > 0) {
			slideOffset -= 30;
			if (slideOffset < 0) {
				slideOffset = 0;
			}
			dirty = true;
		} else if (slideOffset < 0) {
			slideOffset += 30;
			if (slideOffset > 0) {
				slideOffset = 0;
			}
			dirty = true;
		}
		switch (phase) {
			case 0:
				// opening animation
				if (kind == 0) {
					// Kind 0 has no opening animation.
					phase = 2;
				} else if (kind == 13) {
					// The icon bar halves its distance to posX and snaps there on the second tick:
					// going from 0 to 100, it passes 50 and then lands on 100.
					drawX += (posX - drawX) / 2;
					animFrame++;
					if (animFrame == 2) {
						phase = 2;
						drawX = posX;
					}
				} else if (kind == 4) {
					// The wheel grows by maxRadius / 2 for type 2 or maxRadius / 5 otherwise, at
					// least 1 pixel, clamped at maxRadius. Once fully grown, spinStep becomes half
					// the distance from angles[0] round to 360, kept between 1 and halfStep, so
					// the spin slows as slot 0 nears the top.
					if (currentRadius < maxRadius) {
						int step;
						if (wheelType == 2) {
							step = maxRadius / 2;
						} else {
							step = maxRadius / 5;
						}
						if (step < 1) {
							step = 1;
						}
						currentRadius += step;
						if (currentRadius > maxRadius) {
							currentRadius = maxRadius;
						}
					} else {
						spinStep = Math.abs(360 - angles[0]) / 2;
						if (spinStep < 1) {
							spinStep = 1;
						} else if (spinStep > halfStep) {
							spinStep = halfStep;
						}
					}
					// Only a type 1 wheel rotates while opening. Other types keep angles[0] at 0
					// and finish as soon as the radius is full.
					if (wheelType == 1) {
						for (int i = 0; i < angles.length; i++) {
							angles[i] = (short) ((angles[i] + spinStep) % 360);
						}
					}
					// Holding any key skips the rest of the animation. Either way, the slots snap
					// to their resting angles.
					if (Screen.canvas.anyKeyHeld() || currentRadius >= maxRadius && angles[0] == 0) {
						currentRadius = maxRadius;
						for (int i = 0; i < angles.length; i++) {
							angles[i] = (short) (angleStep * i);
						}
						phase = 2;
						if (notifyOnFinish) {
							Screen.canvas.clearKeys();
						}
					}
				} else {
					// Other kinds slide drawX toward posX by a quarter of the gap, at least one
					// pixel: a 40 pixel gap closes by 10, then 7, then 5, and so on.
					int step;
					if ((step = (posX - drawX) / 4) <= 0) {
						step = 1;
					}
					drawX += step;
					if (drawX == posX) {
						phase = 2;
					}
				}
				// The opening returns early, so nothing below runs during phase 0.
				dirty = true;
				return;
			case 1:
				// A closing panel lasts one more tick, then becomes inert for both tick and paint.
				phase = 3;
				break;
			default:
				break;
		}
	}

	public static void fillFrame(Graphics g, int x, int y, int w, int h) {
		// Heights of 2 or less are filled plainly.
		if (h <= 2) {
			g.fillRect(x, y, w, h);
			return;
		}
		// rectangle with the corner pixels left out
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
	}

	/**
	 * Draws an icon at alpha 100 of 255 by copying its pixels and replacing each pixel's alpha.
	 * With no icon, it fills w by h with color at alpha 150, which drawBorderedBox uses as a
	 * translucent background.
	 */
	public static void drawDimmedIcon(Graphics g, SpriteImage icon, int x,
			int y, int w, int h, int color) {
		if (icon != null) {
			Image image = icon.image;
			int[] rgb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
					image.getHeight());
			int alpha = 100;
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = alpha << 24 | rgb[i] & 0xffffff;
			}
			g.drawRGB(rgb, 0, image.getWidth(), x, y, image.getWidth(),
					image.getHeight(), true);
			return;
		}
		int[] rgb = new int[w * h];
		int alpha = 150;
		for (int i = 0; i < w * h; i++) {
			rgb[i] = alpha << 24 | color & 0xffffff;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	/**
	 * Works like drawDimmedIcon, with alpha 30 in both forms.
	 */
	public static void drawGhostIcon(Graphics g, SpriteImage icon, int x,
			int y, int w, int h, int color) {
		if (icon != null) {
			Image image = icon.image;
			int[] rgb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
					image.getHeight());
			int alpha = 30;
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = alpha << 24 | rgb[i] & 0xffffff;
			}
			g.drawRGB(rgb, 0, image.getWidth(), x, y, image.getWidth(),
					image.getHeight(), true);
			return;
		}
		int[] rgb = new int[w * h];
		int alpha = 30;
		for (int i = 0; i < w * h; i++) {
			rgb[i] = alpha << 24 | color & 0xffffff;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	/**
	 * Paints at the panel's own position with no focus highlight.
	 */
	public final void render(Graphics g) {
		paintContent(g, 0, 0, false);
	}

	/**
	 * Paints the panel when it is dirty. After the frame, the margins set by flags are cut away
	 * and the origin moves to the inner area. A kind 15 container calls this on each child with
	 * its page shift, and asks for a highlight on the focused one.
	 */
	private void paintContent(Graphics g, int xOffset, int yOffset,
			boolean doHighlight) {
		if (phase == 3) {
			return;
		}
		if (!dirty) {
			return;
		}
		dirty = false;
		// The wheel draws no box that would cover its previous frame, so it always repaints the
		// world beneath it.
		if (Screen.canvas.screen == this && redrawPending || kind == 4) {
			game.renderWorld(g);
		}
		redrawPending = false;
		g.setClip(0, 0, screenWidth, screenHeight);
		xOffset += drawX;
		yOffset += drawY;
		// bgWidth grows with slideOffset, and a positive slide also shifts the box right by the
		// same amount.
		int bgWidth = this.width + slideOffset;
		int bgHeight = this.height;
		// Kinds 15, 13 and 4 draw no box of their own.
		if (kind != 15 && kind != 13 && kind != 4) {
			if (slideOffset > 0) {
				drawBox(g, xOffset + slideOffset, yOffset, bgWidth, this.height, flags,
						fillColor, gradientColor, fadeLevel, 5);
			} else {
				drawBox(g, xOffset, yOffset, bgWidth, this.height, flags,
						fillColor, gradientColor, fadeLevel, 5);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		// The inner area loses 5 pixels at the top and bottom and 8 at each side for every edge
		// bit that is clear in flags.
		if ((flags & 1) == 0) {
			bgHeight -= 5;
			yOffset += 5;
		}
		if ((flags & 2) == 0) {
			bgHeight -= 5;
		}
		if ((flags & 4) == 0) {
			xOffset += 8;
			bgWidth -= 8;
		}
		if ((flags & 8) == 0) {
			bgWidth -= 8;
		}
		g.translate(xOffset, yOffset);
		g.setFont(font);
		// The focused child of a container gets a filled frame behind its content.
		if (doHighlight) {
			g.setColor(5594742);
			fillFrame(g, 0, 0, bgWidth, bgHeight);
		}
		if (kind == 0) {
			background.draw(g, 0, 0);
			// The selector frame follows the choice and moves down 17 pixels per choice from y
			// 132, so choice 2 sits at 166.
			selector.draw(g, itemCount, 96, 132 + 17 * itemCount, 0);
		} else if (kind == 4) {
			g.setColor(16777215);
			// Slots are drawn from last to first. Angle 0 is at the top and angles grow clockwise,
			// because sin moves x right and cos is subtracted from y; at 90 degrees an item sits
			// currentRadius pixels right of the centre.
			int drawAngle = spinOffset + spin;
			for (int i = angles.length - 1; i >= 0; i--) {
				int angle;
				if ((angle = (angles[i] + drawAngle) % 360) < 0) {
					angle += 360;
				}
				int itemX = radius + (Screen.sin(angle) * currentRadius >> 10);
				int itemY = GameCanvas.textBaseline + radius + 2 - (Screen.cos(angle) * currentRadius >> 10);
				// Only an interactive wheel marks its selected slot, and sparkles show on it only
				// while the wheel is still.
				if (phase == 2 && i == selected) {
					itemSprite.draw(g, 1, itemX, itemY, 3);
					if (spin == 0) {
						for (int j = 0; j < sparkles.length; j++) {
							sparkles[j].drawOrdered(g, itemX - centerOffset, itemY - centerOffset, 20);
						}
					}
				} else {
					itemSprite.draw(g, 0, itemX, itemY, 3);
				}
				if (labels[i] != null && icons != null && icons[i] != null) {
					icons[i].drawAligned(g, itemX, itemY, 3);
				}
			}
			if (phase == 2) {
				for (int j = 0; j < sparkles.length; j++) {
					sparkles[j].drawOrdered(g, (bgWidth - itemSize) / 2, GameCanvas.textBaseline, 3);
				}
			}
		}
		switch (kind) {
			// Unit card: the unit's own drawing, its name and its cost with a gold icon on the
			// first line, then a divider and the stat grid.
			case 2: {
				g.setClip(0, 0, bgWidth, bgHeight);
				int digitWidth = GameCanvas.charSets[0].width;
				int top = unit;
				detail.render(g, -detail.x + unit + slideOffset, -detail.y + top);
				int midY = top + detail.height / 2;
				g.setFont(GameCanvas.font);
				g.setColor(lineColor);
				GameCanvas.drawTwoToneText(g, detail.name, unit + detail.width + unit + slideOffset,
						midY - GameCanvas.baseline / 2, 20);
				String text;
				if (kind == 2) {
					text = "" + detail.cost;
					game.goldIcon.draw(g, 1, bgWidth - unit
							- GameCanvas.textWidth((byte) 1, text) + slideOffset, midY, 10);
				} else {
					text = "" + detail.strength;
				}
				GameCanvas.drawAligned(g, text, bgWidth - unit, midY, 1, 10);
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				int dividerY = top + (detail.height + unit);
				g.setColor(lineColor);
				g.drawLine(unit, dividerY, bgWidth - unit - unit, dividerY);
				int rowY = dividerY + (1 + unit);
				if (kind == 5) {
					int expHeight = GameCanvas.baseline;
					int expMidY = rowY + expHeight / 2;
					int labelX = unit;
					GameCanvas.drawTwoToneText(g, Screen.getText(32), labelX + slideOffset, rowY, 20);
					int barX = labelX + (GameCanvas.font.stringWidth(Screen.getText(32)) + unit);
					int barWidth = bgWidth - barX - unit - game.barSprite.width - digitWidth - unit;
					g.setColor(lineColor);
					fillFrame(g, barX, rowY, barWidth, expHeight);
					g.setColor(5779975);
					int filled;
					if ((filled = barWidth * detail.experience / detail.upgradeCost()) <= 0) {
						filled = 1;
					}
					g.fillRect(barX + 1, rowY + 1, filled, expHeight - 2);
					int levelX = bgWidth - unit - digitWidth;
					game.barSprite.draw(g, 2, levelX, expMidY, 10);
					GameCanvas.drawAligned(g, "" + detail.tier, levelX, expMidY, 0, 6);
					int expDividerY = rowY + (expHeight + unit);
					g.setColor(lineColor);
					g.drawLine(unit, expDividerY, bgWidth - unit - unit + slideOffset, expDividerY);
					rowY = expDividerY + (1 + unit);
				}
				// The two stat columns share the width left after three units of spacing: 224
				// pixels with unit 2 give (224 - 6) / 2 = 109.
				int columnWidth = (bgWidth - unit * 3) / 2;
				int barHeight = game.barSprite.height;
				int cellHeight;
				int halfCell = (cellHeight = game.cellSprite.height) / 2;
				// stat grid: attack, armor, then movement type
				for (int row = 0; row < 2; row++) {
					int barY = rowY + halfCell - barHeight / 2;
					int cellX = unit;
					for (int col = 0; col < 2; col++) {
						if (row == 0 || col == 0) {
							int barX = cellX + halfCell;
							fillFrame(g, barX, barY, columnWidth - halfCell, barHeight);
							game.cellSprite.render(g, cellX, rowY);
							int index;
							// row * 2 + col numbers the cells 0, 1 and 2. Cell 3 is never drawn,
							// because the second row keeps only column 0.
							if ((index = row * 2 + col) == 0 || index == 1) {
								game.barSprite.draw(g, index, barX, rowY + halfCell, 3);
							}
							int bonus = 0;
							if (index == 0) {
								if (kind == 5) {
									bonus = detail.attackValue(null);
								}
								text = (detail.attack + bonus) + "-" + (detail.attackMax + bonus);
							} else if (index == 1) {
								if (kind == 5) {
									bonus = detail.getTerrainDefense();
								}
								text = "" + (detail.armor + bonus);
							} else if (index == 2) {
								game.statIcons[5].drawAligned(g, barX, rowY + halfCell, 3);
								text = "" + Unit.moveRanges[detail.type];
							}
							GameCanvas.drawAligned(g, text, cellX + cellHeight + 1, rowY + halfCell, 0, 6);
							// An arrow shows whether a bonus raised or lowered the value.
							if (bonus > 0) {
								game.changeArrows.draw(g, 0, barX + columnWidth - halfCell - 1, rowY + halfCell, 10);
							} else if (bonus < 0) {
								game.changeArrows.draw(g, 1, barX + columnWidth - halfCell - 1, rowY + halfCell, 10);
							}
							cellX += columnWidth + unit;
						}
					}
					rowY += cellHeight;
				}
				int bottomY = rowY + unit;
				g.setColor(lineColor);
				g.drawLine(unit, bottomY, bgWidth - unit - unit + slideOffset, bottomY);
				break;
			}
			// Horizontal strip of units. Each slot gets a background, with frame 1 for the
			// selection, and its unit centred in it; renderFrame gets true when the unit's cost
			// exceeds the team's gold.
			case 3: {
				g.setClip(0, 0, bgWidth, bgHeight);
				int top = unit;
				g.setColor(11515819);
				g.drawLine(unit, top, bgWidth - unit * 2, top);
				int itemMidY = top + (1 + unit) + game.rowSprite.height / 2;
				int itemX = game.sideArrow.width + scrollStep + leftPad;
				int first = topIndex;
				int last = topIndex + visibleCount;
				if (scrollStep > 0) {
					first--;
					itemX -= lineHeight;
				} else if (scrollStep < 0) {
					last++;
				}
				for (int i = first; i < last; i++) {
					int actualIndex;
					// Indexes can run outside 0 to itemCount - 1 while scrolling. Java's % keeps
					// the sign, so -1 % 5 is -1, which the correction maps to 4.
					if ((actualIndex = i % itemCount) < 0) {
						actualIndex += itemCount;
					}
					int centerX = itemX + lineHeight / 2 + slideOffset;
					if (actualIndex == selected) {
						game.rowSprite.draw(g, 1, centerX, itemMidY, 3);
					} else {
						game.rowSprite.draw(g, 0, centerX, itemMidY, 3);
					}
					Unit u = entries[actualIndex];
					u.renderFrame(g, centerX - u.x - u.width / 2,
							itemMidY - u.y - u.height / 2, u.cost > game.gold[game.team]);
					itemX += lineHeight;
				}
				game.sideArrow.draw(g, 0, 0, itemMidY, 6);
				game.sideArrow.draw(g, 1, bgWidth, itemMidY, 10);
				break;
			}
			// Label strip above the wheel, drawn only once the wheel is interactive.
			case 4:
				if (phase != 2) {
					break;
				}
				g.setColor(1645370);
				if (wheelType == 2) {
					int calculatedWidth = this.width;
					if (labels[selected] != null) {
						int labelWidth = GameCanvas.font.stringWidth(labels[selected]) + 2;
						if (calculatedWidth < labelWidth) {
							calculatedWidth = labelWidth;
						}
					}
					fillFrame(g, (this.width - calculatedWidth) / 2, 1, calculatedWidth, GameCanvas.textBaseline);
				} else {
					// Other wheels get a strip across the whole screen; subtracting posX moves it
					// to screen x 2.
					fillFrame(g, 2 - posX, 1, screenWidth - 4, GameCanvas.textBaseline);
				}
				if (labels[selected] != null) {
					g.setColor(16777215);
					GameCanvas.drawTwoToneText(g, labels[selected], radius, (rowSpan >> 1) + 1, 17);
				}
				break;
			// Unit summary: the unit's drawing, its name and its strength, then an experience line
			// with experience against upgradeCost and the tier.
			case 5: {
				g.setClip(0, 0, bgWidth, bgHeight);
				int digitWidth = GameCanvas.charSets[0].width;
				int top = unit;
				detail.render(g, -detail.x + unit + slideOffset, -detail.y + top);
				int midY = top + detail.height / 2;
				g.setFont(GameCanvas.font);
				g.setColor(lineColor);
				GameCanvas.drawTwoToneText(g, detail.name, unit + detail.width + unit + slideOffset,
						midY - GameCanvas.baseline / 2, 20);
				GameCanvas.drawAligned(g, "" + detail.strength, bgWidth - unit, midY, 1, 10);
				rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
				int dividerY = top + (detail.height + unit);
				g.setColor(lineColor);
				g.drawLine(unit, dividerY, bgWidth - unit - unit, dividerY);
				int rowY = dividerY + (1 + unit);
				if (kind == 5) {
					int expHeight = GameCanvas.baseline;
					int expMidY = rowY + expHeight / 2;
					int labelX = unit;
					GameCanvas.drawTwoToneText(g, Screen.getText(32), labelX + slideOffset, rowY, 20);
					int valueX = labelX + (GameCanvas.font.stringWidth(Screen.getText(32)) + unit);
					GameCanvas.drawAligned(g, detail.experience + "/" + detail.upgradeCost(), valueX,
							expMidY, 0, 6);
					int levelX = bgWidth - unit - digitWidth;
					game.barSprite.draw(g, 2, levelX, expMidY, 10);
					GameCanvas.drawAligned(g, "" + detail.tier, levelX, expMidY, 0, 6);
					int expDividerY = rowY + (expHeight + unit);
					g.setColor(lineColor);
					g.drawLine(unit, expDividerY, bgWidth - unit - unit + slideOffset, expDividerY);
				}
				break;
			}
			// Text dialogs and lists. The face is drawn first, then the title lines with a
			// divider, then the visible rows clipped to the list area.
			case 7:
			case 10:
			case 11: {
				g.setFont(GameCanvas.font);
				int labelWidth = bgWidth - iconWidth;
				if (iconIndex != -1) {
					game.faceSprite.drawFlagged(g, iconIndex,
							iconAlign != -1 ? labelWidth : 0, bgHeight,
							iconAlign, 36);
				}
				if (!noClip) {
					g.setClip(0, 0, labelWidth, this.height - 10);
				}
				int headerBottom = 0;
				int endY = 0;
				if (wrappedText != null) {
					g.setColor(GameCore.blendColor(16777215, fillColor, fadeLevel, 5));
					for (int p = 0; p < wrappedText.length; p++) {
						GameCanvas.drawTwoToneText(g, wrappedText[p], iconWidth
								+ labelWidth / 2, endY + textBaseline, 17);
						endY += lineHeight;
					}
					g.setColor(10463131);
					g.drawLine(0 + slideOffset, endY, labelWidth - 1, endY);
					headerBottom = endY;
				}
				// startY is the top of the row area; the fading of rows at the top and bottom
				// edges is measured against it and against leftPad.
				int startY = endY + leftPad;
				g.setColor(lineColor);
				int first = topIndex;
				int last = topIndex + visibleCount;
				if (scrollStep > 0) {
					first--;
					endY -= lineHeight;
				} else if (scrollStep < 0) {
					last++;
				}
				int rowY = endY + (scrollStep + leftPad);
				if (iconIndex != -1) {
					g.setClip(iconAlign != -1 ? 0 : iconWidth, headerBottom, labelWidth,
							bgHeight - headerBottom);
				}
				int listWidth = labelWidth;
				if (overflow) {
					listWidth -= game.scrollArrow.width;
				}
				int centerX = iconAlign != -1 ? listWidth >> 1 : iconWidth + (listWidth >> 1);
				for (int i = first; i < last; i++) {
					// rows partly outside the list fade out
					int hidden = 0;
					// A row 3 pixels above startY with 16 pixel lines gets hidden 3, and its color
					// is blended with weight 13 of 16.
					if (rowY < startY) {
						hidden = startY - rowY;
					} else if (rowY + lineHeight > bgHeight - leftPad) {
						hidden = rowY + lineHeight - bgHeight + leftPad;
					}
					int textColor;
					if (kind == 11 && i == selected) {
						g.setColor(5594742);
						fillFrame(g, 0, rowY, listWidth, lineHeight);
						textColor = GameCore.blendColor(fillColor, 16777215, lineHeight - hidden, lineHeight);
					} else {
						textColor = GameCore.blendColor(fillColor, lineColor, lineHeight - hidden, lineHeight);
					}
					g.setColor(GameCore.blendColor(textColor, fillColor, fadeLevel, 5));
					if (textOffset >= 0) {
						GameCanvas.drawTwoToneText(g, labels[i], textOffset, rowY + textBaseline, 20);
					} else {
						GameCanvas.drawTwoToneText(g, labels[i], centerX + slideOffset, rowY + textBaseline, 17);
					}
					rowY += lineHeight;
				}
				// Scroll bar. The thumb covers visibleCount / itemCount of the track and starts at
				// topIndex / itemCount of it, so a 50 pixel track with 5 of 10 rows visible gives
				// a 24 pixel thumb, which moves down 24 pixels when topIndex is 5. Tracks of 2
				// pixels or less fall back to bare arrows, shown only on a side where more rows
				// exist.
				if (overflow) {
					int arrowHeight = game.scrollArrow.height;
					int arrowWidth = game.scrollArrow.width;
					int trackWidth = game.scrollArrow.width / 2;
					int trackHeight = bgHeight - arrowHeight * 2 - 2;
					int trackX = labelWidth - (arrowWidth + trackWidth) / 2;
					if (trackHeight > 2) {
						g.setColor(lineColor);
						fillFrame(g, trackX, arrowHeight + 1, trackWidth, trackHeight);
						int thumbHeight;
						if ((thumbHeight = (trackHeight - 2) * visibleCount / itemCount) < 1) {
							thumbHeight = 1;
						}
						g.setColor(5779975);
						fillFrame(g, trackX + 1, arrowHeight + (trackHeight - 2) * topIndex / itemCount + 2,
								trackWidth - 2, thumbHeight);
						game.scrollArrow.draw(g, 0, labelWidth - arrowWidth, 0, 20);
						game.scrollArrow.draw(g, 1, labelWidth - arrowWidth, bgHeight, 36);
					} else {
						if (topIndex > 0) {
							game.scrollArrow.draw(g, 0, labelWidth - arrowWidth, 0, 20);
						}
						if (topIndex + visibleCount < itemCount) {
							game.scrollArrow.draw(g, 1, labelWidth - arrowWidth, bgHeight, 36);
						}
					}
				}
				// Only kind 7 continues past here. It undoes the translation itself, so the end of
				// the method skips that step for it, then draws its pointer arrows in screen
				// coordinates.
				if (kind != 7) {
					break;
				}
				g.translate(-xOffset, -yOffset);
				g.setClip(0, 0, screenWidth, screenHeight);
				int baseY;
				if (layoutMode == 1) {
					baseY = screenHeight >> 1;
				} else {
					baseY = screenHeight;
				}
				if (iconAlign == 1) {
					game.arrowSprites.drawFlagged(g, 0, labelWidth + iconWidth, baseY, iconAlign, 40);
					game.arrowSprites.drawFlagged(g, 1, 0, baseY - this.height, iconAlign, 20);
					game.scrollArrow.draw(g, 1, 0, baseY, 36);
					break;
				}
				game.arrowSprites.drawFlagged(g, 1, screenWidth, baseY - this.height, iconAlign, 24);
				game.arrowSprites.drawFlagged(g, 0, 0, baseY, iconAlign, 36);
				game.scrollArrow.draw(g, 1, labelWidth + iconWidth, baseY, 40);
				break;
			}
			// Map view: tiles for the visible window, inset 4 pixels, then unit markers and edge
			// arrows. The markers and arrows are drawn only on frames where arrowBlink is 0, so
			// they blink.
			case 8: {
				GameCore.fillBackdrop(g, 0, 0, this.width, this.height);
				int cellWidth = game.tileImages[0].width;
				int cellHeight = game.tileImages[0].height;
				int rowEnd = viewRows + this.scrollRow;
				int colEnd = viewCols + this.scrollCol;
				int tileY = 4;
				for (int mapY = this.scrollRow; mapY < rowEnd; mapY++) {
					int tileX = 4;
					for (int mapX = this.scrollCol; mapX < colEnd; mapX++) {
						// The map cell picks a terrain entry of the current layer, and that entry
						// picks the tile image.
						byte tile = game.terrainMap[game.mapLayer][map[mapX][mapY]];
						game.tileImages[tile].draw(g, tileX, tileY);
						tileX += cellWidth;
					}
					tileY += cellHeight;
				}
				if (mapSprites != null && arrowBlink == 0) {
					int horizontalOffset = -this.scrollCol * cellWidth + 4;
					int verticalOffset = -this.scrollRow * cellHeight + 4;
					int size = game.units.size();
					for (int i = 0; i < size; i++) {
						Unit u;
						if ((u = (Unit) game.units.elementAt(i)).tileX >= this.scrollCol && u.tileX < colEnd
								&& u.tileY >= this.scrollRow && u.tileY < rowEnd) {
							// The marker frame is the owner's entry in ownerFrames minus one,
							// placed at the unit's tile shifted by the scroll.
							game.unitSprites.draw(g, game.ownerFrames[u.owner] - 1,
									u.tileX * cellWidth + horizontalOffset,
									u.tileY * cellHeight + verticalOffset, 0);
						}
					}
				}
				if (arrowBlink != 0) {
					break;
				}
				if (this.scrollRow > 0) {
					game.scrollArrow.draw(g, 0, bgWidth / 2, 0, 17);
				}
				if (this.scrollRow + viewRows < gridRows) {
					game.scrollArrow.draw(g, 1, bgWidth / 2, bgHeight, 33);
				}
				if (this.scrollCol > 0) {
					game.sideArrow.draw(g, 0, 0, bgHeight / 2, 6);
				}
				if (this.scrollCol + viewCols < gridCols) {
					game.sideArrow.draw(g, 1, bgWidth, bgHeight / 2, 10);
				}
				break;
			}
			// Progress map: a black fill, the backdrop, and every point reached so far. The newest
			// point is drawn again on frame 0 of its cycle.
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, bgWidth, bgHeight);
				if (column < 3) {
					backdrop.draw(g, 0, 0);
					if (game.stage > 0) {
						for (int p = 0; p < pointIndex + 1; p++) {
							pointSprite.draw(g, pointCoords[p][1], pointCoords[p][0]);
						}
					}
				}
				if (column < 3 && frame == 0 && game.stage != 0) {
					pointSprite.draw(g, pointCoords[pointIndex][1], pointCoords[pointIndex][0]);
				}
				// After finishing, each paint on frame 0 advances column and draws that flash
				// frame centred on the newest point. After three flashes, the closing transition
				// runs with flashTimer out of 40.
				if (finished) {
					if (column < 3) {
						if (frame == 0) {
							column++;
							flash.draw(g, column,
									pointCoords[pointIndex][1] + (pointSprite.width - flash.width >> 1),
									pointCoords[pointIndex][0] + (pointSprite.height - flash.height >> 1),
									20);
						}
						break;
					}
					GameCore.drawTransition(g, flashTimer, 40, 0, backdrop, 0, 0, 2);
				}
				break;
			// Priced item list: the gold of team 0 at the top right with a divider, then the rows
			// clipped below it, each with an icon, a name, a price and, when selected, the
			// selection marker.
			case 12: {
				int top = unit;
				g.setColor(highlightColor);
				g.drawLine(top, top, bgWidth - top * 2, top);
				int goldY = top + unit;
				String goldText = "" + game.gold[0];
				game.goldIcon.draw(g, 1, bgWidth - unit - GameCanvas.textWidth((byte) 1, goldText) + slideOffset,
						goldY, 24);
				GameCanvas.drawAligned(g, goldText, bgWidth - unit, goldY, 1, 24);
				int dividerY = goldY + (unit + GameCanvas.lineHeightOf((byte) 1));
				g.drawLine(unit, dividerY, bgWidth - padding, dividerY);
				int listTop = dividerY + unit;
				int rowOffset = game.sideArrow.height + scrollStep;
				int first = topIndex;
				int last = topIndex + visibleCount;
				if (scrollStep > 0) {
					first--;
					rowOffset -= lineHeight;
				} else if (scrollStep < 0) {
					last++;
				}
				g.setClip(0, listTop + unit, bgWidth, bgHeight - listTop - padding);
				for (int i = first; i < last; i++) {
					int actualIndex;
					if ((actualIndex = i % itemCount) < 0) {
						actualIndex += itemCount;
					}
					int rowMidY = rowOffset + lineHeight / 2 + listTop;
					int iconY = rowMidY - game.itemIcons.height / 2;
					int iconX = listTop + selectionSprite.width + game.itemIcons.width / 2;
					game.itemIcons.draw(g, actualIndex, iconX, iconY, 17);
					if (actualIndex == selected) {
						selectionSprite.draw(g, -3, iconY + 7);
					}
					g.setFont(GameCanvas.font);
					int textX = iconX + game.itemIcons.width / 2 + padding;
					int textY = rowMidY - GameCanvas.font.getHeight() / 2;
					GameCanvas.drawTwoToneText(g, GameCore.itemNames[actualIndex], textX, textY, 20);
					String price = "" + GameCore.itemPrices[actualIndex];
					game.goldIcon.draw(g, 1, bgWidth - unit - GameCanvas.textWidth((byte) 1, price) + slideOffset,
							rowMidY, 10);
					GameCanvas.drawAligned(g, price, bgWidth - unit, rowMidY, 1, 10);
					rowOffset += lineHeight;
				}
				g.setClip(0, 0, bgWidth, bgHeight);
				g.drawLine(unit, bgHeight - unit, bgWidth - unit * 2, bgHeight - unit);
				break;
			}
			// Icon bar: the selected label in a strip across the middle, then cells from right to
			// left, one lineHeight apart, with frame 1 marking the selection.
			case 13: {
				int barHeight = GameCanvas.textBaseline;
				int barY = (this.height - barHeight) / 2;
				g.setColor(GameCore.blendColor(1645370, 16777215, fadeLevel, 5));
				fillFrame(g, 0, barY, this.width, barHeight);
				g.setFont(GameCanvas.font);
				g.setColor(16777215);
				GameCanvas.drawTwoToneText(g, labels[selected], 16, barY + textBaseline, 20);
				int iconX = this.width - lineHeight;
				for (int i = itemCount - 1; i >= 0; i--) {
					if (i == selected) {
						game.cellSprite.draw(g, 1, iconX, 0, 20);
					} else {
						game.cellSprite.draw(g, 0, iconX, 0, 20);
					}
					icons[i].drawAligned(g, iconX + game.cellSprite.width / 2, this.height / 2, 3);
					iconX -= lineHeight;
				}
				break;
			}
			// The selected label centred between the two side arrows, which move inward by pulse.
			case 14: {
				g.setFont(GameCanvas.font);
				g.setColor(GameCore.blendColor(16777215, 1645370, fadeLevel, 5));
				int midY = bgHeight / 2;
				GameCanvas.drawTwoToneText(g, labels[selected], bgWidth / 2, (bgHeight - GameCanvas.baseline) / 2, 17);
				game.sideArrow.draw(g, 0, 0 + pulse, midY, 6);
				game.sideArrow.draw(g, 1, bgWidth - pulse, midY, 10);
				break;
			}
			// Only the current page is drawn. Its top and bottom come from summing the page
			// heights, and later pages are shifted up so their top lies under the header bar. With
			// pages of 190 and 180 and a 20 pixel header, page 1 spans 190 to 370 and shift is
			// -170.
			case 15: {
				int pageTop = 0;
				int shift = 0;
				int pageBottom = pageHeights[0];
				for (int i = 1; i <= column; i++) {
					pageTop = pageBottom;
					pageBottom += pageHeights[i];
				}
				if (column > 0) {
					shift = -pageTop + game.headerSprite.height;
				}
				for (int i = 0; i < children.size(); i++) {
					MenuScreen c;
					// A child is drawn on the page that holds its top edge.
					if ((c = (MenuScreen) children.elementAt(i)).posY >= pageTop && c.posY < pageBottom) {
						c.paintContent(g, 0, shift, i == focusIndex);
					}
				}
				g.setClip(0, 0, game.viewWidth, game.viewHeight);
				// Pages after the first get a header bar with an up arrow.
				if (column > 0) {
					g.setColor(2370117);
					g.fillRect(0, 0, screenWidth, game.headerSprite.height);
					game.scrollArrow.draw(g, 0, game.screenWidth / 2, -arrowBlink, 17);
				}
				// When more pages follow, the area below the page end is covered and a down arrow
				// is drawn; both arrows bob by arrowBlink.
				if (column >= columnCount) {
					break;
				}
				g.setColor(2370117);
				int coverY = pageHeights[column];
				if (column > 0) {
					coverY += game.headerSprite.height;
				}
				g.fillRect(0, coverY, screenWidth + slideOffset, game.viewHeight - coverY);
				game.scrollArrow.draw(g, 1, game.viewWidth / 2, game.viewHeight + arrowBlink, 33);
				break;
			}
			// Item strip laid out like kind 3, with each icon frame taken from itemGrid.
			case 17: {
				g.setClip(0, 0, bgWidth, bgHeight);
				int top = unit;
				g.setColor(11515819);
				g.drawLine(unit, top, bgWidth - unit * 2, top);
				int itemMidY = top + (1 + unit) + game.rowSprite.height / 2;
				int itemX = game.sideArrow.width + scrollStep + leftPad;
				int first = topIndex;
				int last = topIndex + visibleCount;
				if (scrollStep > 0) {
					first--;
					itemX -= lineHeight;
				} else if (scrollStep < 0) {
					last++;
				}
				if (itemCount != 0) {
					for (int i = first; i < last; i++) {
						int actualIndex;
						if ((actualIndex = i % itemCount) < 0) {
							actualIndex += itemCount;
						}
						int centerX = itemX + lineHeight / 2;
						if (actualIndex == selected) {
							game.rowSprite.draw(g, 1, centerX, itemMidY, 3);
						} else {
							game.rowSprite.draw(g, 0, centerX, itemMidY, 3);
						}
						int iconX = centerX - game.itemIcons.width / 2;
						int iconY = itemMidY - game.itemIcons.height / 2;
						game.itemIcons.draw(g, itemGrid[actualIndex][0], iconX, iconY, 20);
						itemX += lineHeight;
					}
				}
				game.sideArrow.draw(g, 0, 0, itemMidY, 6);
				game.sideArrow.draw(g, 1, bgWidth, itemMidY, 10);
				break;
			}
			// Item details: an icon, a name, a count when it is positive, and a price. Without an
			// item, a fixed text and a divider are drawn instead.
			case 20: {
				g.setClip(0, 0, bgWidth, bgHeight);
				g.setColor(lineColor);
				if (itemIndex > -1) {
					game.itemIcons.draw(g, itemIndex, -game.itemIcons.x + unit + slideOffset,
							-game.itemIcons.y + unit, 20);
					int midY = unit + game.itemIcons.height / 2;
					g.setFont(GameCanvas.font);
					GameCanvas.drawTwoToneText(g, GameCore.itemNames[itemIndex],
							unit + game.itemIcons.width + unit + slideOffset,
							midY - GameCanvas.baseline / 2, 20);
					if (count > 0) {
						GameCanvas.drawTwoToneText(g, "\u4e2a\u6570" + count, (bgWidth >> 1) + slideOffset,
								midY - GameCanvas.baseline / 2, 20);
					}
					String price = "" + GameCore.itemPrices[itemIndex];
					game.goldIcon.draw(g, 1, bgWidth - unit - GameCanvas.textWidth((byte) 1, price) + slideOffset,
							midY, 10);
					GameCanvas.drawAligned(g, price, bgWidth - unit, midY, 1, 10);
					rowSpan = GameCanvas.textBaseline - GameCanvas.baseline;
					int dividerY = unit + (game.itemIcons.height + unit);
					g.setColor(highlightColor);
					g.drawLine(unit, dividerY, bgWidth - unit - unit, dividerY);
					break;
				}
				GameCanvas.drawTwoToneText(g, "\u65e0\u9053\u5177", unit + unit + slideOffset,
						unit + GameCanvas.baseline / 2, 20);
				int dividerY = unit + (1 + unit) + unit;
				g.setColor(highlightColor);
				g.drawLine(unit, dividerY, bgWidth - unit - unit + slideOffset, dividerY);
				break;
			}
			// The card's stat grid on its own, without bonuses.
			case 21: {
				int rowY = unit;
				int columnWidth = (bgWidth - unit * 3) / 2;
				int barHeight = game.barSprite.height;
				int cellHeight;
				int halfCell = (cellHeight = game.cellSprite.height) / 2;
				for (int row = 0; row < 2; row++) {
					int barY = rowY + halfCell - barHeight / 2;
					int cellX = unit;
					for (int col = 0; col < 2; col++) {
						if (row == 0 || col == 0) {
							int barX = cellX + halfCell;
							fillFrame(g, barX, barY, columnWidth - halfCell, barHeight);
							game.cellSprite.render(g, cellX, rowY);
							int index;
							if ((index = row * 2 + col) == 0 || index == 1) {
								game.barSprite.draw(g, index, barX, rowY + halfCell, 3);
							}
							int bonus = 0;
							String text = null;
							if (index == 0) {
								text = (detail.attack + bonus) + "-" + (detail.attackMax + bonus);
							} else if (index == 1) {
								text = "" + (detail.armor + bonus);
							} else if (index == 2) {
								game.statIcons[5].drawAligned(g, barX, rowY + halfCell, 3);
								text = "" + Unit.moveRanges[detail.type];
							}
							GameCanvas.drawAligned(g, text, cellX + cellHeight + 1, rowY + halfCell, 0, 6);
							if (bonus > 0) {
								game.changeArrows.draw(g, 0, barX + columnWidth - halfCell - 1, rowY + halfCell, 10);
							} else if (bonus < 0) {
								game.changeArrows.draw(g, 1, barX + columnWidth - halfCell - 1, rowY + halfCell, 10);
							}
							cellX += columnWidth + unit;
						}
					}
					rowY += cellHeight;
				}
				int dividerY = rowY + unit;
				g.setColor(lineColor);
				g.drawLine(unit, dividerY, bgWidth - unit - unit + slideOffset, dividerY);
				break;
			}
			// The unit's tag list: one centred text per row, with the selection marker at the left
			// of the selected row.
			case 44: {
				g.setColor(highlightColor);
				int rowOffset = scrollStep;
				int first = topIndex;
				int last = topIndex + visibleCount;
				if (scrollStep > 0) {
					first--;
					rowOffset -= lineHeight;
				} else if (scrollStep < 0) {
					last++;
				}
				g.setClip(0, 0, bgWidth, bgHeight);
				for (int i = first; i < last; i++) {
					int rowMidY = rowOffset + lineHeight / 2;
					int actualIndex;
					if ((actualIndex = i % itemCount) < 0) {
						actualIndex += itemCount;
					}
					g.setFont(GameCanvas.font);
					int textX = selectionSprite.width + unit + (bgWidth - selectionSprite.width >> 1);
					int textY = rowMidY - GameCanvas.font.getHeight() + unit;
					if (actualIndex == selected) {
						selectionSprite.draw(g, unit, textY);
					}
					GameCanvas.drawTwoToneText(g, GameCore.tagTexts[detail.tags[actualIndex]],
							textX, textY, 17);
					rowOffset += lineHeight;
				}
				break;
			}
			default:
				break;
		}
		if (kind != 7) {
			g.translate(-xOffset, -yOffset);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Key hints show only for the current screen while it is interactive.
		if (Screen.canvas.screen == this && phase == 2) {
			if (softKeyDown[0]) {
				game.drawKeyHint(g, GameCore.keyPrimary, 0, game.viewHeight);
			}
			if (softKeyDown[1]) {
				game.drawKeyHint(g, GameCore.keySecondary, 1, game.viewHeight);
			}
		}
	}

	/**
	 * Translucent bordered box in a single color, so there is no gradient and no fade.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w,
			int h, int borderFlags) {
		drawBorderedBox(g, x, y, w, h, borderFlags, 5779975,
				5779975, 0, 0);
	}

	// borderFlags: bit 1 hides top, 2 bottom, 4 left and 8 right edge
	public static void drawBorderedBox(Graphics g, int x, int y, int w,
			int h, int borderFlags, int topColor, int bottomColor,
			int fadeLevel, int fadeRange) {
		// Fills the area with the translucent color, paints a gradient band when the two colors
		// differ, then lays frame tiles along every edge whose bit is clear.
		Sprite img = game.frameTiles;
		// clipRect narrows the current clip and is not undone here; callers reset the clip
		// afterwards, as paintContent does.
		g.clipRect(x, y, w, h);
		drawDimmedIcon(g, null, x, y, w, h, topColor);
		if (bottomColor != topColor) {
			// The gradient band covers the top two fifths of the height, starting 5 pixels down.
			// Each line is blended between bottomColor and topColor by its position in the band,
			// then faded by fadeLevel out of fadeRange.
			int gradientGap = h * 2 / 5;
			int gradientY = y + 5;
			for (int i = 0; i < gradientGap; i++) {
				g.setColor(GameCore.blendColor(GameCore.blendColor(bottomColor, topColor, i,
						gradientGap), topColor, fadeLevel, fadeRange));
				g.fillRect(x, gradientY, w, 1);
				gradientY++;
			}
		}
		if (borderFlags != 15) {
			boolean left = (borderFlags & 4) == 0;
			boolean right = (borderFlags & 8) == 0;
			boolean top = (borderFlags & 1) == 0;
			boolean bottom = (borderFlags & 2) == 0;
			// Edge tiles between the corners: whole tiles across less the two corners, plus one
			// for a partial tile, plus one for each side without a corner. A 100 pixel width with
			// 8 pixel tiles gives 12 - 2 + 1 = 11, or 12 with the left edge hidden.
			int horizontalCenters = w / img.width - 2;
			if (w % img.width != 0) {
				horizontalCenters++;
			}
			if (!left) {
				horizontalCenters++;
			}
			if (!right) {
				horizontalCenters++;
			}
			int verticalCenters = h / img.height - 2;
			if (h % img.height != 0) {
				verticalCenters++;
			}
			if (!top) {
				verticalCenters++;
			}
			if (!bottom) {
				verticalCenters++;
			}
			int edgeX = x;
			if (left) {
				edgeX += img.width;
			}
			int bottomFrameY = y + h - img.height;
			// Frames 1 and 6 are the top and bottom edges, 3 and 4 the left and right edges, and
			// 0, 2, 5 and 7 the corners.
			for (int i = 0; i < horizontalCenters; i++) {
				if (top) {
					img.draw(g, 1, edgeX, y, 0);
				}
				if (bottom) {
					img.draw(g, 6, edgeX, bottomFrameY, 0);
				}
				edgeX += img.width;
			}
			int edgeY = y;
			if (top) {
				edgeY += img.height;
			}
			int rightFrameX = x + w - img.width;
			for (int i = 0; i < verticalCenters; i++) {
				if (left) {
					img.draw(g, 3, x, edgeY, 0);
				}
				if (right) {
					img.draw(g, 4, rightFrameX, edgeY, 0);
				}
				edgeY += img.height;
			}
			// Corners are drawn last, over the edge tiles.
			if (left && top) {
				img.draw(g, 0, x, y, 0);
			}
			if (right && top) {
				img.draw(g, 2, rightFrameX, y, 0);
			}
			if (left && bottom) {
				img.draw(g, 5, x, bottomFrameY, 0);
			}
			if (right && bottom) {
				img.draw(g, 7, rightFrameX, bottomFrameY, 0);
			}
		}
	}

	/**
	 * Draws the same frame as drawBorderedBox, but over an opaque fill of colorA. When colorB
	 * differs, the gradient spans the full height starting 5 pixels down, and the panel's
	 * showSideArrows may add two arrow sprites at the top.
	 */
	public void drawBox(Graphics g, int x, int y, int w, int h,
			int flagBits, int colorA, int colorB, int fadeAmount, int fadeMax) {
		Sprite img = game.frameTiles;
		g.clipRect(x, y, w, h);
		g.setColor(colorA);
		g.fillRect(x, y, w, h);
		if (colorB != colorA) {
			int gradientY = y + 5;
			for (int i = 0; i < h; i++) {
				g.setColor(GameCore.blendColor(GameCore.blendColor(colorB, colorA, i,
						h), colorA, fadeAmount, fadeMax));
				g.fillRect(x, gradientY, w, 1);
				gradientY++;
			}
		}
		if (flagBits != 15) {
			boolean left = (flagBits & 4) == 0;
			boolean right = (flagBits & 8) == 0;
			boolean top = (flagBits & 1) == 0;
			boolean bottom = (flagBits & 2) == 0;
			int horizontalCenters = w / img.width - 2;
			if (w % img.width != 0) {
				horizontalCenters++;
			}
			if (!left) {
				horizontalCenters++;
			}
			if (!right) {
				horizontalCenters++;
			}
			int verticalCenters = h / img.height - 2;
			if (h % img.height != 0) {
				verticalCenters++;
			}
			if (!top) {
				verticalCenters++;
			}
			if (!bottom) {
				verticalCenters++;
			}
			int edgeX = x;
			if (left) {
				edgeX += img.width;
			}
			int bottomFrameY = y + h - img.height;
			for (int i = 0; i < horizontalCenters; i++) {
				if (top) {
					img.draw(g, 1, edgeX, y, 0);
				}
				if (bottom) {
					img.draw(g, 6, edgeX, bottomFrameY, 0);
				}
				edgeX += img.width;
			}
			int edgeY = y;
			if (top) {
				edgeY += img.height;
			}
			int rightFrameX = x + w - img.width;
			for (int i = 0; i < verticalCenters; i++) {
				if (left) {
					img.draw(g, 3, x, edgeY, 0);
				}
				if (right) {
					img.draw(g, 4, rightFrameX, edgeY, 0);
				}
				edgeY += img.height;
			}
			if (left && top) {
				img.draw(g, 0, x, y, 0);
			}
			if (right && top) {
				img.draw(g, 2, rightFrameX, y, 0);
			}
			if (left && bottom) {
				img.draw(g, 5, x, bottomFrameY, 0);
			}
			if (right && bottom) {
				img.draw(g, 7, rightFrameX, bottomFrameY, 0);
			}
			if (showSideArrows) {
				game.arrowSprites.drawFlagged(g, 1, 0, y, iconAlign, 20);
				game.arrowSprites.drawFlagged(g, 1, screenWidth, y, (byte) -1, 24);
			}
		}
	}
}
