/*
 * Runs a two-stage splash wipe, then creates a GameCore, makes it the current Screen, and drives
 * it from a thread that updates and repaints about every 65 ms. Key events become action bits kept
 * in pressedKeys, heldKeys and lastKey, which isKeyHeld, consumeKey and isLongPress expose. Static
 * helpers save and load byte arrays in per-slot record stores, unpack named blobs from packed
 * resource files, draw bitmap-font and two-band text, and play MIDI songs. Hiding the canvas
 * suspends the game and may park the current song in savedSong; the star key resumes play, and the
 * loop replays that song once songTimer runs out. loadResources, initSongs and initCharSets must
 * run before the lookups, songs and glyph drawing that depend on them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the splash intro, the frame loop, key state, record stores, packed resources and music. The
 * static Screen.canvas points back here.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Both fonts request the same small plain system face, so baseline and smallBaseline come out
	 * equal; font is the one measured by the two-band text helpers.
	 */
	public static final Font smallFont, font;

	public static final int baseline, smallBaseline, textBaseline, lineHeight, sampleWidth;

	/**
	 * Lowest character code each bitmap font accepts, indexed by font number; drawGlyphs skips any
	 * character outside LOW_CHARS..HIGH_CHARS for that font.
	 */
	public static final short[] LOW_CHARS = { 45, 43 };

	public static final short[] HIGH_CHARS = { 57, 57 };

	/**
	 * Maps ch minus LOW_CHARS to a sprite frame, where -1 means draw that character with the
	 * system font; row lengths 13 and 15 equal 57-45+1 and 57-43+1, so every in-range character
	 * has an entry.
	 */
	public static final byte[][] CHAR_INDICES = {
			{ 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };

	/**
	 * Width of each white strip of the splash wipe; run counts it down from 16 to 0 in each stage
	 * while drawStage paints it.
	 */
	private static int stripWidth = 16;

	private static Display display;

	/**
	 * Keeps the frame loop in run going; clearing it through stopRunning ends the loop, which then
	 * destroys the midlet.
	 */
	private boolean running;

	public Screen screen;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Action bits of keys currently down: set by pressKey, cleared bit by bit by releaseKey.
	 */
	public int pressedKeys;

	/**
	 * Action bits latched on press and cleared only by consumeKey or clearKeys, so a press
	 * released before the next frame is still seen once.
	 */
	public int heldKeys;

	/**
	 * The most recent action pressed, zeroed when that same action is released; isLongPress
	 * compares against it and lastKeyTime.
	 */
	public int lastKey;

	public long lastKeyTime;

	public static Sprite[] charSets;

	public static Random random;

	/**
	 * Only index 2 is read here, as the music switch.
	 */
	public static boolean[] settingsOn;

	public static String[] settingNames;

	public boolean screenHidden;

	/**
	 * hideNotify suspends and saves music only while this is false, and clears it again whenever
	 * screenHidden is false.
	 */
	public boolean wasHidden;

	/**
	 * A song and loop count waiting to be replayed, with savedSong at -1 meaning nothing is
	 * pending; run plays it once songTimer runs out.
	 */
	public static int savedSong, savedSongLoops;

	/**
	 * Set by hideNotify; while true, paint shows only a pause message, run skips updates, and
	 * keyPressed waits for the star key.
	 */
	public static boolean suspended;

	public boolean introActive;

	/**
	 * Intro stage: 0 shows the first splash image, 1 the second, and 2 ends the intro in run.
	 */
	public int stage;

	public Image image;

	public static int currentSongLoops, currentSongIndex;

	/**
	 * dataBlobs runs parallel to dataNames, one blob per name; stageData holds ten separately
	 * stored blobs.
	 */
	public static byte[][] dataBlobs, stageData;

	public static String[] dataNames;

	public static Player[] players;

	public static Player player;

	public static final String[] songNames = { "fight", "void" };

	public static boolean[] songReady;

	/**
	 * Frames left before a pending song is resumed; keyPressed sets it to 10 on resume.
	 */
	public static int songTimer;

	static
	{
		charSets = new Sprite[2];
		random = new Random();
		settingsOn = new boolean[]
		{ true, true, true };
		suspended = false;
		savedSong = -1;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		baseline = font.getBaselinePosition();
		// The 6 and 8 pixel paddings space text rows; lineHeight also decides where
		// drawGradientText and drawTwoToneText split their two color bands.
		textBaseline = baseline + 6;
		smallBaseline = smallFont.getBaselinePosition();
		lineHeight = smallBaseline + 8;
		sampleWidth = font.stringWidth("一二三");
	}

	/**
	 * Returns 0 to limit-1; limit must be positive.
	 */
	public static int randomBelow(final int limit)
	{
		return randomRange(0, limit);
	}

	/**
	 * Adds the absolute value of a random int, taken modulo the span, to min, giving min up to
	 * max-1; for example randomRange(3, 7) takes a remainder 0..3 and returns 3..6. max must
	 * exceed min, since an equal pair divides by zero.
	 */
	public static int randomRange(int min, final int max)
	{
		min += Math.abs(random.nextInt()) % (max - min);
		return min;
	}

	public static int nextRandom()
	{
		return random.nextInt();
	}

	/**
	 * Reads record 1 from the store named id followed by slot, so id "save" and slot 2 open
	 * "save2". The store is opened without creating it, so a missing store or any read error
	 * yields null rather than an exception; closing is attempted in every case and its errors
	 * ignored.
	 */
	public static byte[] loadRecord(String id, int slot) throws Exception
	{
		byte[] data = null;
		id += slot;
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore(id, false);
			data = record.getRecord(1);
		} catch (Exception e)
		{
			try
			{
				record.closeRecordStore();
			} catch (Exception e2)
			{
			}
		}
		try
		{
			record.closeRecordStore();
		} catch (Exception e)
		{
		}
		return data;
	}

	/**
	 * Deleting first means the store is recreated empty, so the branch takes addRecord and the
	 * data lands in record 1, where loadRecord reads it. A write failure closes the store and
	 * rethrows.
	 */
	public static void saveRecord(String id, int slot, byte[] data)
			throws Exception
	{
		id += slot;
		try
		{
			RecordStore.deleteRecordStore(id);
		} catch (Exception e)
		{
		}
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore(id, true);
			if (record.getNumRecords() == 0)
				record.addRecord(data, 0, data.length);
			else
				record.setRecord(1, data, 0, data.length);
		} catch (Exception e)
		{
			try
			{
				record.closeRecordStore();
			} catch (Exception e2)
			{
			}
			throw e;
		}
		try
		{
			record.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Opens with create set to true, so querying the size creates the store if needed; any failure
	 * returns 0.
	 */
	public static int getStoreSizeAvailable(final String id)
	{
		RecordStore record = null;
		int freeSpace = 0;
		try
		{
			record = RecordStore.openRecordStore(id, true);
			freeSpace = record.getSizeAvailable();
		} catch (Exception e)
		{
			try
			{
				record.closeRecordStore();
			} catch (Exception e2)
			{
			}
		}
		try
		{
			record.closeRecordStore();
		} catch (Exception e)
		{
		}
		return freeSpace;
	}

	/**
	 * Screen.canvas is set and the splash image and text pack are loaded before the thread starts,
	 * because run and the screens use them at once; any failure replaces the canvas with an error
	 * form. The screen size is fixed at 240 by 320 rather than read from the device.
	 */
	public GameCanvas(final MIDlet app)
	{
		setFullScreenMode(true);
		running = false;
		pressedKeys = 0;
		lastKey = 0;
		wasHidden = false;
		introActive = true;
		stage = 0;
		try
		{
			Screen.canvas = this;
			screenWidth = 240;
			screenHeight = 320;
			display = Display.getDisplay(app);
			display.setCurrent(this);
			image = Image.createImage("/mw.png");
			Screen.loadTexts("/lang.pac");
			new Thread(this).start();
		} catch (Exception e)
		{
			showFatalError(e.toString());
		}
	}

	/**
	 * Fixed-pitch width: every character counts one sprite width, including characters drawGlyphs
	 * skips or draws with the system font.
	 */
	public static int textWidth(final byte fontIndex, final String s)
	{
		return charSets[fontIndex].width * s.length();
	}

	public static int lineHeightOf(final byte fontIndex)
	{
		return charSets[fontIndex].height;
	}

	public static void setColor(final Graphics g, final int color)
	{
		g.setColor(color);
	}

	public static void fillColorRect(final Graphics g, final int color,
			final int x, final int y, final int w, final int h)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Key state is dropped and the screen reset so presses made before the canvas was hidden do
	 * not carry over.
	 */
	public final void showNotify()
	{
		clearKeys();
		if (screen != null)
			screen.reset();
	}

	/**
	 * Suspends the game and stops music; song 0 is remembered for replay only when music is
	 * enabled and it is the current song.
	 */
	public final void hideNotify()
	{
		clearKeys();
		if (screen != null)
		{
			if (!wasHidden)
			{
				suspended = true;
				if (settingsOn[2] && currentSongIndex == 0)
				{
					savedSong = currentSongIndex;
					savedSongLoops = currentSongLoops;
				}
				stopMusic();
			}
			if (!screenHidden)
				wasHidden = false;
		} else
			suspended = true;
	}

	/**
	 * Shifts the origin by the text's full or half width and height, because drawGlyphs always
	 * draws from the top-left; with RIGHT, four characters in a 6-pixel-wide font start 24 pixels
	 * left of x.
	 */
	public static void drawAligned(final Graphics g, final String text, int x,
			int y, final int fontIndex, final int anchor)
	{
		if ((anchor & Graphics.RIGHT) != 0)
			x -= textWidth((byte) fontIndex, text);
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= textWidth((byte) fontIndex, text) / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeightOf((byte) fontIndex);
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeightOf((byte) fontIndex) / 2;
		drawGlyphs(g, text, x, y, fontIndex);
	}

	/**
	 * Each in-range character becomes a sprite frame or, when its index is -1, a one-byte string
	 * in the Graphics's current font; x advances by the width actually drawn, so mixed runs stay
	 * contiguous.
	 */
	public static void drawGlyphs(final Graphics g, final String text, int x,
			final int y, final int fontIndex)
	{
		for (int length = text.length(), i = 0; i < length; ++i)
		{
			char ch;
			if ((ch = text.charAt(i)) < LOW_CHARS[fontIndex]
					|| ch > HIGH_CHARS[fontIndex])
				continue;
			byte index;
			if ((index = CHAR_INDICES[fontIndex][ch
					- LOW_CHARS[fontIndex]]) != -1)
			{
				charSets[fontIndex].setFrame(index);
				charSets[fontIndex].render(g, x, y);
				x += charSets[fontIndex].width;
			} else
			{
				final byte[] bytes = { (byte) ch };
				final String str = new String(bytes);
				g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
				x += g.getFont().stringWidth(str);
			}
		}
	}

	/**
	 * Four copies shifted one pixel left, right, up and down in the outline color, then the fill
	 * copy on top, give a one-pixel border.
	 */
	public static void drawOutlined(final Graphics g, final String s,
			final int x, final int y, final int outline, final int fill,
			final int anchor)
	{
		g.setColor(outline);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(fill);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the string twice, clipped first to the top third of lineHeight and then to the rest,
	 * each pass in its own color. The clip set here replaces the caller's rather than narrowing
	 * it, and is restored at the end. Anchor 21 is TOP|LEFT plus the HCENTER bit, and subtracting
	 * 1 leaves TOP|LEFT; 25 likewise becomes TOP|RIGHT, and any anchor other than 21 starts the
	 * band at x minus the width.
	 */
	public static void drawGradientText(final Graphics g, final String s,
			final int x, final int y, final int topColor, final int bottomColor,
			final int anchor)
	{
		final int cx = g.getClipX(), cy = g.getClipY();
		final int cw = g.getClipWidth(), ch = g.getClipHeight();
		final int w = font.stringWidth(s);
		final int startX = (anchor == 21) ? x : (x - w);
		g.setColor(topColor);
		g.setClip(startX, y, w, lineHeight / 3 + 0);
		g.drawString(s, x, y, anchor - 1);
		g.setColor(bottomColor);
		g.setClip(startX, y + lineHeight / 3, w, lineHeight * 2 / 3 + 0);
		g.drawString(s, x, y, anchor - 1);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Same two-band drawing with fixed colors, but only for anchors 21 and 25; any other anchor
	 * falls back to one plain drawString.
	 */
	public static void drawTwoToneText(final Graphics g, final String s,
			final int x, final int y, final int anchor)
	{
		if (anchor == 21 || anchor == 25)
		{
			final int cx = g.getClipX(), cy = g.getClipY();
			final int cw = g.getClipWidth(), ch = g.getClipHeight();
			final int w = font.stringWidth(s);
			final int startX = (anchor == 21) ? x : (x - w);
			g.setColor(16739842);
			g.setClip(startX, y, w, lineHeight / 3 + 0);
			g.drawString(s, x, y, anchor - 1);
			g.setColor(16776960);
			g.setClip(startX, y + lineHeight / 3, w, lineHeight * 2 / 3 + 0);
			g.drawString(s, x, y, anchor - 1);
			g.setClip(cx, cy, cw, ch);
		} else
			g.drawString(s, x, y, anchor);
	}

	/**
	 * Keys are cleared and the new screen reset before it is installed, so its first update sees
	 * no stale input.
	 */
	public final void setScreen(final Screen newScreen)
	{
		clearKeys();
		newScreen.reset();
		screen = newScreen;
	}

	/**
	 * serviceRepaints blocks until paint has run, so the next update never overlaps a render.
	 */
	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Paints the current splash image centered, then 11 white strips at a 16-pixel pitch, each
	 * stripWidth wide; as run shrinks stripWidth the gaps widen and reveal the image. Stage 1
	 * keeps the previous image when the second one fails to load, because that error is swallowed.
	 */
	private void drawStage(final Graphics g)
	{
		switch (stage)
		{
		case 0:
			if (image != null)
				g.drawImage(image, screenWidth / 2, screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			for (int i = 0; i < 11; ++i)
			{
				g.setColor(16777215);
				g.fillRect(0 + i * 16, 0, stripWidth, screenHeight);
			}
			break;
		case 1:
			g.drawImage(image, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			for (int i = 0; i < 11; ++i)
			{
				g.setColor(16777215);
				g.fillRect(0 + i * 16, 0, stripWidth, screenHeight);
			}
			break;
		}
	}

	public final void paint(final Graphics g)
	{
		if (introActive)
		{
			drawStage(g);
			return;
		}
		if (suspended)
		{
			g.setFont(font);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			// screenHeight - baseline >> 1 parses as (screenHeight - baseline) / 2, since shift
			// binds looser than minus, which centers the text vertically.
			g.drawString(Screen.getText(33), screenWidth >> 1,
					screenHeight - baseline >> 1,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		screen.render(g);
	}

	/**
	 * The device codes -1 to -5 map to the same bits, 1, 2, 4, 8 and 16, as keys 2, 8, 4, 6 and 5,
	 * so both controls act alike; -6 and -7 take whatever GameCore assigns; any other key yields
	 * 0, which sets no bits.
	 */
	public final int getGameAction(final int keyCode)
	{
		int action = 0;
		switch (keyCode)
		{
		case -1:
			action = 1;
			break;
		case -2:
			action = 2;
			break;
		case -3:
			action = 4;
			break;
		case -4:
			action = 8;
			break;
		case -5:
			action = 16;
			break;
		case -6:
			action = GameCore.keyPrimary;
			break;
		case -7:
			action = GameCore.keySecondary;
			break;
		case KEY_NUM0:
			action = 32;
			break;
		case KEY_NUM1:
			action = 64;
			break;
		case KEY_NUM2:
			action = 1;
			break;
		case KEY_NUM3:
			action = 128;
			break;
		case KEY_NUM4:
			action = 4;
			break;
		case KEY_NUM5:
			action = 16;
			break;
		case KEY_NUM6:
			action = 8;
			break;
		case KEY_NUM7:
			action = 256;
			break;
		case KEY_NUM8:
			action = 2;
			break;
		case KEY_NUM9:
			action = 512;
			break;
		}
		return action;
	}

	/**
	 * Reverses the number-key half of getGameAction to name the key for a single action bit; an
	 * action with no listed key leaves code at 0.
	 */
	public final String keyNameOf(final int action)
	{
		int code = 0;
		switch (action)
		{
		case 1:
			code = KEY_NUM2;
			break;
		case 2:
			code = KEY_NUM8;
			break;
		case 4:
			code = KEY_NUM4;
			break;
		case 8:
			code = KEY_NUM6;
			break;
		case 16:
			code = KEY_NUM5;
			break;
		case 32:
			code = KEY_NUM0;
			break;
		case 64:
			code = KEY_NUM1;
			break;
		case 128:
			code = KEY_NUM3;
			break;
		case 256:
			code = KEY_NUM7;
			break;
		case 512:
			code = KEY_NUM9;
			break;
		}
		return super.getKeyName(code);
	}

	/**
	 * While suspended only the star key does anything: it resumes and arms songTimer so a saved
	 * song restarts 10 frames later, and that press is not passed on.
	 */
	public final void keyPressed(final int keyCode)
	{
		if (suspended)
		{
			if (keyCode == KEY_STAR)
			{
				suspended = false;
				songTimer = 10;
			}
			return;
		}
		final int action = getGameAction(keyCode);
		pressKey(action);
		if (screen != null)
			screen.onKey(action);
	}

	public final boolean anyKeyHeld()
	{
		return pressedKeys != 0;
	}

	public final void clearKeys()
	{
		lastKey = (pressedKeys = (heldKeys = 0));
	}

	/**
	 * Returns whether the action was latched and unlatches it, so each press is reported once
	 * however long the key stays down.
	 */
	public final boolean consumeKey(final int bit)
	{
		final boolean held = (heldKeys & bit) != 0x0;
		heldKeys &= ~bit;
		return held;
	}

	public final boolean isKeyHeld(final int bit)
	{
		return (pressedKeys & bit) != 0x0;
	}

	public final void keyReleased(final int keyCode)
	{
		releaseKey(getGameAction(keyCode));
	}

	/**
	 * True when action is still the latest key and 400 ms have passed since it was pressed; a
	 * release or a newer press ends it.
	 */
	public final boolean isLongPress(final int action)
	{
		return lastKey == action
				&& System.currentTimeMillis() - lastKeyTime >= 400L;
	}

	public final void pressKey(final int action)
	{
		lastKey = action;
		lastKeyTime = System.currentTimeMillis();
		pressedKeys |= action;
		heldKeys |= action;
	}

	/**
	 * heldKeys is left alone so a short press is not lost before consumeKey sees it.
	 */
	public final void releaseKey(final int action)
	{
		if (action == lastKey)
			lastKey = 0;
		pressedKeys &= ~action;
	}

	/**
	 * Stops the loop and shows a form whose only command, Exit, reaches commandAction and ends the
	 * midlet.
	 */
	private void showFatalError(final String message)
	{
		stopRunning();
		final Form form = new Form("Fatal error!");
		form.append(message);
		form.addCommand(new Command("Exit", Command.EXIT, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void stopRunning()
	{
		running = false;
	}

	/**
	 * Must run before drawGlyphs, textWidth or lineHeightOf use charSets; the second arguments, 12
	 * and 13, are one more than the highest frame index in each CHAR_INDICES row.
	 */
	public static void initCharSets() throws Exception
	{
		charSets[0] = new Sprite("chars", (byte) 12, (byte) 0, (byte) 6,
				(byte) 7, true);
		charSets[1] = new Sprite("lchars", (byte) 13, (byte) 0, (byte) 8,
				(byte) 11, true);
	}

	public final void run()
	{
		try
		{
			// Each intro stage narrows the strips 16 times at 62 ms, about one second, then holds
			// one more second; stage 1 first loads the second image.
			while (stage < 2)
			{
				stripWidth = 16;
				try
				{
					switch (stage)
					{
					case 1:
						image = Image.createImage("/company.png");
						break;
					}
				} catch (Exception ex)
				{
				}
				while (stripWidth > 0)
				{
					--stripWidth;
					repaint();
					serviceRepaints();
					Thread.sleep(62L);
				}
				Thread.sleep(1000L);
				++stage;
			}
			if (stage >= 2)
			{
				stage = 0;
				introActive = false;
				image = null;
			}
			settingNames = new String[]
			{ "战斗动画", "游戏振动" };
			// The core is assigned directly rather than through setScreen, so reset is not called
			// here; running is set before init.
			final GameCore core = new GameCore(display);
			screen = core;
			running = true;
			core.init();
			while (running)
			{
				final long frameStart = System.currentTimeMillis();
				// Nothing updates while the canvas is not shown or the game is suspended, but the
				// frame timing still runs.
				if (isShown() && !suspended)
				{
					if (savedSong >= 0 && --songTimer <= 0)
					{
						playSong(savedSong, savedSongLoops);
						savedSong = -1;
					}
					screen.update();
					repaintNow();
				}
				// Aims for 65 ms per frame and always sleeps at least 10 ms: a 40 ms frame sleeps
				// 25, a 70 ms frame sleeps 10.
				int delay = 65 - (int) (System.currentTimeMillis() - frameStart);
				if (delay < 10)
					delay = 10;
				if (delay > 0)
				{
					try
					{
						Thread.sleep(delay);
					} catch (Exception e2)
					{
					}
				}
			}
			// Reached only after stopRunning; the thread then ends the midlet.
			if (GameMidlet.instance != null)
			{
				GameMidlet.instance.notifyDestroyed();
				GameMidlet.instance.destroyApp(false);
			}
		} catch (Exception ex2)
		{
			System.out.println(ex2.toString());
		}
	}

	/**
	 * Reads three packed files in order: a name table of an int count and that many UTF strings, a
	 * blob file whose entries follow the name order, and a file of exactly ten int-prefixed blobs
	 * for stageData. A read error in a file is printed and swallowed, leaving whatever was not yet
	 * read null.
	 */
	public static void loadResources() throws Exception
	{
		InputStream inputStream = GameMidlet.instance.getClass()
				.getResourceAsStream("/string.pac");
		DataInputStream dataInput = new DataInputStream(inputStream);
		try
		{
			int length = dataInput.readInt();
			dataNames = new String[length];
			for (int i = 0; i < dataNames.length; ++i)
				dataNames[i] = dataInput.readUTF();
			dataInput.close();
			inputStream.close();
			inputStream = null;
			dataInput = null;
			System.gc();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			System.gc();
		}
		dataBlobs = new byte[dataNames.length][];
		inputStream = GameMidlet.instance.getClass().getResourceAsStream(
				"/game.dav");
		dataInput = new DataInputStream(inputStream);
		try
		{
			// each entry is a big-endian length followed by its bytes
			for (int i = 0; i < dataNames.length; ++i)
			{
				// Assembles the four length bytes most significant first; bytes 00 00 01 02 give
				// 258.
				int length = (dataInput.read() & 0xFF) << 24;
				length |= (dataInput.read() & 0xFF) << 16;
				length |= (dataInput.read() & 0xFF) << 8;
				length |= (dataInput.read() & 0xFF);
				dataBlobs[i] = new byte[length];
				dataInput.readFully(dataBlobs[i]);
			}
			dataInput.close();
			inputStream.close();
			inputStream = null;
			dataInput = null;
			System.gc();
		} catch (Exception ex2)
		{
			ex2.printStackTrace();
			System.gc();
		}
		stageData = new byte[10][];
		inputStream = GameMidlet.instance.getClass().getResourceAsStream(
				"/string.pa");
		dataInput = new DataInputStream(inputStream);
		try
		{
			for (int i = 0; i < stageData.length; ++i)
			{
				int length = dataInput.readInt();
				stageData[i] = new byte[length];
				dataInput.readFully(stageData[i]);
			}
			dataInput.close();
			inputStream.close();
			inputStream = null;
			dataInput = null;
			System.gc();
		} catch (Exception ex3)
		{
			ex3.printStackTrace();
			System.gc();
		}
	}

	/**
	 * Linear search by exact name; an unknown name returns null, which openResource cannot wrap in
	 * a stream.
	 */
	public static byte[] findData(final String name) throws Exception
	{
		for (int i = 0; i < dataNames.length; ++i)
			if (name.equals(dataNames[i]))
				return dataBlobs[i];
		return null;
	}

	public static InputStream openResource(final String name) throws Exception
	{
		return new ByteArrayInputStream(findData(name));
	}

	/**
	 * Only the fatal-error form registers this listener, and its single command exits.
	 */
	public final void commandAction(final Command command,
			final Displayable displayable)
	{
		GameMidlet.instance.notifyDestroyed();
	}

	/**
	 * Stops and rewinds the player and drops the reference; the Player stays in players for reuse,
	 * and currentSongIndex is kept.
	 */
	public static void stopMusic()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.setMediaTime(0L);
				player = null;
				currentSongLoops = -1;
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * An index whose song did not load returns without touching the current player; otherwise the
	 * current player is stopped even when music is off. A loop count of 0 becomes -1, which Player
	 * treats as endless. While suspended the request is stored for run to replay instead of
	 * started. Any exception, including a bad index, is swallowed.
	 */
	public static void playSong(final int index, int loops)
	{
		try
		{
			if (!songReady[index])
				return;
			if (player != null)
			{
				player.stop();
				player.setMediaTime(0L);
			}
			// Only index 2 of settingsOn gates music.
			if (settingsOn[2])
			{
				if (loops == 0)
					loops = -1;
				if (suspended)
				{
					savedSong = index;
					savedSongLoops = loops;
				} else
				{
					player = players[index];
					player.setLoopCount(loops);
					player.start();
					currentSongIndex = index;
					currentSongLoops = loops;
				}
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Must run before loadSong or playSong, which index these arrays.
	 */
	public static void initSongs()
	{
		players = new Player[songNames.length];
		songReady = new boolean[songNames.length];
	}

	/**
	 * songReady is cleared first so a failed load leaves the song marked unavailable; realize and
	 * prefetch happen here so a later start has less to do. The resource name has no leading
	 * slash, so Class.getResourceAsStream resolves it relative to the class's package.
	 */
	public static void loadSong(final int index)
	{
		try
		{
			songReady[index] = false;
			final InputStream inputStream = GameMidlet.instance.getClass()
					.getResourceAsStream(songNames[index] + ".mid");
			players[index] = Manager.createPlayer(inputStream, "audio/midi");
			players[index].realize();
			players[index].prefetch();
			songReady[index] = true;
		} catch (Exception ex)
		{
		}
	}
}
