/*
 * GameCanvas calls reset when a screen is installed or shown, onKey on each press, and update and
 * render every frame; all four are empty here for subclasses to override. Static helpers hold the
 * text table, loaded once by loadTexts and read by 1-based id with %U substitution, and a word
 * wrapper that breaks after spaces or between CJK characters. A 360-entry sine table scaled to
 * 1024 is built by buildSineTable, which must run before sin or cos.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base class for game screens; handles key input, updates and rendering
public class Screen
{
	/**
	 * Set by the GameCanvas constructor before its thread starts.
	 */
	public static GameCanvas canvas;

	public int screenWidth;

	public int screenHeight;

	public int centerX;

	public int centerY;

	public static String[] texts;

	public static short[] sinTable;

	public static int sinTableSize;

	public static int cosFraction;

	public static int quarterTurn;

	static
	{
		Screen.sinTable = null;
		Screen.sinTableSize = 360;
		Screen.cosFraction = 0;
		Screen.quarterTurn = 0;
	}

	public Screen()
	{
		screenWidth = 240;
		screenHeight = 320;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
	}

	public void reset()
	{
	}

	public void onKey(final int action)
	{
	}

	public void update() throws Exception
	{
	}

	public void render(final Graphics g)
	{
	}

	/**
	 * Each outer pass builds one line; the inner loop extends it break by break until it grows
	 * wider than maxWidth, reaches a newline, or reaches the end. Too wide after several breaks
	 * backs off to the last fitting break; too wide on the first break cuts the word to its
	 * longest prefix narrower than maxWidth. A newline is stepped over so the next line starts
	 * after it, and every line is trimmed.
	 */
	public static String[] wrapText(final String str, final int maxWidth,
			final Font font)
	{
		final Vector<String> vec = new Vector<String>();
		String line = null;
		int start = 0;
		final int strLen = str.length();
		int lineEnd;
		do
		{
			lineEnd = start;
			final int newLineIdx = str.indexOf('\n', lineEnd);
			do
			{
				final int prevEnd = lineEnd;
				final String prevLine = line;
				lineEnd = findBreak(str, lineEnd);
				if (newLineIdx > -1 && newLineIdx < lineEnd)
					lineEnd = newLineIdx;
				line = str.substring(start, lineEnd);
				line = line.trim();
				if (font.stringWidth(line) > maxWidth)
				{
					if (prevEnd == start)
					{
						// a single word is too wide: cut it to fit
						for (int ch = line.length() - 1; ch > 0; --ch)
						{
							final String part = line.substring(0, ch);
							if (font.stringWidth(part) < maxWidth)
							{
								lineEnd = prevEnd + ch;
								line = part;
								break;
							}
						}
						break;
					}
					lineEnd = prevEnd;
					line = prevLine;
					break;
				}
				if (lineEnd == newLineIdx)
				{
					++lineEnd;
					break;
				}
			} while (lineEnd < strLen);
			vec.addElement(line);
			start = lineEnd;
		} while (lineEnd < strLen);
		final String[] lines = new String[vec.size()];
		vec.copyInto(lines);
		return lines;
	}

	/**
	 * A CJK character is a break by itself; otherwise the break falls just after the next space,
	 * or at the end, unless a CJK character comes earlier. For "ab cd" from 0 the space is at 2,
	 * so 3 is returned.
	 */
	private static int findBreak(final String text, int start)
	{
		if (isCjkChar(text.charAt(start)))
			return start + 1;
		int space;
		for (; (space = text.indexOf(32, start)) == 0; ++start)
		{
		}
		if (space == -1)
			space = text.length();
		else
			++space;
		for (int i = start + 1; i < space; ++i)
		{
			if (isCjkChar(text.charAt(i)))
				return i;
		}
		return space;
	}

	private static boolean isCjkChar(final int ch)
	{
		return (ch >= 11904 && ch < 44032)
				|| (ch >= 63744 && ch < 64256)
				|| (ch >= 65280 && ch < 65504);
	}

	/**
	 * Reads an int count, then that many UTF strings.
	 */
	public static int loadTexts(final String path) throws Exception
	{
		final InputStream in = GameMidlet.instance.getClass()
				.getResourceAsStream(path);
		final DataInputStream dis = new DataInputStream(in);
		Screen.texts = new String[dis.readInt()];
		for (int i = 0, len = Screen.texts.length; i < len; ++i)
		{
			Screen.texts[i] = dis.readUTF();
		}
		dis.close();
		return Screen.texts.length;
	}

	public static String getText(final int id)
	{
		return getTextOrFallback(id, false);
	}

	/**
	 * Ids are 1-based: id 33 reads texts[32]; an id above the table size returns "?: " with the
	 * id, such as "?: 41" for a 40-entry table.
	 */
	public static String getTextOrFallback(final int id, final boolean onNull)
	{
		if (id < Screen.texts.length + 1)
			return Screen.texts[id - 1];
		return "?: " + id;
	}

	public static String formatText(final int id, final String arg)
	{
		// Replaces only the first %U.
		return replaceAll(getText(id), "%U", arg, false);
	}

	public static String replaceAll(String text, final String pattern,
			final String replacement, final boolean replaceEvery)
	{
		int idx;
		while ((idx = text.indexOf(pattern)) != -1)
		{
			text = text.substring(0, idx) + replacement
					+ text.substring(idx + pattern.length());
			if (!replaceEvery)
				break;
		}
		return text;
	}

	/**
	 * Runs an integer rotation in one-degree steps: denom is 360 * 10000 / 2 / 31415 = 57, about
	 * degrees per radian, and velocity starts at 1024 * 57 as the scaled cosine. Tracing: entry 0
	 * is 0 and acc becomes 1024, entry 1 is 1024 / 57 = 17, entry 2 is 35, close to 1024 times the
	 * sine of 1 and 2 degrees.
	 */
	public static void buildSineTable()
	{
		Screen.quarterTurn = Screen.sinTableSize >> 2;
		Screen.sinTable = new short[Screen.sinTableSize];
		final int denom = Screen.sinTableSize * 10000 / 2 / 31415;
		int velocity = 1024 * denom;
		int acc = 0;
		for (int i = 0; i < Screen.sinTableSize; ++i)
		{
			final int x = acc / denom;
			Screen.sinTable[i] = (short) x;
			velocity -= x;
			acc += velocity / denom;
		}
		// The stepped oscillator drifts, so these two points are pinned. sinTableSize must
		// therefore be above 270.
		Screen.sinTable[180] = 0;
		Screen.sinTable[270] = -1024;
	}

	/**
	 * angle must be non-negative; the index wraps at 360 and each entry is one degree.
	 */
	public static short sin(final int angle)
	{
		final int idx = angle % 360;
		return Screen.sinTable[idx];
	}

	/**
	 * Reads a quarter turn ahead, since the cosine of a equals the sine of a + 90; cos(0) reads
	 * entry 90, near 1024.
	 */
	public static short cos(final int angle)
	{
		final int idx = (angle + Screen.quarterTurn) % 360;
		return Screen.sinTable[idx];
	}
}
