/*
 * Wraps an Image as a drawable sprite: a whole image loaded from a resource or from GameCanvas
 * data bytes, or a frame cut from a sheet by offset and size. Frames share their parent's Image
 * and draw by clipping to the frame rectangle and shifting the sheet. setAnchor stores an offset
 * that every draw adds to the target point.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

	public SpriteImage(String filename, boolean isGame) throws Exception {
		if(!isGame)
			image = Image.createImage((new StringBuffer()).append("/").append(filename).append(".png").toString());
		else {
			byte b[];
			// If no data is found, image stays null and getWidth below throws.
			if(image == null && (b = GameCanvas.findData(filename)) != null) {
				image = Image.createImage(b, 0, b.length);
			}
		}
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		isSubImage = false;
	}

	public SpriteImage(String filename, int level) throws Exception {
		isSubImage = false;
		if(image == null && filename.equals("intro")) {
			byte b[] = GameCanvas.findData((new StringBuffer()).append(filename).append(level).toString());
			image = Image.createImage(b, 0, b.length);
		}
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		isSubImage = false;
	}

	public SpriteImage(SpriteImage img, int column, int row, int frameW, int frameH) {
		isSubImage = false;
		image = img.image;
		width = frameW;
		height = frameH;
		// Parent offsets are added, so a frame of a frame stays in place: column 2, frameW 16,
		// parent srcX 8 gives srcX 40.
		srcX = (column * frameW) + img.srcX;
		srcY = (row * frameH) + img.srcY;
		isSubImage = true;
	}

	public SpriteImage(SpriteImage src, int transformHint) {
		isSubImage = false;
		image = src.image;
		width = src.width;
		height = src.height;
		anchorX = src.anchorX;
		anchorY = src.anchorY;
		srcX = src.srcX;
		srcY = src.srcY;
		isSubImage = src.isSubImage;
		transform = transformHint;
	}

	public final void setAnchor(int anchor, int rx, int ry) {
		if(isSubImage)
			return;
		// 0xd keeps LEFT, RIGHT and HCENTER bits; 0x32 keeps TOP, BOTTOM and VCENTER.
		int horiz = anchor & 0xd;
		int vert = anchor & 0x32;
		
		// Transform 1 mirrors horizontally and 2 vertically, so the anchor side is swapped to
		// match.
		if(transform == 1) {
			if((horiz & Graphics.LEFT) != 0)
				horiz = Graphics.RIGHT;
			else
			if((horiz & Graphics.RIGHT) != 0)
				horiz = Graphics.LEFT;
		} else 
			if(transform == 2) {
			if((vert & Graphics.TOP) != 0)
				vert = Graphics.BOTTOM;
			else
			if((vert & Graphics.BOTTOM) != 0)
				vert = Graphics.TOP;
		}
		int finalAnchor = horiz | vert;
		if((finalAnchor & Graphics.RIGHT) != 0) {
			anchorX = rx - width;
		} else
		if((finalAnchor & Graphics.HCENTER) != 0) {
			// Shift binds after subtraction: rx 10, width 20 gives (10 - 20) >> 1 = -5.
			anchorX = rx - width >> 1;
		}
		if((finalAnchor & Graphics.BOTTOM) != 0) {
			anchorY = ry - height;
		} else
		if((finalAnchor & Graphics.VCENTER) != 0) {
			anchorY = ry - height >> 1;
		}
	}

	public final void translate(int dx, int dy) {
		anchorX += dx;
		anchorY += dy;
	}

	public final void draw(Graphics g, int x, int y) {
		// 0x14 is TOP | LEFT.
		drawAligned(g, x, y, 0x14);
	}

	public final void drawAligned(Graphics g, int x, int y, int anchor) {
		// Frames align themselves, since the sheet is drawn with anchor 0.
		if(isSubImage) {
			if((anchor & Graphics.RIGHT) != 0)
				x -= width;
			else
			if((anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;
			if((anchor & Graphics.BOTTOM) != 0)
				y -= height;
			else
			if((anchor & Graphics.VCENTER) != 0)
				y -= height >> 1;
			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipW = g.getClipWidth();
			int prevClipH = g.getClipHeight();
			int dx = x + anchorX;
			int dy = y + anchorY;
			// Clip to the frame and shift the sheet so only this frame shows
			g.clipRect(dx, dy, width, height);
			g.drawImage(image, dx - srcX, dy - srcY, 0);
			// Restores the caller's clip so later drawing is not cut to this frame.
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		} else {
			// Graphics applies the anchor here; only the stored offset is added.
			g.drawImage(image, x + anchorX, y + anchorY, anchor);
		}
	}

	public Image image;
	private boolean isSubImage;
	private int srcX;
	private int srcY;
	public int width;
	public int height;
	private int anchorX;
	private int anchorY;
	public int transform;
	public static Hashtable imageCache = new Hashtable();
}
