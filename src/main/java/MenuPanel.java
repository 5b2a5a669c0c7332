/*
 * Runs one kind of on-screen panel whose integer mode picks both its layout and its input
 * handling: card strips, text boxes, option spinners, an icon wheel, a tile-map view, a
 * stage-progress screen and a paged container of child panels. A panel is sized by its constructor
 * or by one of the set and show methods, placed with setPosition, then driven once per frame by
 * update and drawn by paint. update moves selections, scroll offsets and animation counters and
 * sets dirty whenever the picture changes; paint draws nothing unless dirty is set. Choices leave
 * through game.onSelect with a reason code, and the static game reference must be assigned before
 * most modes are built or drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel extends GameBase
{

    /**
     * flags[0] turns on the confirm keys and their on-screen hint; flags[1] turns on the back key
     * (Level.keyRight) and its hint. addItem clears both on children.
     */
    public boolean[] flags = new boolean[2];
    public int textColor;
    /**
     * Pixel multiplier: 1 when the screen is at most 143 pixels wide, otherwise 2, so margin is 3
     * or 5.
     */
    public static final int scale = GameCanvas.screenWidth <= 143 ? 1 : 2;
    public static final int margin = 2 * scale + 1;
    /**
     * Life cycle: 0 plays an opening animation, 2 takes input, 1 becomes 3 on the next tick, and 3
     * stops both tick and paint.
     */
    public byte state;
    /**
     * Ticks between toggles of pulseTimer on scrollable panels; 3 by default and 8 for grid views
     * and mode 8.
     */
    public short frameDelay;
    /**
     * Shared game state. Constructor branches and paint read sizes, sprites, units and funds from
     * it, so it has to be set before those modes are built.
     */
    public static Level game;
    public String labels[];
    public Frame sprites[];
    public int drawX;
    public int drawY;
    public int width;
    public int height;
    /**
     * Pitch of one list row or strip cell in pixels, after spreading the available space evenly
     * over visibleCount.
     */
    public int cellSize;
    public Font font;
    /**
     * Index of the current choice in labels, cards or slots; passed to game.onSelect with every
     * move and confirm.
     */
    public int selected;
    public int itemCount;
    /**
     * Flips between 0 and 2 every frameDelay ticks; paint uses it to blink grid units and to bob
     * scroll arrows by two pixels.
     */
    public int pulseTimer;
    public int pulse;
    public int curX;
    public int curY;
    /**
     * Picks the branch taken in tick and paintContent. setGrid, showText, layoutLines and
     * setLabels overwrite the constructor's choice.
     */
    public byte mode;
    /**
     * Edge mask: a clear bit 1, 2, 4 or 8 puts a frame edge on the top, bottom, left or right and
     * insets the content by 5, 5, 8 or 8 pixels; 15 means no edges and no inset.
     */
    public int variant;
    /**
     * paintContent draws nothing while this is false and clears it when it draws, so every visible
     * change must set it.
     */
    public boolean dirty;
    /**
     * Set by refresh so the next paint first redraws the game underneath; cleared by paintContent.
     */
    public boolean active;
    public Unit cards[];
    public int rowSpan;
    public int titleBaseline;
    public byte hintFrame;
    /**
     * Index of the first visible row or cell. In the wrapping strips the selection can be
     * numerically below it after a wrap.
     */
    public int scrollStart;
    public int visibleCount;
    public int labelInset;
    /**
     * Pixel offset of a slide in progress: positive after moving forward, negative after moving
     * back. tick decays it to 0 and paint shifts rows by it.
     */
    public int scrollVelocity;
    public String titleLines[];
    /**
     * -1 turns the timeout off; otherwise tick lowers it by 50 per tick and hands input back to
     * handler once it is no longer positive.
     */
    public int timeout;
    public boolean scrollable;
    public int animTicks;
    public Unit focusCard;
    public boolean clickSound;
    public GameBase handler;
    /**
     * Half the space left over after dividing into cells, used to centre them; in text lists it is
     * the vertical padding above the first line.
     */
    public int offsetX;
    public Sprite petals[];
    public Sprite decorAnim;
    public Frame panelFrame;
    /**
     * Blend step out of 5 passed to Level.blend. refresh sets it to 4 and tick counts it back to
     * 0, while a running-out mode 10 box counts it up.
     */
    public int fadeLevel;
    public boolean wrapText;
    public Vector children;
    /**
     * Child index holding focus in a container, or -1 before any child is chosen.
     */
    public int activeIndex;
    public boolean focusable;
    /**
     * In a container it stops focus moves and lets every child take input; in text boxes it
     * freezes scrolling and the timeout.
     */
    public boolean locked;
    public int scrollCol;
    public int scrollRow;
    public int gridX;
    public int gridY;
    /**
     * Indexed [column][row]; each value is looked up in game.terrainTable for the current layer to
     * get a tile sprite.
     */
    public byte gridCells[][];
    public Vector gridItems;
    public int gridCols;
    public int gridRows;
    public int gradientColor;
    public int fillColor;
    public MenuPanel parent;
    /**
     * Page shown by a container; in mode 9 it counts the flash frames drawn so far.
     */
    public int column;
    /**
     * One past the highest page index that addItem had to cut; pages below it still have content
     * under them and show a down arrow.
     */
    public int maxColumn;
    /**
     * Usable height of each of the five pages, in page-local pixels; addItem shortens a page when
     * an item would cross its end.
     */
    public int pageHeights[];
    public int columnLimit;
    public int align;
    /**
     * Wheel slot angles in degrees, reset to multiples of stepAngle when the opening animation
     * ends.
     */
    public short angles[];
    /**
     * Current distance of the wheel slots from the centre; grows to maxSpread while state is 0.
     */
    public int spread;
    public int maxSpread;
    public int radius;
    public int step;
    public int halfStep;
    public int stepAngle;
    /**
     * Resting rotation of the wheel, kept in 0..359 when moving forward.
     */
    public int wheelAngle;
    /**
     * Part of the rotation still to be eased out; paint draws at wheelAngle plus wheelSpin.
     */
    public int wheelSpin;
    public int spriteSize;
    public int spriteHalf;
    public byte wheelStyle;
    public Sprite anim;
    public boolean bordered;
    public int scrollX = 0;
    public byte iconIds[][];
    public byte iconIndex;
    public byte iconCount;
    public boolean noClip;
    /**
     * Alternates 1 and 0 every tick in modes 12, 14 and 44; mode 14 shifts its arrows by it.
     */
    private byte blinkPhase;
    public byte alignX;
    private Frame bgSprite;
    private Frame starSprite;
    private Sprite flashAnim;
    private int flashTimer;
    private int spinPhase;
    private boolean flashing;
    public byte alignY;
    public byte layoutMode;
    private int accentColor = 16444453;
    private Frame iconSprite;
    /**
     * Star positions for mode 9 stored as {y, x}: paint draws starSprite at positions[i][1],
     * positions[i][0].
     */
    private int positions[][] = {
        {
            128, 81
        }, {
            138, 97
        }, {
            152, 81
        }, {
            166, 90
        }, {
            173, 74
        }, {
            184, 59
        }, {
            173, 47
        }, {
            157, 48
        }, {
            146, 29
        }, {
            135, 21
        }, {
            116, 4
        }, {
            99, 8
        }, {
            78, 4
        }, {
            49, 9
        }, {
            54, 26
        }, {
            41, 36
        }, {
            25, 48
        }, {
            10, 59
        }, {
            20, 74
        }, {
            16, 94
        }, {
            32, 102
        }, {
            24, 119
        }, {
            42, 131
        }, {
            48, 150
        }, {
            66, 162
        }, {
            77, 139
        }, {
            91, 124
        }, {
            103, 137
        }, {
            104, 154
        }
    };
    /**
     * Index of the first star shown in mode 9, looked up by game.stageIndex.
     */
    private byte levelTable[] = {
        0, 2, 5, 9, 14, 18, 24
    };
    /**
     * For stage s above 0, stars are added until level passes levelThresholds[s - 1]; then the
     * flash starts.
     */
    private byte levelThresholds[] = {
        4, 8, 14, 17, 23, 27
    };
    /**
     * Index of the last star revealed in mode 9; also selects the star the flash is centred on.
     */
    private byte level;

    /**
     * Forces a full redraw on the next paint and propagates it: the game scene is refreshed, the
     * parent marked dirty, and a container's children reset too.
     */
    public final void refresh()
    {
        // Drops any pending wheel spin so the wheel is drawn at rest.
        wheelSpin = 0;
        // Restarts the fade-in, which tick then counts from 4 down to 0.
        fadeLevel = 4;
        dirty = true;
        active = true;
        if(game != null)
            game.refresh();
        if(parent != null)
            parent.dirty = true;
        // A container refreshes each child but clears their active flag, so only the container
        // redraws the game behind the page.
        if(mode == 15)
        {
            for(int i = 0; i < children.size(); i++)
            {
                MenuPanel child = (MenuPanel)children.elementAt(i);
                child.refresh();
                child.active = false;
            }

        }
    }

    public final void setFlag(byte index, boolean flag)
    {
        flags[index] = flag;
    }

    public final void setHandler(GameBase obj)
    {
        // Remembers the panel that takes input back on the back key or a timeout; the back key is
        // offered only when one is set.
        handler = obj;
        flags[1] = obj != null;
    }

    /**
     * Fills defaults, then sizes the panel for the given mode. Modes not listed keep the defaults
     * and are sized later by a set or show method; the others read game.
     */
    public MenuPanel(byte mode, int variant)
    {
        textColor = 13553358;
        state = 2;
        frameDelay = 3;
        font = GameCanvas.font;
        dirty = false;
        active = false;
        hintFrame = -1;
        timeout = -1;
        scrollable = true;
        clickSound = true;
        wrapText = false;
        activeIndex = -1;
        layoutMode = -1;
        gradientColor = 131;
        fillColor = 131;
        align = -1;
        this.mode = mode;
        this.variant = variant;
        spriteHalf = 0;
        switch(mode)
        {
        // Modes 0, 4 and 11 accept both the confirm and back keys.
        case 0: // '\0'
        case 4: // '\004'
        case 11: // '\013'
            flags[0] = true;
            flags[1] = true;
            break;

        case 2: // '\002'
        case 13: // '\r'
            scrollable = false;
            // Room for a header line, a rule and two rows of wide stat frames.
            height = 30 + 3 * scale + margin + game.cardFrameWide.height * 2;
            width = game.width;
            break;

        case 3: // '\003'
        {
            anim = game.cardFrame;
            scrollable = false;
            focusable = true;
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            width = game.width;
            height = game.cardFrame.height + margin;
            // Five extra pixels for a bottom edge when variant bit 2 is clear.
            if((variant & 2) == 0)
                height += 5;
            // The strip shows the units collected for the player's side; itemCount follows their
            // number.
            cards = Unit.collectUnits(game.playerSide);
            itemCount = cards.length;
            // Width between the two arrows, less 8 for each side edge present.
            int innerWidth = width - game.arrows.width * 2;
            if((variant & 4) == 0)
                innerWidth -= 8;
            if((variant & 8) == 0)
                innerWidth -= 8;
            // Cells are the card frame plus 3 pixels. Example: width 176, 10-pixel arrows and
            // variant 0 leave 140; a 30-pixel frame gives 4 visible cards, cellSize 35 and offsetX
            // 0.
            visibleCount = innerWidth / (game.cardFrame.width + 3);
            if(visibleCount > itemCount)
                visibleCount = itemCount;
            cellSize = innerWidth / visibleCount;
            offsetX = (innerWidth - cellSize * visibleCount) / 2;
            state = 2;
            break;
        }

        case 5: // '\005'
            scrollable = false;
            height = 30 + scale + margin;
            height += margin + GameCanvas.lineHeight;
            // Describes the unit under the cursor; selected holds its type.
            focusCard = game.findUnit(game.cursorX, game.cursorY, (byte)0);
            selected = focusCard.type;
            width = game.width;
            break;

        case 7: // '\007'
            gradientColor = 131;
            fillColor = 0;
            break;

        case 8: // '\b'
            frameDelay = 8;
            flags[0] = true;
            break;

        case 9: // '\t'
            // A failed load is ignored and leaves the sprite fields null.
            if(starSprite == null)
                try
                {
                    starSprite = new Frame("bigpoint", true);
                    flashAnim = new Sprite("flash", (byte)4, (byte)0, (byte)41, (byte)40, true);
                }
                catch(Exception exception) { }
            column = 0;
            bgSprite = game.stageFrame;
            spinPhase = 0;
            // Stars start at this stage's entry in levelTable.
            level = levelTable[game.stageIndex];
            height = game.viewHeight;
            width = game.viewWidth;
            flashing = false;
            // Ticks the closing flash lasts once the three flash frames have been drawn.
            flashTimer = 40;
            flags[0] = true;
            state = 2;
            break;

        case 12: // '\f'
        {
            iconSprite = game.cursorFrame;
            scrollable = false;
            focusable = true;
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            width = game.width;
            height = game.cardFrame.height * 3 + 2 * margin + 10;
            if((variant & 2) == 0)
                height += 5;
            itemCount = 2;
            // Vertical counterpart of the strip: rows are the card frame height plus 3, fitted
            // between the arrows, the margin and 10 pixels.
            int innerHeight = height - game.arrows.height * 2 - margin - 10;
            visibleCount = innerHeight / (game.cardFrame.height + 3);
            if(visibleCount > itemCount)
                visibleCount = itemCount;
            cellSize = innerHeight / visibleCount;
            offsetX = (innerHeight - cellSize * visibleCount) / 2;
            state = 2;
            break;
        }

        case 15: // '\017'
            // Page 0 ends above the tab bar; addItem derives all page heights from this value.
            columnLimit = game.screenHeight - game.tabBar.height;
            scrollable = true;
            break;

        case 17: // '\021'
        {
            anim = game.cardFrame;
            scrollable = false;
            focusable = true;
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            width = game.width;
            height = game.cardFrame.height + margin;
            height += 5;
            // The caller passes the item count through variant, so the edge bits are not read for
            // this mode.
            itemCount = variant;
            int innerWidth = width - game.arrows.width * 2;
            innerWidth -= 16;
            visibleCount = innerWidth / (game.cardFrame.width + 3);
            if(visibleCount > itemCount)
                visibleCount = itemCount;
            // Keeps at least one cell so the division for cellSize has a nonzero divisor when
            // there are no items.
            if(visibleCount == 0)
                visibleCount = 1;
            cellSize = innerWidth / visibleCount;
            offsetX = (innerWidth - cellSize * visibleCount) / 2;
            state = 2;
            break;
        }

        case 20: // '\024'
            scrollable = false;
            height = game.unitIcons.height;
            height += margin;
            selected = 0;
            width = game.width;
            break;

        case 21: // '\025'
            scrollable = false;
            height = margin + game.cardFrameWide.height * 2;
            focusCard = game.findUnit(game.cursorX, game.cursorY, (byte)0);
            selected = focusCard.type;
            width = game.width;
            break;

        case 44: // ','
        {
            iconSprite = game.cursorFrame;
            scrollable = false;
            focusable = true;
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            // Wide enough for the cursor icon and margins, tall enough for three text lines.
            width = iconSprite.width + GameCanvas.cursorMargin + margin;
            height = GameCanvas.font.getHeight() * 3 + margin;
            focusCard = game.findUnit(game.cursorX, game.cursorY, (byte)0);
            // One row per skill of the unit under the cursor.
            itemCount = focusCard.skillIds.length;
            int listHeight = height;
            visibleCount = listHeight / (GameCanvas.font.getHeight() + 3);
            if(visibleCount > itemCount)
                visibleCount = itemCount;
            cellSize = listHeight / visibleCount;
            offsetX = (listHeight - cellSize * visibleCount) / 2;
            state = 2;
            break;
        }

        default:
            break;
        }
        dirty = true;
    }

    /**
     * Adds a child panel to a container, placing it with a Graphics anchor and assigning it to a
     * page. Page heights are created on the first call.
     */
    public final void addItem(MenuPanel item, int x, int y, int anchor)
    {
        if(children == null)
            children = new Vector();
        if(pageHeights == null)
        {
            // Page 0 holds columnLimit pixels; later pages lose the tab bar height drawn on top of
            // them.
            pageHeights = new int[5];
            for(int i = 0; i < 5; i++)
            {
                pageHeights[i] = columnLimit;
                if(i > 0)
                    pageHeights[i] -= game.tabBar.height;
            }

        }
        item.setPosition(x, y, anchor);
        // Example: columnLimit 200 and a 20-pixel tab bar give 200, 180, 180, 180, 180. An item at
        // y 190 and 30 high starts on page 0 but ends at 220, so page 0 is cut to 190 and
        // maxColumn becomes 1.
        int itemY = item.drawY;
        // find the page the item starts on and cut that page short if the item does not fit
        for(int i = 0; i < 5; i++)
            if(itemY < pageHeights[i])
            {
                if(itemY + item.height > pageHeights[i])
                {
                    // Cutting the page at the item's top makes paint and focus tracking put the
                    // whole item on the next page.
                    pageHeights[i] = itemY;
                    if(i + 1 > maxColumn)
                        maxColumn = i + 1;
                }
                break;
            } else
            {
                // Moves the item's y into the next page's coordinates.
                itemY -= pageHeights[i];
            }

        // With both flags clear the child neither reacts to the confirm and back keys nor draws
        // their hints; the container handles them.
        item.setFlag((byte)0, false);
        item.setFlag((byte)1, false);
        children.addElement(item);
    }

    /**
     * Turns the panel into a scrollable tile-map view of cells, limited to maxWidth by maxHeight;
     * items being non-null only enables the unit overlay in paint.
     */
    public final void setGrid(int maxWidth, int maxHeight, byte cells[][], Vector items)
    {
        variant = 15;
        gridCells = cells;
        gridItems = items;
        frameDelay = 8;
        flags[0] = true;
        scrollable = true;
        gridCols = cells.length;
        // cells[0] sets the row count, so cells needs at least one column.
        gridRows = cells[0].length;
        width = 8 + gridCols * game.tileSprites[0].width;
        height = 8 + gridRows * game.tileSprites[0].height;
        // Size is the tiles plus a 4-pixel frame on each side. Example: 20 columns of 16 pixels
        // give 328; with maxWidth 200 only 12 columns are shown and the width becomes 200.
        if(width > maxWidth)
        {
            int tileWidth = game.tileSprites[0].width;
            gridX = (maxWidth - 8) / tileWidth;
            width = 8 + tileWidth * gridX;
        } else
        {
            gridX = gridCols;
        }
        if(height > maxHeight)
        {
            int tileHeight = game.tileSprites[0].height;
            gridY = (maxHeight - 8) / tileHeight;
            height = 8 + tileHeight * gridY;
        } else
        {
            gridY = gridRows;
        }
        // Set last, after sizing, so mode 8 handling applies from the next tick.
        mode = 8;
    }

    /**
     * Turns an anchor point into the top-left corner: HCENTER subtracts half the width, RIGHT the
     * full width, and VCENTER or BOTTOM do the same with the height. Example: x 120, HCENTER,
     * width 100 gives drawX 70. Width and height must be set first.
     */
    public final void setPosition(int x, int y, int anchor)
    {
        drawX = x;
        drawY = y;
        if((anchor & Graphics.HCENTER) != 0)
            drawX -= width >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0)
            drawX -= width;
        if((anchor & Graphics.VCENTER) != 0)
            drawY -= height >> 1;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            drawY -= height;
        // curX and curY are where the panel is drawn; the opening animation in tick slides curX
        // toward drawX.
        curX = drawX;
        curY = drawY;
    }

    /**
     * Shows a message in mode 7, with an optional hint icon frame drawn beside the text.
     */
    public final void showText(String text, int boxWidth, int boxHeight, byte icon)
    {
        hintFrame = icon;
        // With no icon the box keeps only its top edge (variant 14); with one, the text is pushed
        // right by the icon's width.
        if(icon == -1)
            variant = 14;
        else
            labelInset = game.hintIcon.width;
        labels = GameBase.wrap(text, boxWidth - labelInset - 16, GameCanvas.font);
        layoutLines(null, labels, boxWidth, boxHeight);
        wrapText = false;
        // layoutLines sets mode 10, so mode 7 has to be set after it.
        mode = 7;
    }

    /**
     * Fits lines into a box of the given size, working out how many show at once, whether a scroll
     * bar is needed and how to centre them. A negative height makes the box shrink to its lines.
     */
    private void layoutLines(String title, String lines[], int boxWidth, int boxHeight)
    {
        scrollable = false;
        width = boxWidth;
        height = boxHeight;
        itemCount = lines.length;
        selected = 0;
        scrollStart = 0;
        scrollVelocity = 0;
        wrapText = false;
        int textWidth = boxWidth - labelInset - 16;
        if(title != null)
            titleLines = GameBase.wrap(title, textWidth, GameCanvas.font);
        labels = lines;
        cellSize = GameCanvas.rowHeight;
        rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
        // Half the spare space in a row puts the text in its middle.
        titleBaseline = rowSpan / 2;
        int available;
        // A height of 0 or less is measured against the view height.
        if(boxHeight <= 0)
            available = viewHeight;
        else
            available = boxHeight;
        if((variant & 1) == 0)
            available -= 5;
        if((variant & 2) == 0)
            available -= 5;
        if(title != null)
            available -= titleLines.length * cellSize;
        // Example: boxHeight 100 with variant 0 leaves 90; with 20-pixel rows and no title, (90 -
        // 2) / 20 = 4 lines fit.
        visibleCount = (available - 2) / cellSize;
        if(visibleCount > labels.length)
            visibleCount = labels.length;
        else
        if(visibleCount < labels.length)
            wrapText = true;
        // a negative height means the box shrinks to fit its lines
        if(boxHeight < 0)
        {
            height = 0;
            if(titleLines != null)
                height = titleLines.length * cellSize;
            height += visibleCount * cellSize;
            if((variant & 1) == 0)
                height += 5;
            if((variant & 2) == 0)
                height += 5;
            height += 2;
            offsetX = 1;
        } else
        {
            // Centres the visible lines: (90 - 80) / 2 = 5 pixels in the example; paint adds this
            // to each line's y.
            offsetX = (available - visibleCount * cellSize) / 2;
        }
        mode = 10;
        state = 2;
    }

    /**
     * Wraps text to the box, and if it then needs a scroll bar, wraps it again narrower by the
     * bar's width so no line runs under the bar.
     */
    public final void showWrappedText(String title, String text, int boxWidth, int boxHeight)
    {
        int textWidth = boxWidth - labelInset;
        if((variant & 4) == 0)
            textWidth -= 8;
        if((variant & 8) == 0)
            textWidth -= 8;
        labels = GameBase.wrap(text, textWidth, GameCanvas.font);
        layoutLines(title, labels, boxWidth, boxHeight);
        if(wrapText)
        {
            // layoutLines resets wrapText, so the second pass decides again with the narrower
            // lines.
            labels = GameBase.wrap(text, textWidth - game.scrollBar.width, GameCanvas.font);
            layoutLines(title, labels, boxWidth, boxHeight);
        }
    }

    /**
     * Backdrop sprites drawn by mode 0 panels.
     */
    private void initDecor()
    {
        decorAnim = new Sprite(game.bgPanel);
        panelFrame = game.panelFrame;
        decorAnim.visible = true;
    }

    /**
     * Three sparkle sprites for the wheel's selected slot, scattered at random.
     */
    private void initSparkles()
    {
        petals = new Sprite[3];
        for(int i = 0; i < petals.length; i++)
            petals[i] = new Sprite(game.sparkleSprite);

        updateSparkles();
    }

    private void updateSparkles()
    {
        for(int i = 0; i < petals.length; i++)
        {
            petals[i].visible = true;
            // A random spot in a 24-pixel square and a random start frame keep the sparkles from
            // blinking together.
            petals[i].setPosition(GameCanvas.randomInt(24), GameCanvas.randomInt(24));
            petals[i].setFrame(GameCanvas.randomInt(petals[i].frameCount()));
        }

    }

    /**
     * Makes a one-line spinner that cycles through options, sized to the widest option and at
     * least minWidth wide; a negative boxHeight sizes the height too.
     */
    public final void setLabels(String options[], int minWidth, int boxHeight)
    {
        labels = options;
        itemCount = labels.length;
        focusable = true;
        scrollable = false;
        height = boxHeight;
        int maxWidth = 0;
        for(int i = 0; i < labels.length; i++)
        {
            int textWidth;
            if((textWidth = GameCanvas.font.stringWidth(labels[i])) > maxWidth)
                maxWidth = textWidth;
        }

        // Room for the widest label, 16 pixels of padding and an arrow on each side; e.g. a
        // 60-pixel label and 10-pixel arrows give 96.
        width = maxWidth + 16 + game.arrows.width * 2;
        if(width < minWidth)
            width = minWidth;
        if(height < 0)
        {
            // Auto height: the taller of one text row and the arrows, plus 5 for each top or
            // bottom edge.
            height = GameCanvas.rowHeight;
            if(game.arrows.height > height)
                height = game.arrows.height;
            if((variant & 1) == 0)
                height += 5;
            if((variant & 2) == 0)
                height += 5;
        }
        mode = 14;
        state = 2;
    }

    /**
     * Sets options and a fixed size with no edges and loads the decor sprites; the mode stays as
     * constructed.
     */
    public final void setListItems(String options[], int boxWidth, int boxHeight)
    {
        labels = options;
        variant = 15;
        initDecor();
        width = boxWidth;
        height = boxHeight;
    }

    /**
     * Lays out a circular menu of items around a centre, with a label bar above it, and starts its
     * opening animation. The wheel's mode comes from the constructor.
     */
    public final void setWheel(String items[], Frame icons[], int x, int y, int wheelHeight, int anchor, byte style)
    {
        wheelStyle = style;
        labels = items;
        sprites = icons;
        itemCount = labels.length;
        // Style 1 uses card frames, style 2 the wide frames.
        if(style == 1)
        {
            anim = game.cardFrame;
        }
        else if(style == 2)
        {
            anim = game.cardFrameWide;
            // The wide style pads to four slots; the extra slots hold null labels that navigation
            // skips and paint draws without an icon.
            if(itemCount < 4)
            {
                String padded[] = new String[4];
                System.arraycopy(labels, 0, padded, 0, itemCount);
                labels = padded;
                itemCount = 4;
            }
        }
        rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
        variant = 15;
        spriteSize = anim.width;
        spriteHalf = spriteSize >> 1;
        initSparkles();
        angles = new short[itemCount];
        // Example: four items give stepAngle 90 and halfStep 45, with slots at 0, 90, 180 and 270
        // degrees.
        stepAngle = 360 / itemCount;
        halfStep = stepAngle / 2;
        step = halfStep;
        for(int i = 0; i < itemCount; i++)
            angles[i] = (short)(stepAngle * i);
        if(itemCount == 1)
        {
            // A single item gets no spread and sits at the centre.
            maxSpread = 0;
        } else
        if(wheelHeight <= 0)
        {
            // The shift by 10 treats GameBase.cos as fixed point with 10 fraction bits; the radius
            // comes from the slot width over twice cos 45, and the height is derived from it.
            maxSpread = (anim.width << 10) / (2 * GameBase.cos(45));
            radius = maxSpread + anim.width / 2;
            wheelHeight = radius * 2 + GameCanvas.rowHeight + 2;
        } else
        {
            // With a given height, the radius fills it less the label row, capped by a limit from
            // the slot width and half the step angle; slots then spread to the radius less half a
            // slot.
            int limit = (anim.width << 10) / GameBase.cos(halfStep) + anim.height / 2;
            radius = (wheelHeight - GameCanvas.rowHeight) / 2 - 2;
            if(radius > limit)
                radius = limit;
            maxSpread = radius - anim.height / 2;
        }
        spread = 0;
        width = radius * 2;
        height = wheelHeight;
        // State 0 runs the spread and spin-in animation in tick before the wheel accepts keys.
        state = 0;
        setPosition(x, y, anchor);
    }

    /**
     * Steps from activeIndex in direction through the children, wrapping, until it reaches a
     * focusable one. From -1, a forward search that runs off the end returns -1; otherwise the
     * loop ends only on a focusable child, so at least one must exist.
     */
    private int nextIndex(int direction)
    {
        int start;
        int index = start = activeIndex;
        int size = children.size();
        do
        {
            // Going back past 0, or from -1, wraps to the last child.
            if((index += direction) < 0)
                index = size - 1;
            else
            if(index >= children.size())
            {
                if(start < 0)
                    return -1;
                index = 0;
            }
        } while(!((MenuPanel)children.elementAt(index)).focusable);
        return index;
    }

    /**
     * Per-frame entry point; a top-level panel passes true so it handles input.
     */
    public final void update()
        throws Exception
    {
        tick(true);
    }

    /**
     * Advances one frame: fade and blink counters, key handling for the current mode when
     * handleInput is true and state is 2, the back key, the pulse and scrollX slides, and the
     * opening animation for state 0. Returns right after reporting a confirm or back, skipping the
     * rest of that frame's bookkeeping.
     */
    private void tick(boolean handleInput)
        throws Exception
    {
        if(state == 3)
            return;
        // A mode 10 box whose timeout is down to 250 or less fades out; otherwise any fade left
        // from refresh counts down.
        if(mode == 10 && timeout > 0 && timeout <= 250)
        {
            fadeLevel++;
            dirty = true;
        } else
        if(fadeLevel > 0)
        {
            fadeLevel--;
            dirty = true;
        }
        if(mode == 14 || mode == 12 || mode == 44)
        {
            // blinkPhase runs 1, 0, 1, 0, so the arrows shift by one pixel every other tick.
            if(blinkPhase > 121)
                blinkPhase = 0;
            blinkPhase++;
            blinkPhase %= 2;
            dirty = true;
        }
        if(handleInput && state == 2)
        {
            boolean confirmed = false;
            // Level.keyLeft or code 16 confirm when flags[0] is set; both are consumed so the same
            // press is not taken again.
            if(flags[0] && (input.wasPressed(Level.keyLeft) || input.wasPressed(16)))
            {
                confirmed = true;
                input.consume(Level.keyLeft);
                input.consume(16);
            }
            // A sparkle that reaches its last frame jumps to a new random spot inside the slot
            // while the wheel is still, or hides while it spins.
            if(mode == 4)
            {
                for(int i = 0; i < petals.length; i++)
                {
                    if(petals[i].frame == petals[i].frameCount() - 1)
                        if(wheelSpin == 0)
                            petals[i].setPosition(GameCanvas.randomInt(anim.width - petals[i].width), GameCanvas.randomInt(anim.height - petals[i].height));
                        else
                            petals[i].visible = false;
                    petals[i].advance();
                }

                dirty = true;
            }
            switch(mode)
            {
            // Mode 0 uses itemCount as its selection over six entries: code 1 moves back and code
            // 2 forward, wrapping between 0 and 5.
            case 0: // '\0'
                dirty = true;
                if(input.wasPressed(1))
                {
                    itemCount--;
                    if(itemCount < 0)
                        itemCount = 5;
                } else
                if(input.wasPressed(2))
                {
                    itemCount++;
                    if(itemCount >= 6)
                        itemCount = 0;
                }
                if(confirmed)
                {
                    game.onSelect(this, itemCount, labels[itemCount], (byte)0);
                    return;
                }
                break;

            case 9: // '\t'
                dirty = true;
                // During the flash, spinPhase cycles 0..4 while paint draws the flash frames; once
                // paint has raised column past 2, flashTimer counts down and at -1 completion is
                // reported with an empty label.
                if(flashing)
                {
                    if(column > 2)
                    {
                        flashTimer--;
                        if(flashTimer < 0)
                        {
                            flashing = false;
                            flashTimer = 0;
                            game.onSelect(this, 0, "", (byte)0);
                            return;
                        }
                    } else
                    {
                        spinPhase = (spinPhase + 1) % 5;
                    }
                } else
                {
                    // Before the flash, spinPhase cycles over 12 ticks and each wrap to 0 reveals
                    // another star. Example: stage 1 starts at level 2 and must pass
                    // levelThresholds[0] = 4, so levels 3, 4 and 5 arrive after 12, 24 and 36
                    // ticks and the flash starts at level 5.
                    if(game.stageIndex != 0)
                        spinPhase = (spinPhase + 1) % 12;
                    if(!flashing && spinPhase == 0 && game.stageIndex != 0)
                        level++;
                    // Stage 0 adds no stars and waits for the confirm key instead.
                    if(game.stageIndex == 0)
                    {
                        if(confirmed)
                        {
                            flashing = true;
                            return;
                        }
                    } else
                    if(level > levelThresholds[game.stageIndex - 1])
                    {
                        flashing = true;
                        return;
                    }
                }
                break;

            case 17: // '\021'
            case 3: // '\003'
                if(itemCount == 0)
                    break;
                if(scrollVelocity != 0)
                {
                    // The slide offset halves each tick and snaps to 0 below 2, e.g. 35, 18, 9, 5,
                    // 3, 2, 1, 0.
                    if(Math.abs(scrollVelocity) < 2)
                        scrollVelocity = 0;
                    else
                        scrollVelocity -= scrollVelocity / 2;
                    dirty = true;
                }
                if(confirmed)
                {
                    game.onSelect(this, selected, labels[selected], (byte)0);
                    return;
                }
                // Code 4 moves back. A selection numerically below scrollStart has wrapped, so
                // itemCount is added to compare in unwrapped terms; stepping left of the window
                // makes the new selection the first visible cell and starts a slide from the left.
                if(input.wasPressed(4))
                {
                    if(selected < scrollStart)
                        selected += itemCount;
                    selected--;
                    if(selected < scrollStart)
                    {
                        if(selected < 0)
                            selected += itemCount;
                        scrollStart = selected;
                        scrollVelocity = -cellSize;
                    }
                    selected %= itemCount;
                    game.onSelect(this, selected, null, (byte)2);
                    dirty = true;
                    input.clear();
                    break;
                }
                // Code 8 moves forward. Example: 5 cards, 3 visible, scrollStart 3 (showing 3, 4,
                // 0) and selected 0: 0 becomes 5 then 6, which reaches 3 + 3, so scrollStart moves
                // to 4 and a slide starts; selected ends as 6 % 5 = 1.
                if(input.wasPressed(8))
                {
                    if(selected < scrollStart)
                        selected += itemCount;
                    selected++;
                    if(selected >= scrollStart + visibleCount)
                    {
                        scrollVelocity = cellSize;
                        scrollStart = (scrollStart + 1) % itemCount;
                    }
                    selected %= itemCount;
                    game.onSelect(this, selected, null, (byte)3);
                    dirty = true;
                    input.clear();
                }
                break;

            case 4: // '\004'
                dirty = true;
                // Moving back turns the wheel by one step: wheelAngle takes the new resting angle
                // at once and wheelSpin holds the opposite amount, so the drawn angle starts
                // unchanged and then eases into place.
                if(input.wasPressed(4))
                {
                    wheelSpin -= stepAngle;
                    wheelAngle += stepAngle;
                    selected--;
                    if(selected < 0)
                        selected = itemCount - 1;
                    // Null padding slots are stepped over in the same direction.
                    while(labels[selected] == null) 
                    {
                        wheelSpin -= stepAngle;
                        wheelAngle += stepAngle;
                        selected--;
                    }
                } else
                if(input.wasPressed(8))
                {
                    wheelSpin += stepAngle;
                    wheelAngle -= stepAngle;
                    // Moving forward keeps wheelAngle in 0..359.
                    if(wheelAngle < 0)
                        wheelAngle += 360;
                    selected++;
                    if(selected >= itemCount)
                        selected = 0;
                    while(labels[selected] == null) 
                    {
                        wheelSpin += stepAngle;
                        wheelAngle -= stepAngle;
                        if(wheelAngle < 0)
                            wheelAngle += 360;
                        selected++;
                        if(selected >= itemCount)
                            selected = 0;
                    }
                }
                // ease the spin back towards rest
                if(wheelSpin != 0)
                {
                    int delta;
                    // Each tick removes half of what is left, e.g. -90, -45, -23, -12, -6, -3, -2,
                    // -1, 0; the sparkles are reshuffled when it settles.
                    if((delta = -wheelSpin / 2) == 0)
                        wheelSpin = 0;
                    else
                        wheelSpin += delta;
                    if(wheelSpin == 0)
                        updateSparkles();
                }
                if(confirmed)
                {
                    game.onSelect(this, selected, labels[selected], (byte)0);
                    return;
                }
                break;

            case 7: // '\007'
            case 10: // '\n'
            case 11: // '\013'
                // A locked text box ignores keys and keeps its timeout.
                if(locked)
                    break;
                // The timeout counts down by 50 per tick; once it is 0 or less, input goes back to
                // handler on every tick.
                if(timeout != -1)
                    if(timeout > 0)
                        timeout -= 50;
                    else
                        input.setHandler(handler);
                if(scrollVelocity > 0)
                {
                    // Slides shrink by a third of a row plus one pixel per tick; a 20-pixel row
                    // goes 20, 13, 6, 0. No key is read until the slide ends.
                    scrollVelocity -= cellSize / 3 + 1;
                    if(scrollVelocity < 0)
                        scrollVelocity = 0;
                    dirty = true;
                } else
                if(scrollVelocity < 0)
                {
                    scrollVelocity += cellSize / 3 + 1;
                    if(scrollVelocity > 0)
                        scrollVelocity = 0;
                    dirty = true;
                }
                if(scrollVelocity != 0)
                    break;
                // Only modes 10 and 11 can be confirmed; mode 7 is dismissed by paging past its
                // end.
                if((mode == 11 || mode == 10) && confirmed)
                {
                    game.onSelect(this, selected, labels[selected], (byte)0);
                    return;
                }
                if(mode != 7 && input.wasPressed(1))
                {
                    // Mode 11 moves a highlighted selection with wrap-around; the other text modes
                    // only scroll the window up.
                    if(mode == 11)
                    {
                        selected--;
                        if(selected < 0)
                        {
                            selected = itemCount - 1;
                            // Wrapping to the last item shows the final page of the list.
                            scrollStart = itemCount - visibleCount;
                            if(mode == 3)
                                scrollStart = selected;
                        } else
                        if(selected < scrollStart)
                        {
                            scrollVelocity = -cellSize;
                            scrollStart--;
                        }
                        game.onSelect(this, selected, null, (byte)2);
                        dirty = true;
                    } else
                    if(scrollStart > 0)
                    {
                        scrollVelocity = -cellSize;
                        scrollStart--;
                        dirty = true;
                    }
                    input.clear();
                }
                // Forward is code 2, and in mode 7 also code 2048.
                if(!input.wasPressed(2) && (mode != 7 || !input.wasPressed(2048)))
                    break;
                if(mode == 11)
                {
                    selected++;
                    if(selected >= itemCount)
                    {
                        selected = 0;
                        scrollStart = 0;
                    } else
                    if(selected >= scrollStart + visibleCount)
                    {
                        scrollVelocity = cellSize;
                        scrollStart++;
                    }
                    game.onSelect(this, selected, null, (byte)3);
                    dirty = true;
                } else
                if(scrollStart + visibleCount < labels.length)
                {
                    scrollVelocity = cellSize;
                    scrollStart++;
                    dirty = true;
                } else
                if(mode == 7)
                {
                    game.onSelect(this, 0, null, (byte)0);
                    return;
                }
                input.clear();
                break;

            case 8: // '\b'
                // Codes 1 and 2 scroll rows and codes 4 and 8 scroll columns, stopping when the
                // window reaches an edge of the grid.
                if(input.wasPressed(1))
                {
                    if(scrollRow > 0)
                    {
                        scrollRow--;
                        dirty = true;
                    }
                } else
                if(input.wasPressed(2) && scrollRow + gridY < gridRows)
                {
                    scrollRow++;
                    dirty = true;
                }
                if(input.wasPressed(4))
                {
                    if(scrollCol > 0)
                    {
                        scrollCol--;
                        dirty = true;
                    }
                } else
                if(input.wasPressed(8) && scrollCol + gridX < gridCols)
                {
                    scrollCol++;
                    dirty = true;
                }
                break;

            case 13: // '\r'
            case 14: // '\016'
                // Cycles selected with wrap-around; only mode 14 reports the move, with reason 2
                // in both directions.
                if(input.wasPressed(4))
                {
                    selected--;
                    if(selected < 0)
                        selected = itemCount - 1;
                    if(mode == 14)
                        game.onSelect(this, selected, null, (byte)2);
                    dirty = true;
                } else
                if(input.wasPressed(8))
                {
                    selected++;
                    if(selected >= itemCount)
                        selected = 0;
                    if(mode == 14)
                        game.onSelect(this, selected, null, (byte)2);
                    dirty = true;
                } else
                if(confirmed)
                {
                    game.onSelect(this, selected, labels[selected], (byte)0);
                    return;
                }
                break;

            case 12: // '\f'
            case 44: // ','
                // Vertical counterpart of the card strip, driven by codes 1 and 2 instead of 4 and
                // 8.
                if(itemCount == 0)
                    break;
                if(scrollVelocity != 0)
                {
                    if(Math.abs(scrollVelocity) < 2)
                        scrollVelocity = 0;
                    else
                        scrollVelocity -= scrollVelocity / 2;
                    dirty = true;
                }
                if(confirmed)
                {
                    game.onSelect(this, selected, labels[selected], (byte)0);
                    return;
                }
                if(input.wasPressed(1))
                {
                    if(selected < scrollStart)
                        selected += itemCount;
                    selected--;
                    if(selected < scrollStart)
                    {
                        if(selected < 0)
                            selected += itemCount;
                        scrollStart = selected;
                        scrollVelocity = -cellSize;
                    }
                    selected %= itemCount;
                    game.onSelect(this, selected, null, (byte)2);
                    dirty = true;
                    input.clear();
                    break;
                }
                if(input.wasPressed(2))
                {
                    if(selected < scrollStart)
                        selected += itemCount;
                    selected++;
                    if(selected >= scrollStart + visibleCount)
                    {
                        scrollVelocity = cellSize;
                        scrollStart = (scrollStart + 1) % itemCount;
                    }
                    selected %= itemCount;
                    game.onSelect(this, selected, null, (byte)3);
                    dirty = true;
                    input.clear();
                }
                break;

            case 15: // '\017'
                // Codes 1 and 2 move focus to the previous or next focusable child and mark both
                // old and new dirty; if the new child is on another page, the container refreshes
                // and switches column to that page.
                if(!locked && activeIndex >= 0)
                {
                    if(input.wasPressed(1))
                    {
                        ((MenuPanel)children.elementAt(activeIndex)).dirty = true;
                        activeIndex = nextIndex(-1);
                        MenuPanel current;
                        (current = (MenuPanel)children.elementAt(activeIndex)).dirty = true;
                        // Same page walk as addItem: subtract page heights until the child's y
                        // falls inside one.
                        int itemY = current.drawY;
                        for(int page = 0; page < 5; page++)
                        {
                            if(itemY < pageHeights[page])
                            {
                                if(column != page)
                                {
                                    refresh();
                                    column = page;
                                }
                                break;
                            }
                            itemY -= pageHeights[page];
                        }

                    } else
                    if(input.wasPressed(2))
                    {
                        ((MenuPanel)children.elementAt(activeIndex)).dirty = true;
                        activeIndex = nextIndex(1);
                        MenuPanel current;
                        (current = (MenuPanel)children.elementAt(activeIndex)).dirty = true;
                        int itemY = current.drawY;
                        for(int page = 0; page < 5; page++)
                        {
                            if(itemY < pageHeights[page])
                            {
                                if(column != page)
                                {
                                    refresh();
                                    column = page;
                                }
                                break;
                            }
                            itemY -= pageHeights[page];
                        }

                    }
                }
                if(confirmed)
                {
                    game.onSelect(this, activeIndex, "", (byte)0);
                    return;
                }
                // Every child ticks each frame; only the focused one handles input unless the
                // container is locked, when all do.
                for(int i = 0; i < children.size(); i++)
                {
                    MenuPanel child = (MenuPanel)children.elementAt(i);
                    boolean childInput;
                    if(locked)
                        childInput = true;
                    else
                        childInput = i == activeIndex;
                    child.tick(childInput);
                }

                dirty = true;
                break;

            default:
                break;
            }
            // Back key: hands input to handler and reports reason 1 with the current label, or
            // with -1 and null when the panel has no labels.
            if(state == 2 && flags[1] && input.wasPressed(Level.keyRight))
            {
                input.consume(Level.keyRight);
                input.clear();
                if(handler != null)
                    input.setHandler(handler);
                if(labels != null)
                {
                    game.onSelect(this, selected, labels[selected], (byte)1);
                    return;
                } else
                {
                    game.onSelect(this, -1, null, (byte)1);
                    return;
                }
            }
        }
        // Every frameDelay ticks pulseTimer toggles between 0 and 2 for blinking and bobbing.
        if(scrollable && ++pulse >= frameDelay)
        {
            if(pulseTimer == 0)
                pulseTimer = 2;
            else
                pulseTimer = 0;
            pulse = 0;
            dirty = true;
        }
        // scrollX slides back to 0 by 30 pixels per tick from either side.
        if(scrollX > 0)
        {
            scrollX -= 30;
            if(scrollX < 0)
                scrollX = 0;
            dirty = true;
        } else
        if(scrollX < 0)
        {
            scrollX += 30;
            if(scrollX > 0)
                scrollX = 0;
            dirty = true;
        }
        switch(state)
        {
        case 0: // '\0'
            // Opening animations: mode 0 opens at once, and every other mode keeps returning here
            // until it switches to state 2.
            if(mode == 0)
                state = 2;
            else
            if(mode == 13)
            {
                // Mode 13 halves the distance to drawX for two ticks and then snaps to it.
                curX += (drawX - curX) / 2;
                animTicks++;
                if(animTicks == 2)
                {
                    state = 2;
                    curX = drawX;
                }
            } else
            if(mode == 4)
            {
                // Spread grows by half (wide style) or a fifth (other styles) of maxSpread per
                // tick, at least 1; e.g. maxSpread 50 in style 1 takes 5 ticks.
                if(spread < maxSpread)
                {
                    int growth;
                    if(wheelStyle == 2)
                        growth = maxSpread / 2;
                    else
                        growth = maxSpread / 5;
                    if(growth < 1)
                        growth = 1;
                    spread += growth;
                    if(spread > maxSpread)
                        spread = maxSpread;
                } else
                {
                    // Once spread, the step is half the angle left to 360 for slot 0, clamped to
                    // 1..halfStep; e.g. from 300 it turns 30, 15, 7, 4, 2, 1, 1 and lands on 0.
                    step = Math.abs(360 - angles[0]) / 2;
                    if(step < 1)
                        step = 1;
                    else
                    if(step > halfStep)
                        step = halfStep;
                }
                // Only style 1 rotates while opening, so other styles finish as soon as spread is
                // full.
                if(wheelStyle == 1)
                {
                    for(int i = 0; i < angles.length; i++)
                        angles[i] = (short)((angles[i] + step) % 360);

                }
                // Skipping, or reaching full spread with slot 0 at 0, snaps the slots to their
                // final angles and opens the wheel; with clickSound set it also clears pending
                // input.
                if(input.isSkipping() || spread >= maxSpread && angles[0] == 0)
                {
                    spread = maxSpread;
                    for(int i = 0; i < angles.length; i++)
                        angles[i] = (short)(stepAngle * i);

                    state = 2;
                    if(clickSound)
                        input.clear();
                }
            } else
            {
                // Other modes move curX a quarter of the way to drawX per tick, at least one
                // pixel, until it equals drawX.
                int move = (drawX - curX) / 4;
                if(move <= 0)
                    move = 1;
                curX += move;
                if(curX == drawX)
                    state = 2;
            }
            dirty = true;
            return;

        case 1: // '\001'
            // A closing panel stops at state 3, after which tick and paint return at once.
            state = 3;
            break;

        default:
            break;
        }
    }

    /**
     * Fills a rectangle minus its four corner pixels by drawing one rectangle a pixel shorter at
     * each end and one a pixel narrower on each side. Rectangles 2 pixels high or less are filled
     * whole.
     */
    public static void fillBevelRect(Graphics g, int x, int y, int w, int h)
    {
        if(h <= 2)
        {
            g.fillRect(x, y, w, h);
            return;
        } else
        {
            g.fillRect(x, y + 1, w, h - 2);
            g.fillRect(x + 1, y, w - 2, h);
            return;
        }
    }

    /**
     * Draws either the frame's image with every pixel's alpha set to 100 of 255, or, with no
     * frame, a w by h block of color at alpha 150. Negative x is clamped to 0, and a new pixel
     * buffer of the full size is built on each call.
     */
    private static void drawDimmedImage(Graphics g, Frame frame, int x, int y, int w, int h, int color)
    {
        if(x < 0)
            x = 0;
        if(frame != null)
        {
            Image image = frame.image;
            int rgb[] = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for(int i = 0; i < rgb.length; i++)
                rgb[i] = 100 << 24 | rgb[i] & 0xffffff;

            g.drawRGB(rgb, 0, image.getWidth(), x, y, image.getWidth(), image.getHeight(), true);
        } else
        {
            int rgb[] = new int[w * h];
            for(int j = 0; j < w * h; j++)
                rgb[j] = 150 << 24 | color & 0xffffff;

            g.drawRGB(rgb, 0, w, x, y, w, h, true);
        }
    }

    /**
     * Draws the panel at its own position with no focus highlight.
     */
    public final void paint(Graphics g)
    {
        paintContent(g, 0, 0, false);
    }

    /**
     * Draws this panel shifted by shiftX, shiftY, with a focus fill when highlighted. It draws the
     * frame, insets and translates to the content area, draws the mode's content, then undoes the
     * translation and adds key hints. Nothing is drawn unless dirty was set.
     */
    private void paintContent(Graphics g, int shiftX, int shiftY, boolean highlighted)
    {
        if(state == 3)
            return;
        if(!dirty)
            return;
        dirty = false;
        // When this panel owns input and was refreshed, or for the wheel, the game scene is drawn
        // first so the panel lands on a fresh background.
        if(input.handler == this && active || mode == 4)
            game.paint(g);
        active = false;
        g.setClip(0, 0, viewWidth, viewHeight);
        int left = curX + shiftX;
        int top = curY + shiftY;
        int w = width + scrollX;
        int h = height;
        // Containers, mode 13 bars and wheels draw no frame of their own.
        if(mode != 15 && mode != 13 && mode != 4)
        {
            // While sliding, scrollX widens the frame and, when positive, moves it right.
            if(scrollX > 0)
                paintFrameAlpha(g, left + scrollX, top, w, height, variant, fillColor, gradientColor, fadeLevel, 5);
            else
                paintFrameAlpha(g, left, top, w, height, variant, fillColor, gradientColor, fadeLevel, 5);
            g.setClip(0, 0, viewWidth, viewHeight);
        }
        // Insets the content area by the edges present in variant, then translates so content
        // draws from (0, 0).
        if((variant & 1) == 0)
        {
            h -= 5;
            top += 5;
        }
        if((variant & 2) == 0)
            h -= 5;
        if((variant & 4) == 0)
        {
            left += 8;
            w -= 8;
        }
        if((variant & 8) == 0)
            w -= 8;
        g.translate(left, top);
        g.setFont(font);
        if(highlighted)
        {
            g.setColor(5594742);
            fillBevelRect(g, 0, 0, w, h);
        }
        if(mode == 0)
        {
            panelFrame.draw(g, 0, 0);
            // Mode 0 shows the backdrop and the decor frame for the current entry, 16 pixels lower
            // per entry.
            decorAnim.drawFrame(g, itemCount, 64, 82 + 16 * itemCount, 0);
        } else
        if(mode == 4)
        {
            g.setColor(16777215);
            // Slots are drawn last to first at baseAngle plus their own angle; cos and sin are
            // fixed point with 10 fraction bits, so >> 10 scales them by spread. Subtracting sin
            // makes positive angles go up, and rowHeight leaves room for the label bar.
            int baseAngle = wheelAngle + wheelSpin;
            for(int i = angles.length - 1; i >= 0; i--)
            {
                int angle;
                if((angle = (angles[i] + baseAngle) % 360) < 0)
                    angle += 360;
                int x = radius + (GameBase.cos(angle) * spread >> 10);
                int y = GameCanvas.rowHeight + radius + 2 - (GameBase.sin(angle) * spread >> 10);
                // Only an open wheel highlights the selected slot, and its sparkles show only when
                // the spin has settled.
                if(state == 2 && i == selected)
                {
                    anim.drawFrame(g, 1, x, y, 3);
                    if(wheelSpin == 0)
                    {
                        for(int k = 0; k < petals.length; k++)
                            petals[k].drawAnimated(g, x - spriteHalf, y - spriteHalf, 20);

                    }
                } else
                {
                    anim.drawFrame(g, 0, x, y, 3);
                }
                if(labels[i] != null && sprites != null && sprites[i] != null)
                    sprites[i].drawAnchored(g, x, y, 3);
            }

            if(state == 2)
            {
                for(int i = 0; i < petals.length; i++)
                    petals[i].drawAnimated(g, (w - spriteSize) / 2, GameCanvas.rowHeight, 3);

            }
        }
        switch(mode)
        {
        // Unit card: sprite and name, cost with its icon at the right, a rule, then three stat
        // frames in a two-by-two grid and a closing rule.
        case 2: // '\002'
        {
            g.setClip(0, 0, w, h);
            int iconWidth = GameCanvas.icons[0].width;
            int y = scale;
            focusCard.render(g, -focusCard.spriteOffsetX + scale + scrollX, -focusCard.spriteOffsetY + y);
            int centerY = y + focusCard.spriteHeight / 2;
            g.setFont(GameCanvas.font);
            g.setColor(textColor);
            GameCanvas.drawString(g, focusCard.name, scale + focusCard.spriteWidth + scale + scrollX, centerY - GameCanvas.lineHeight / 2, 20);
            String s;
            if(mode == 2)
            {
                s = "" + focusCard.cost;
                game.valueIcon.drawFrame(g, 1, w - scale - GameCanvas.textWidth((byte)1, s) + scrollX, centerY, 10);
            } else
            {
                s = "" + focusCard.strength;
            }
            GameCanvas.drawText(g, s, w - scale, centerY, 1, 10);
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            int lineY = y + (focusCard.spriteHeight + scale);
            g.setColor(textColor);
            g.drawLine(scale, lineY, w - scale - scale, lineY);
            int rowY = lineY + (1 + scale);
            if(mode == 5)
            {
                int barHeight = GameCanvas.lineHeight;
                int barCenterY = rowY + barHeight / 2;
                int x = scale;
                GameCanvas.drawString(g, text(32), x + scrollX, rowY, 20);
                int barX = x + (GameCanvas.font.stringWidth(text(32)) + scale);
                int barWidth = w - barX - scale - game.goldIcon.width - iconWidth - scale;
                g.setColor(textColor);
                fillBevelRect(g, barX, rowY, barWidth, barHeight);
                g.setColor(5779975);
                int fill;
                if((fill = (barWidth * focusCard.experience) / focusCard.levelCap()) <= 0)
                    fill = 1;
                g.fillRect(barX + 1, rowY + 1, fill, barHeight - 2);
                int tierX = w - scale - iconWidth;
                game.goldIcon.drawFrame(g, 2, tierX, barCenterY, 10);
                GameCanvas.drawText(g, "" + focusCard.tier, tierX, barCenterY, 0, 6);
                int separatorY = rowY + (barHeight + scale);
                g.setColor(textColor);
                g.drawLine(scale, separatorY, w - scale - scale + scrollX, separatorY);
                rowY = separatorY + (1 + scale);
            }
            // Two cells per row separated by scale pixels; the second row shows only its first
            // cell.
            int cellWidth = (w - scale * 3) / 2;
            int iconHeight = game.goldIcon.height;
            int frameHeight = game.cardFrameWide.height;
            int halfFrame = frameHeight / 2;
            for(int row = 0; row < 2; row++)
            {
                int barY = rowY + halfFrame - iconHeight / 2;
                int x = scale;
                for(int col = 0; col < 2; col++)
                    if(row == 0 || col == 0)
                    {
                        int valueX = x + halfFrame;
                        fillBevelRect(g, valueX, barY, cellWidth - halfFrame, iconHeight);
                        game.cardFrameWide.drawPlain(g, x, rowY);
                        int stat;
                        // Stat index row * 2 + col: 0 attack range, 1 armour, 2 move range.
                        if((stat = row * 2 + col) == 0 || stat == 1)
                            game.goldIcon.drawFrame(g, stat, valueX, rowY + halfFrame, 3);
                        int bonus = 0;
                        if(stat == 0)
                        {
                            if(mode == 5)
                                bonus = focusCard.attackValue((Unit)null);
                            s = (focusCard.attackMin + bonus) + "-" + (focusCard.attackMax + bonus);
                        } else
                        if(stat == 1)
                        {
                            if(mode == 5)
                                bonus = focusCard.defense();
                            s = "" + (focusCard.armor + bonus);
                        } else
                        if(stat == 2)
                        {
                            game.statIcons[5].drawAnchored(g, valueX, rowY + halfFrame, 3);
                            s = "" + Unit.moveRanges[focusCard.type];
                        }
                        GameCanvas.drawText(g, s, x + frameHeight + 1, rowY + halfFrame, 0, 6);
                        // A nonzero bonus adds an up or down trend arrow at the cell's right end.
                        if(bonus > 0)
                            game.trendIcon.drawFrame(g, 0, valueX + cellWidth - halfFrame - 1, rowY + halfFrame, 10);
                        else
                        if(bonus < 0)
                            game.trendIcon.drawFrame(g, 1, valueX + cellWidth - halfFrame - 1, rowY + halfFrame, 10);
                        x += cellWidth + scale;
                    }

                rowY += frameHeight;
            }

            int bottomY = rowY + scale;
            g.setColor(textColor);
            g.drawLine(scale, bottomY, w - scale - scale + scrollX, bottomY);
            break;
        }

        // Card strip: cell i of the window maps to card i % itemCount, corrected for negatives, so
        // the strip wraps; during a slide one extra cell is drawn on the side coming into view.
        case 3: // '\003'
        {
            g.setClip(0, 0, w, h);
            int y = scale;
            g.setColor(11515819);
            g.drawLine(scale, y, w - scale * 2, y);
            int centerY = y + (1 + scale) + game.cardFrame.height / 2;
            int x = game.arrows.width + scrollVelocity + offsetX;
            int first = scrollStart;
            int last = scrollStart + visibleCount;
            if(scrollVelocity > 0)
            {
                first--;
                x -= cellSize;
            } else
            if(scrollVelocity < 0)
                last++;
            for(int i = first; i < last; i++)
            {
                int index;
                if((index = i % itemCount) < 0)
                    index += itemCount;
                int cellCenterX = x + cellSize / 2 + scrollX;
                if(index == selected)
                    game.cardFrame.drawFrame(g, 1, cellCenterX, centerY, 3);
                else
                    game.cardFrame.drawFrame(g, 0, cellCenterX, centerY, 3);
                Unit card = cards[index];
                // The last argument shades a card that costs more than the player's funds.
                card.renderShaded(g, cellCenterX - card.spriteOffsetX - card.spriteWidth / 2 + scrollX, centerY - card.spriteOffsetY - card.spriteHeight / 2, card.cost > game.funds[game.playerSide]);
                x += cellSize;
            }

            game.arrows.drawFrame(g, 0, 0, centerY, 6);
            game.arrows.drawFrame(g, 1, w, centerY, 10);
            break;
        }

        // Label bar: the wide style sizes it to the wheel or to the label, whichever is wider;
        // other styles span the view, with -drawX cancelling the panel's own offset.
        case 4: // '\004'
            if(state != 2)
                break;
            g.setColor(1645370);
            if(wheelStyle == 2)
            {
                int boxWidth = width;
                if(labels[selected] != null)
                {
                    int labelWidth = GameCanvas.font.stringWidth(labels[selected]) + 2;
                    if(boxWidth < labelWidth)
                        boxWidth = labelWidth;
                }
                fillBevelRect(g, (width - boxWidth) / 2, 1, boxWidth, GameCanvas.rowHeight);
            } else
            {
                fillBevelRect(g, 2 - drawX, 1, viewWidth - 4, GameCanvas.rowHeight);
            }
            if(labels[selected] != null)
            {
                g.setColor(16777215);
                GameCanvas.drawString(g, labels[selected], radius, (rowSpan >> 1) + 1, 17);
            }
            break;

        // Unit summary: sprite, name and strength, then experience against the level cap and the
        // tier.
        case 5: // '\005'
        {
            g.setClip(0, 0, w, h);
            int iconWidth = GameCanvas.icons[0].width;
            int y = scale;
            focusCard.render(g, -focusCard.spriteOffsetX + scale + scrollX, -focusCard.spriteOffsetY + y);
            int centerY = y + focusCard.spriteHeight / 2;
            g.setFont(GameCanvas.font);
            g.setColor(textColor);
            GameCanvas.drawString(g, focusCard.name, scale + focusCard.spriteWidth + scale + scrollX, centerY - GameCanvas.lineHeight / 2, 20);
            GameCanvas.drawText(g, "" + focusCard.strength, w - scale, centerY, 1, 10);
            rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
            int lineY = y + (focusCard.spriteHeight + scale);
            g.setColor(textColor);
            g.drawLine(scale, lineY, w - scale - scale, lineY);
            int rowY = lineY + (1 + scale);
            if(mode == 5)
            {
                int textHeight = GameCanvas.lineHeight;
                int textCenterY = rowY + textHeight / 2;
                int x = scale;
                GameCanvas.drawString(g, text(32), x + scrollX, rowY, 20);
                int valueX = x + (GameCanvas.font.stringWidth(text(32)) + scale);
                GameCanvas.drawText(g, focusCard.experience + "/" + focusCard.levelCap(), valueX, textCenterY, 0, 6);
                int tierX = w - scale - iconWidth;
                game.goldIcon.drawFrame(g, 2, tierX, textCenterY, 10);
                GameCanvas.drawText(g, "" + focusCard.tier, tierX, textCenterY, 0, 6);
                int separatorY = rowY + (textHeight + scale);
                g.setColor(textColor);
                g.drawLine(scale, separatorY, w - scale - scale + scrollX, separatorY);
            }
            break;
        }

        // Text box: optional hint icon, centred title lines with a rule under them, then the
        // visible lines, shifted by the slide offset and faded at the edges, and a scroll bar when
        // lines overflow.
        case 7: // '\007'
        case 10: // '\n'
        case 11: // '\013'
        {
            g.setFont(GameCanvas.font);
            int textAreaWidth = w - labelInset;
            if(hintFrame != -1)
                game.hintIcon.drawFrameFlipped(g, hintFrame, alignX != -1 ? textAreaWidth : 0, h, alignX, 36);
            if(!noClip)
                g.setClip(0, 0, textAreaWidth, height - 10);
            int titleBottom = 0;
            int y = 0;
            if(titleLines != null)
            {
                g.setColor(Level.blend(16777215, fillColor, fadeLevel, 5));
                for(int i = 0; i < titleLines.length; i++)
                {
                    GameCanvas.drawString(g, titleLines[i], labelInset + textAreaWidth / 2, y + titleBaseline, 17);
                    y += cellSize;
                }

                g.setColor(10463131);
                g.drawLine(0 + scrollX, y, textAreaWidth - 1, y);
                titleBottom = y;
            }
            // Top of the list area, below the title and padding; lines reaching above it are
            // faded.
            int listTop = y + offsetX;
            g.setColor(textColor);
            int first = scrollStart;
            int last = scrollStart + visibleCount;
            // During a slide one extra line is drawn on the side coming into view.
            if(scrollVelocity > 0)
            {
                first--;
                y -= cellSize;
            } else
            if(scrollVelocity < 0)
                last++;
            int lineY = y + (scrollVelocity + offsetX);
            if(hintFrame != -1)
                g.setClip(alignX != -1 ? 0 : labelInset, titleBottom, textAreaWidth, h - titleBottom);
            int listWidth = textAreaWidth;
            if(wrapText)
                listWidth -= game.scrollBar.width;
            // Lines centre in the text area, shifted past the icon unless alignX is not -1.
            int centerX = alignX != -1 ? listWidth >> 1 : labelInset + (listWidth >> 1);
            for(int i = first; i < last; i++)
            {
                // lines partly outside the list area fade into the background
                int hidden = 0;
                // hidden counts pixels of a line outside the list area; e.g. a 20-pixel row
                // sticking 5 pixels over is blended with weight 15 of 20.
                if(lineY < listTop)
                    hidden = listTop - lineY;
                else
                if(lineY + cellSize > h - offsetX)
                    hidden = lineY + cellSize - h + offsetX;
                int color;
                if(mode == 11 && i == selected)
                {
                    g.setColor(5594742);
                    fillBevelRect(g, 0, lineY, listWidth, cellSize);
                    color = Level.blend(fillColor, 16777215, cellSize - hidden, cellSize);
                } else
                {
                    color = Level.blend(fillColor, textColor, cellSize - hidden, cellSize);
                }
                // The fade level then mixes the line with the fill color.
                g.setColor(Level.blend(color, fillColor, fadeLevel, 5));
                // A non-negative align draws lines left-aligned at that x instead of centred.
                if(align >= 0)
                    GameCanvas.drawString(g, labels[i], align, lineY + titleBaseline, 20);
                else
                    GameCanvas.drawString(g, labels[i], centerX + scrollX, lineY + titleBaseline, 17);
                lineY += cellSize;
            }

            if(wrapText)
            {
                int arrowHeight = game.scrollBar.height;
                int arrowWidth = game.scrollBar.width;
                int trackWidth = game.scrollBar.width / 2;
                // Example: trackHeight 52, 4 visible of 10 lines gives a 20-pixel thumb, and
                // scrollStart 3 puts it 15 pixels down the track.
                int trackHeight = h - arrowHeight * 2 - 2;
                int trackX = textAreaWidth - (arrowWidth + trackWidth) / 2;
                if(trackHeight > 2)
                {
                    g.setColor(textColor);
                    fillBevelRect(g, trackX, arrowHeight + 1, trackWidth, trackHeight);
                    int thumbHeight;
                    if((thumbHeight = ((trackHeight - 2) * visibleCount) / itemCount) < 1)
                        thumbHeight = 1;
                    g.setColor(5779975);
                    fillBevelRect(g, trackX + 1, arrowHeight + ((trackHeight - 2) * scrollStart) / itemCount + 2, trackWidth - 2, thumbHeight);
                    game.scrollBar.drawFrame(g, 0, textAreaWidth - arrowWidth, 0, 20);
                    game.scrollBar.drawFrame(g, 1, textAreaWidth - arrowWidth, h, 36);
                } else
                {
                    if(scrollStart > 0)
                        game.scrollBar.drawFrame(g, 0, textAreaWidth - arrowWidth, 0, 20);
                    if(scrollStart + visibleCount < itemCount)
                        game.scrollBar.drawFrame(g, 1, textAreaWidth - arrowWidth, h, 36);
                }
            }
            if(mode != 7)
                break;
            // Mode 7 draws its edge decorations in screen coordinates.
            g.translate(-left, -top);
            g.setClip(0, 0, viewWidth, viewHeight);
            int edgeY;
            // layoutMode 1 places the box's edges at mid-screen, otherwise at the bottom of the
            // view.
            if(layoutMode == 1)
                edgeY = viewHeight >> 1;
            else
                edgeY = viewHeight;
            // alignX 1 mirrors the edge sprites to the other side.
            if(alignX == 1)
            {
                game.edgeSprite.drawFrameFlipped(g, 0, textAreaWidth + labelInset, edgeY, alignX, 40);
                game.edgeSprite.drawFrameFlipped(g, 1, 0, edgeY - height, alignX, 20);
                game.scrollBar.drawFrame(g, 1, 0, edgeY, 36);
                break;
            }
            game.edgeSprite.drawFrameFlipped(g, 1, viewWidth, edgeY - height, alignX, 24);
            game.edgeSprite.drawFrameFlipped(g, 0, 0, edgeY, alignX, 36);
            game.scrollBar.drawFrame(g, 1, textAreaWidth + labelInset, edgeY, 40);
            break;
        }

        // Map view: tiles from the scroll window inside a 4-pixel frame; units in the window and
        // the scroll arrows are drawn only while pulseTimer is 0, so they blink.
        case 8: // '\b'
        {
            Level.drawBackground(g, 0, 0, width, height);
            int tileWidth = game.tileSprites[0].width;
            int tileHeight = game.tileSprites[0].height;
            int rowEnd = gridY + scrollRow;
            int colEnd = gridX + scrollCol;
            int y = 4;
            for(int row = scrollRow; row < rowEnd; row++)
            {
                int x = 4;
                for(int col = scrollCol; col < colEnd; col++)
                {
                    // Terrain type from the grid cell, turned into a tile index for the current
                    // layer.
                    byte tile = game.terrainTable[game.currentLayer][gridCells[col][row]];
                    game.tileSprites[tile].draw(g, x, y);
                    x += tileWidth;
                }

                y += tileHeight;
            }

            if(gridItems != null && pulseTimer == 0)
            {
                int baseX = -scrollCol * tileWidth + 4;
                int baseY = -scrollRow * tileHeight + 4;
                int size = game.units.size();
                for(int i = 0; i < size; i++)
                {
                    Unit unit;
                    // Unit sprites use the side's color entry minus one as the frame.
                    if((unit = (Unit)game.units.elementAt(i)).tileX >= scrollCol && unit.tileX < colEnd && unit.tileY >= scrollRow && unit.tileY < rowEnd)
                        game.unitSprites.drawFrame(g, game.unitColors[unit.side] - 1, unit.tileX * tileWidth + baseX, unit.tileY * tileHeight + baseY, 0);
                }

            }
            if(pulseTimer != 0)
                break;
            if(scrollRow > 0)
                game.scrollBar.drawFrame(g, 0, w / 2, 0, 17);
            if(scrollRow + gridY < gridRows)
                game.scrollBar.drawFrame(g, 1, w / 2, h, 33);
            if(scrollCol > 0)
                game.arrows.drawFrame(g, 0, 0, h / 2, 6);
            if(scrollCol + gridX < gridCols)
                game.arrows.drawFrame(g, 1, w, h / 2, 10);
            break;
        }

        // Background and stars 0..level, with the current star redrawn when spinPhase is 0. While
        // flashing, each time spinPhase is 0 paint advances column and draws that flash frame
        // centred on the star; after three, Level.drawFlash plays using flashTimer out of 40.
        case 9: // '\t'
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if(column < 3)
            {
                bgSprite.draw(g, 0, 0);
                if(game.stageIndex > 0)
                {
                    for(int i = 0; i < level + 1; i++)
                        starSprite.draw(g, positions[i][1], positions[i][0]);

                }
            }
            if(column < 3 && spinPhase == 0 && game.stageIndex != 0)
                starSprite.draw(g, positions[level][1], positions[level][0]);
            if(flashing)
            {
                if(column < 3)
                {
                    if(spinPhase == 0)
                    {
                        column++;
                        flashAnim.drawFrame(g, column, positions[level][1] + (starSprite.width - flashAnim.width >> 1), positions[level][0] + (starSprite.height - flashAnim.height >> 1), 20);
                    }
                    break;
                }
                Level.drawFlash(g, flashTimer, 40, 0, bgSprite, 0, 0, 2);
            }
            break;

        // Funds at the top, then a wrapping vertical list of unit icons with names and values, the
        // cursor icon marking the selection.
        case 12: // '\f'
        {
            int y = scale;
            g.setColor(accentColor);
            g.drawLine(y, y, w - y * 2, y);
            int valueY = y + scale;
            String s = "" + game.funds[0];
            game.valueIcon.drawFrame(g, 1, w - scale - GameCanvas.textWidth((byte)1, s) + scrollX, valueY, 24);
            GameCanvas.drawText(g, s, w - scale, valueY, 1, 24);
            int lineY = valueY + (scale + GameCanvas.textHeight((byte)1));
            g.drawLine(scale, lineY, w - margin, lineY);
            int listTop = lineY + scale;
            int rowY = game.arrows.height + scrollVelocity;
            int first = scrollStart;
            int last = scrollStart + visibleCount;
            if(scrollVelocity > 0)
            {
                first--;
                rowY -= cellSize;
            } else
            if(scrollVelocity < 0)
                last++;
            // Clips to the list area so rows sliding in or out are cut at its edges.
            g.setClip(0, listTop + scale, w, h - listTop - margin);
            for(int i = first; i < last; i++)
            {
                int index;
                if((index = i % itemCount) < 0)
                    index += itemCount;
                int centerY;
                int iconY = (centerY = rowY + cellSize / 2 + listTop) - game.unitIcons.height / 2;
                int iconX = listTop + iconSprite.width + game.unitIcons.width / 2;
                game.unitIcons.drawFrame(g, index, iconX, iconY, 17);
                if(index == selected)
                    iconSprite.draw(g, -3, iconY + 7);
                g.setFont(GameCanvas.font);
                int nameX = iconX + game.unitIcons.width / 2 + margin;
                int nameY = centerY - GameCanvas.font.getHeight() / 2;
                GameCanvas.drawString(g, Level.names[index], nameX, nameY, 20);
                String value = "" + Level.values[index];
                game.valueIcon.drawFrame(g, 1, w - scale - GameCanvas.textWidth((byte)1, value) + scrollX, centerY, 10);
                GameCanvas.drawText(g, value, w - scale, centerY, 1, 10);
                rowY += cellSize;
            }

            g.setClip(0, 0, w, h);
            g.drawLine(scale, h - scale, w - scale * 2, h - scale);
            break;
        }

        // Bar with the selected label, and one wide frame per item laid right to left from width -
        // cellSize with its icon centred.
        case 13: // '\r'
        {
            int barHeight = GameCanvas.rowHeight;
            int barY = (height - barHeight) / 2;
            g.setColor(Level.blend(1645370, 16777215, fadeLevel, 5));
            fillBevelRect(g, 0, barY, width, barHeight);
            g.setFont(GameCanvas.font);
            g.setColor(16777215);
            GameCanvas.drawString(g, labels[selected], 16, barY + titleBaseline, 20);
            int x = width - cellSize;
            for(int i = itemCount - 1; i >= 0; i--)
            {
                if(i == selected)
                    game.cardFrameWide.drawFrame(g, 1, x, 0, 20);
                else
                    game.cardFrameWide.drawFrame(g, 0, x, 0, 20);
                sprites[i].drawAnchored(g, x + game.cardFrameWide.width / 2, height / 2, 3);
                x -= cellSize;
            }

            break;
        }

        // Selected option centred between two arrows nudged by blinkPhase.
        case 14: // '\016'
        {
            g.setFont(GameCanvas.font);
            g.setColor(Level.blend(16777215, 1645370, fadeLevel, 5));
            int centerY = h / 2;
            GameCanvas.drawString(g, labels[selected], w / 2, (h - GameCanvas.lineHeight) / 2, 17);
            game.arrows.drawFrame(g, 0, 0 + blinkPhase, centerY, 6);
            game.arrows.drawFrame(g, 1, w - blinkPhase, centerY, 10);
            break;
        }

        case 15: // '\017'
        {
            // Sums page heights to find the absolute y range of the current page.
            int pageTop = 0;
            int shift = 0;
            int pageBottom = pageHeights[0];
            for(int i = 1; i <= column; i++)
            {
                pageTop = pageBottom;
                pageBottom += pageHeights[i];
            }

            // Example: pages 190 and 180 with column 1 give a range of 190 to 370, and children
            // are shifted up by 190 less the tab bar height.
            if(column > 0)
                shift = -pageTop + game.tabBar.height;
            for(int i = 0; i < children.size(); i++)
            {
                MenuPanel child;
                // Only children whose top lies in the page are drawn, the focused one highlighted.
                if((child = (MenuPanel)children.elementAt(i)).drawY >= pageTop && child.drawY < pageBottom)
                    child.paintContent(g, 0, shift, i == activeIndex);
            }

            g.setClip(0, 0, game.width, game.screenHeight);
            // Later pages show the tab bar with an up arrow that bobs with pulseTimer.
            if(column > 0)
            {
                g.setColor(2370117);
                g.fillRect(0, 0, viewWidth, game.tabBar.height);
                game.scrollBar.drawFrame(g, 0, game.viewWidth / 2, -pulseTimer, 17);
            }
            // Pages before maxColumn have content below: the area under the cut is covered and a
            // bobbing down arrow is shown.
            if(column >= maxColumn)
                break;
            g.setColor(2370117);
            int coverY = pageHeights[column];
            if(column > 0)
                coverY += game.tabBar.height;
            g.fillRect(0, coverY, viewWidth + scrollX, game.screenHeight - coverY);
            game.scrollBar.drawFrame(g, 1, game.width / 2, game.screenHeight + pulseTimer, 33);
            break;
        }

        // Strip of unit icons chosen by iconIds[index][0], wrapping like the card strip.
        case 17: // '\021'
        {
            g.setClip(0, 0, w, h);
            int y = scale;
            g.setColor(11515819);
            g.drawLine(scale, y, w - scale * 2, y);
            int centerY = y + (1 + scale) + game.cardFrame.height / 2;
            int x = game.arrows.width + scrollVelocity + offsetX;
            int first = scrollStart;
            int last = scrollStart + visibleCount;
            if(scrollVelocity > 0)
            {
                first--;
                x -= cellSize;
            } else
            if(scrollVelocity < 0)
                last++;
            if(itemCount != 0)
            {
                for(int i = first; i < last; i++)
                {
                    int index;
                    if((index = i % itemCount) < 0)
                        index += itemCount;
                    int cellCenterX = x + cellSize / 2;
                    if(index == selected)
                        game.cardFrame.drawFrame(g, 1, cellCenterX, centerY, 3);
                    else
                        game.cardFrame.drawFrame(g, 0, cellCenterX, centerY, 3);
                    int iconX = cellCenterX - game.unitIcons.width / 2;
                    int iconY = centerY - game.unitIcons.height / 2;
                    game.unitIcons.drawFrame(g, iconIds[index][0], iconX, iconY, 20);
                    x += cellSize;
                }

            }
            game.arrows.drawFrame(g, 0, 0, centerY, 6);
            game.arrows.drawFrame(g, 1, w, centerY, 10);
            break;
        }

        // One unit icon row with its name, an optional count after a fixed label, and its value;
        // with iconIndex below 0 a fixed message and rule are drawn instead.
        case 20: // '\024'
        {
            g.setClip(0, 0, w, h);
            int y = scale;
            if(iconIndex > -1)
            {
                game.unitIcons.drawFrame(g, iconIndex, -game.unitIcons.offsetX + scale + scrollX, -game.unitIcons.offsetY + y, 20);
                int centerY = y + game.unitIcons.height / 2;
                g.setFont(GameCanvas.font);
                g.setColor(textColor);
                GameCanvas.drawString(g, Level.names[iconIndex], scale + game.unitIcons.width + scale + scrollX, centerY - GameCanvas.lineHeight / 2, 20);
                if(iconCount > 0)
                    GameCanvas.drawString(g, "\u0427\u0438\u0441\u043B\u043E" + iconCount, (w >> 1) + scrollX, centerY - GameCanvas.lineHeight / 2, 20);
                String s = "" + Level.values[iconIndex];
                game.valueIcon.drawFrame(g, 1, w - scale - GameCanvas.textWidth((byte)1, s) + scrollX, centerY, 10);
                GameCanvas.drawText(g, s, w - scale, centerY, 1, 10);
                rowSpan = GameCanvas.rowHeight - GameCanvas.lineHeight;
                int lineY = y + (game.unitIcons.height + scale);
                g.setColor(accentColor);
                g.drawLine(scale, lineY, w - scale - scale, lineY);
                break;
            }
            GameCanvas.drawString(g, "\u041D\u0435\u0442 \u043D\u0430\u0432\u044B\u043A\u043E\u0432", scale + scale + scrollX, scale + GameCanvas.lineHeight / 2, 20);
            int lineY = y + (1 + scale) + scale;
            g.setColor(accentColor);
            g.drawLine(scale, lineY, w - scale - scale + scrollX, lineY);
            break;
        }

        // The unit card's stat grid on its own, without bonuses or trend arrows.
        case 21: // '\025'
        {
            int rowY = scale;
            int cellWidth = (w - scale * 3) / 2;
            int iconHeight = game.goldIcon.height;
            int frameHeight = game.cardFrameWide.height;
            int halfFrame = frameHeight / 2;
            for(int row = 0; row < 2; row++)
            {
                int barY = rowY + halfFrame - iconHeight / 2;
                int x = scale;
                for(int col = 0; col < 2; col++)
                    if(row == 0 || col == 0)
                    {
                        int valueX = x + halfFrame;
                        fillBevelRect(g, valueX, barY, cellWidth - halfFrame, iconHeight);
                        game.cardFrameWide.drawPlain(g, x, rowY);
                        int stat;
                        if((stat = row * 2 + col) == 0 || stat == 1)
                            game.goldIcon.drawFrame(g, stat, valueX, rowY + halfFrame, 3);
                        String s = null;
                        if(stat == 0)
                            s = focusCard.attackMin + "-" + focusCard.attackMax;
                        else
                        if(stat == 1)
                            s = "" + focusCard.armor;
                        else
                        if(stat == 2)
                        {
                            game.statIcons[5].drawAnchored(g, valueX, rowY + halfFrame, 3);
                            s = "" + Unit.moveRanges[focusCard.type];
                        }
                        GameCanvas.drawText(g, s, x + frameHeight + 1, rowY + halfFrame, 0, 6);
                        x += cellWidth + scale;
                    }

                rowY += frameHeight;
            }

            int bottomY = rowY + scale;
            g.setColor(textColor);
            g.drawLine(scale, bottomY, w - scale - scale + scrollX, bottomY);
            break;
        }

        // Wrapping list of the unit's skill names, with the cursor icon beside the selected one.
        case 44: // ','
        {
            g.setColor(accentColor);
            int rowY = scrollVelocity;
            int first = scrollStart;
            int last = scrollStart + visibleCount;
            if(scrollVelocity > 0)
            {
                first--;
                rowY -= cellSize;
            } else
            if(scrollVelocity < 0)
                last++;
            g.setClip(0, 0, w, h);
            for(int i = first; i < last; i++)
            {
                int centerY = rowY + cellSize / 2;
                int index;
                if((index = i % itemCount) < 0)
                    index += itemCount;
                g.setFont(GameCanvas.font);
                int textX = iconSprite.width + scale + (w - iconSprite.width >> 1);
                int textY = centerY - GameCanvas.font.getHeight() + scale;
                if(index == selected)
                    iconSprite.draw(g, scale, textY);
                GameCanvas.drawString(g, Level.places[focusCard.skillIds[index]], textX, textY, 17);
                rowY += cellSize;
            }

            break;
        }

        default:
            break;
        }
        // Back to screen coordinates for the key hints.
        g.translate(-left, -top);
        g.setClip(0, 0, viewWidth, viewHeight);
        // Hints appear only on the panel that owns input once it is open.
        if(input.handler == this && state == 2)
        {
            if(flags[0])
                game.drawKey(g, Level.keyLeft, 0, game.screenHeight);
            if(flags[1])
                game.drawKey(g, Level.keyRight, 1, game.screenHeight);
        }
    }

    /**
     * Draws a translucent box: color at alpha 150, a gradient over the top two fifths from color2
     * to color with each line also faded by fade of fadeSteps, then border tiles on every side
     * whose mask bit is clear. The clip is left narrowed to the box.
     */
    public static void paintFrame(Graphics g, int x, int y, int w, int h, int mask, int color, int color2, int fade, int fadeSteps)
    {
        Sprite tiles = game.borderTiles;
        g.clipRect(x, y, w, h);
        drawDimmedImage(g, null, x, y, w, h, color);
        if(color2 != color)
        {
            // Example: h 50 gives 20 gradient lines starting 5 pixels below the top.
            int rows = h * 2 / 5;
            int lineY = y + 5;
            for(int i = 0; i < rows; i++)
            {
                g.setColor(Level.blend(Level.blend(color2, color, i, rows), color, fade, fadeSteps));
                g.fillRect(x, lineY, w, 1);
                lineY++;
            }

        }
        if(mask == 15)
            return;
        // a cleared mask bit means that edge gets a border
        boolean hasLeft = (mask & 4) == 0;
        boolean hasRight = (mask & 8) == 0;
        boolean hasTop = (mask & 1) == 0;
        boolean hasBottom = (mask & 2) == 0;
        // Edge tiles between the corners: w / tile width minus the two corners, plus one for a
        // partial tile and one per missing side. Example: w 100 and 8-pixel tiles give 11 tiles
        // from x + 8 to x + 96, with the right corner at x + 92 covering the overlap.
        int cols = w / tiles.width - 2;
        if(w % tiles.width != 0)
            cols++;
        if(!hasLeft)
            cols++;
        if(!hasRight)
            cols++;
        int rows = h / tiles.height - 2;
        if(h % tiles.height != 0)
            rows++;
        if(!hasTop)
            rows++;
        if(!hasBottom)
            rows++;
        int tileX = x;
        if(hasLeft)
            tileX += tiles.width;
        // Tile frames 0..7 are placed as top-left, top, top-right, left, right, bottom-left,
        // bottom and bottom-right.
        int bottomY = y + h - tiles.height;
        for(int i = 0; i < cols; i++)
        {
            if(hasTop)
                tiles.drawFrame(g, 1, tileX, y, 0);
            if(hasBottom)
                tiles.drawFrame(g, 6, tileX, bottomY, 0);
            tileX += tiles.width;
        }

        int tileY = y;
        if(hasTop)
            tileY += tiles.height;
        int rightX = x + w - tiles.width;
        for(int i = 0; i < rows; i++)
        {
            if(hasLeft)
                tiles.drawFrame(g, 3, x, tileY, 0);
            if(hasRight)
                tiles.drawFrame(g, 4, rightX, tileY, 0);
            tileY += tiles.height;
        }

        if(hasLeft && hasTop)
            tiles.drawFrame(g, 0, x, y, 0);
        if(hasRight && hasTop)
            tiles.drawFrame(g, 2, rightX, y, 0);
        if(hasLeft && hasBottom)
            tiles.drawFrame(g, 5, x, bottomY, 0);
        if(hasRight && hasBottom)
            tiles.drawFrame(g, 7, rightX, bottomY, 0);
    }

    /**
     * Opaque form used by paintContent: solid fill, gradient over the full height, the same tile
     * border, and, when bordered, edge sprites at both screen sides level with the top.
     */
    private void paintFrameAlpha(Graphics g, int x, int y, int w, int h, int mask, int color, int color2, int fade, 
            int fadeSteps)
    {
        Sprite tiles = game.borderTiles;
        g.clipRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if(color2 != color)
        {
            int rows = h;
            int lineY = y + 5;
            for(int i = 0; i < rows; i++)
            {
                g.setColor(Level.blend(Level.blend(color2, color, i, rows), color, fade, fadeSteps));
                g.fillRect(x, lineY, w, 1);
                lineY++;
            }

        }
        if(mask == 15)
            return;
        boolean hasLeft = (mask & 4) == 0;
        boolean hasRight = (mask & 8) == 0;
        boolean hasTop = (mask & 1) == 0;
        boolean hasBottom = (mask & 2) == 0;
        int cols = w / tiles.width - 2;
        if(w % tiles.width != 0)
            cols++;
        if(!hasLeft)
            cols++;
        if(!hasRight)
            cols++;
        int rows = h / tiles.height - 2;
        if(h % tiles.height != 0)
            rows++;
        if(!hasTop)
            rows++;
        if(!hasBottom)
            rows++;
        int tileX = x;
        if(hasLeft)
            tileX += tiles.width;
        int bottomY = y + h - tiles.height;
        for(int i = 0; i < cols; i++)
        {
            if(hasTop)
                tiles.drawFrame(g, 1, tileX, y, 0);
            if(hasBottom)
                tiles.drawFrame(g, 6, tileX, bottomY, 0);
            tileX += tiles.width;
        }

        int tileY = y;
        if(hasTop)
            tileY += tiles.height;
        int rightX = (x + w) - tiles.width;
        for(int i = 0; i < rows; i++)
        {
            if(hasLeft)
                tiles.drawFrame(g, 3, x, tileY, 0);
            if(hasRight)
                tiles.drawFrame(g, 4, rightX, tileY, 0);
            tileY += tiles.height;
        }

        if(hasLeft && hasTop)
            tiles.drawFrame(g, 0, x, y, 0);
        if(hasRight && hasTop)
            tiles.drawFrame(g, 2, rightX, y, 0);
        if(hasLeft && hasBottom)
            tiles.drawFrame(g, 5, x, bottomY, 0);
        if(hasRight && hasBottom)
            tiles.drawFrame(g, 7, rightX, bottomY, 0);
        if(bordered)
        {
            game.edgeSprite.drawFrameFlipped(g, 1, 0, y, alignX, 20);
            game.edgeSprite.drawFrameFlipped(g, 1, viewWidth, y, (byte)-1, 24);
        }
    }
}
