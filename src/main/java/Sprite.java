/*
 * Holds animation frames for one on-screen object and moves and draws them, with a kind code
 * choosing among frame animation, fixed-point particle bursts, a short moving line, bouncing text
 * and a two-colour bar. Frames are loaded as numbered images or cut from one tile sheet, then
 * reached through an order array that maps animation steps to frame slots. Effects are built by
 * create or createText; update is then called once per tick, adding 50 to time, and drawing goes
 * through render, draw or drawEffect. Copies made by the copy constructor share frames, order and
 * grid with their source.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	public SpriteImage [] frames;
	/**
	 * Maps each animation step to an index into frames; several steps may name the same frame, and
	 * setOrder replaces it and restarts at step 0.
	 */
	private byte [] order;

	public int frameIndex = 0;
	public int x = 0;
	public int y = 0;
	public boolean visible = true;
	public int width, height;
	public byte [][] grid;
	/**
	 * Running sum of accel; kind 5 keeps it at or below zero and resets it to zero at each bounce.
	 */
	public int fallAcc;
	/**
	 * Selects update and draw behaviour: 2 and 4 are particle bursts, 3 a moving line, 5 bouncing
	 * text, 6 a flashing bar, anything else frame animation, where only kind 0 counts down
	 * repeats.
	 */
	public byte kind = 0;
	/**
	 * -1 loops for ever, 0 holds the current frame, a positive count ends a kind 0 animation after
	 * that many passes; for kind 5, -1 means still bouncing.
	 */
	public int repeats = -1;
	public int time;
	public int delay;
	public int dx;
	public int dy;
	public int accel;
	public boolean alive = true;
	public boolean removeAtEnd;
	public boolean pinned;
	/**
	 * Counts down each update; while above zero the frame is drawn with a random jitter.
	 */
	public int flashing = -1;
	public String text;
	public int fontIndex;

	// particle positions and velocities, fixed point with 10 fractional bits
	public int [][]pieces;
	public short [][]vel;
	public int particleColor = 0xffe000;
	public byte [] particleSizes;
	public boolean [] live;

	public Sprite(String ref, byte count, boolean isGame) throws Exception{
		init(ref, count, (byte)1, (byte)0, (byte)0, isGame);
	}

	public Sprite(String ref, byte count, byte mode, byte tileW, byte tileH, boolean isGame) throws Exception{
		init(ref, count, mode, tileW, tileH, isGame);
	}

	/**
	 * mode 0 loads count images named ref plus the index (ref "bolt", count 3 gives "bolt0",
	 * "bolt1", "bolt2"), takes size from tileW and tileH and builds an identity order; mode 1
	 * loads the same way but sets neither size nor order; mode 2 cuts one sheet into tiles.
	 */
	private void init(String ref, byte count, byte mode, byte tileW, byte tileH, boolean isGame) throws Exception{
		frames = new SpriteImage[count];

		if(mode == 0){
			width = tileW;
			height = tileH;

			SpriteImage [] loaded = new SpriteImage[count];

			for(int i=0; i<count; i++){
				StringBuffer name = new StringBuffer(ref);

				name.append(i);
				loaded[i] = new SpriteImage(name.toString(), isGame);
			}


			for(int i=0; i<count; i++){
				frames[i] = new SpriteImage(loaded[i], 0);
			}


			order = new byte[count];
			for(byte i=0; i<count; i++) order[i] = i;
		}
		else if(mode == 1){
			SpriteImage [] loaded = new SpriteImage[count];

			for(int i=0; i<count; i++){
				StringBuffer name = new StringBuffer(ref);

				name.append(i);
				loaded[i] = new SpriteImage(name.toString(), isGame);
			}

			for(int i=0; i<count; i++){
				frames[i] = new SpriteImage(loaded[i], 0);
			}

		}
		else if(mode == 2){
			width = tileW;
			height = tileH;

			byte tiles = count;

			// These two sheets have fixed tile counts independent of count, because their frames
			// map onto fewer tiles below.
			if(ref.equals("action_icons")) tiles = 7;
			else if(ref.equals("small_spark")) tiles = 3;

			SpriteImage [] loaded = new SpriteImage[tiles];

			SpriteImage f = new SpriteImage(ref, isGame);

			// Tiles are cut row by row: a 64x32 sheet with 16x16 tiles gives 4 across and 2 down,
			// and row 1, column 2 lands at index 6; the sheet must not hold more tiles than loaded
			// has room for.
			int pw = f.width / width;
			int ph = f.height / height;

			int tileIndex = 0;
			for(int i=0; i<ph; i++){
				for(int j=0; j<pw; j++){
					loaded[tileIndex] = new SpriteImage(f, j, i, width, height);
					tileIndex++;
				}
			}

			// these sheets map frames onto a shorter set of tiles
			if(ref.equals("action_icons")){
				// Unset entries stay 0, so frame slots 0 and 5 show tile 0; count must not exceed
				// 11.
				byte [] indices = new byte[11];

				indices[1] = 1;
				indices[2] = 1;
				indices[3] = 1;
				indices[4] = 3;
				indices[6] = 2;
				indices[7] = 5;
				indices[8] = 3;
				indices[9] = 4;
				indices[10] = 6;

				for(int i=0; i<count; i++) frames[i] = new SpriteImage(loaded[indices[i]], 0);
			}
			else if(ref.equals("small_spark")){

				// Frames 0 to 4 show tiles 0, 1, 2, 1, 0, going up the strip and back.
				byte [] indices = new byte[5];

				indices[1] = 1;
				indices[2] = 2;
				indices[3] = 1;

				for(int i=0; i<count; i++) frames[i] = new SpriteImage(loaded[indices[i]], 0);
			}
			else{
				for(int i=0; i<count; i++) frames[i] = new SpriteImage(loaded[i], 0);
			}

			order = new byte[count];
			for(byte i=0; i<count; i++) order[i] = i;
		}
	}

	/**
	 * Shares the frames, order and grid arrays rather than copying them, so element changes
	 * through one sprite show in the other; kind, repeats, time and effect fields start at their
	 * defaults.
	 */
	public Sprite(Sprite s){
		this.frames = s.frames;
		this.order = s.order;
		this.frameIndex = s.frameIndex;
		this.x = s.x;
		this.y = s.y;
		this.fallAcc = s.fallAcc;
		this.visible = s.visible;
		this.width = s.width;
		this.height = s.height;
		this.delay = s.delay;
		this.grid = s.grid;
	}

	/**
	 * Frameless sprite for text and particle effects; order stays null, so step-based frame
	 * methods need frames set first.
	 */
	public Sprite(int w, int h){
		this.width = w;
		this.height = h;
	}

	private Sprite(){}

	public final int frameCount(){
		return order.length;
	}

	public final int frameTotal(){
		return frames.length;
	}

	public final void setFrame(int frm){
		// Steps at or past the end of order are ignored, keeping the current step.
		if(frm < order.length) frameIndex = (byte)frm;
	}

	public final void setPixelPosition(int x, int y){
		// The short cast wraps coordinates outside -32768..32767.
		this.x = (short)x;
		this.y = (short)y;
	}

	/**
	 * update relies on the wrap to 0 to detect a finished pass.
	 */
	public final void nextFrame(){
		frameIndex++;
		if(frameIndex >= order.length){
			frameIndex = 0;
		}
	}

	public final void setOrder(byte [] nOrder){
		order = nOrder;
		frameIndex = 0;
		time = 0;
	}

	/**
	 * i indexes frames directly, not through order; kinds 2, 3 and 4 ignore i and anchor and draw
	 * through drawEffect.
	 */
	public final void draw(Graphics g, int i, int ox, int oy, int anchor){
		if(kind == 2 || kind == 4 || kind == 3) drawEffect(g, ox, oy);
		else{
			if(!visible) return;
				 ox += x;
				 oy += y;
				 frames[i].drawAligned(g, ox, oy, anchor);
		}
	}

	/**
	 * mode -1 mirrors horizontally: with anchor 36 (Graphics.BOTTOM|LEFT) it lifts the image by
	 * its height so (x3, y3) is the bottom-left corner, otherwise it shifts left by the width so
	 * the point is the top-right corner; mode -2 rotates 180 degrees; other modes draw unchanged.
	 */
	public final void drawFlagged(Graphics g, int i, int ox, int oy, byte mode, int anchor){
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int x3 = x + ox;
		int y3 = y + oy;

		if(mode == -1){
			if(anchor == 36) dg.drawImage(frames[i].image, x3, y3 - frames[i].height, 0, DirectGraphics.FLIP_HORIZONTAL);
			else dg.drawImage(frames[i].image, x3 - frames[i].width, y3, 0, DirectGraphics.FLIP_HORIZONTAL);
		}
		else if(mode == -2) dg.drawImage(frames[i].image, x3, y3, anchor, DirectGraphics.ROTATE_180);
		else g.drawRegion(frames[i].image, 0, 0, frames[i].width, frames[i].height, 0, x3, y3, anchor);
	}

	public final void drawOrdered(Graphics g, int x, int y, int anchor){
		draw(g, order[frameIndex], x, y, anchor);
	}

	public void render(Graphics g, int x, int y){
		// Anchor 20 is Graphics.TOP|LEFT.
		drawOrdered(g, x, y, 20);
	}

	public void drawEffect(Graphics g, int ox, int oy){
		try{
		// Shifting right by 10 turns fixed point into pixels: a piece at 5120 lies 5 pixels from
		// the sprite.
		if(kind == 2 || kind == 4){
			g.setColor(particleColor);

			for(int i=0; i<5; i++){
				if(live[i]) g.fillRect((pieces[i][0] >> 10) + ox + x, (pieces[i][1] >> 10) + oy + y, particleSizes[i], particleSizes[i]);
			}
		}
		else if(kind == 6){
			// Colour alternates with frameIndex, which update toggles; positive dx draws a
			// 30-pixel-high bar from a round end at x to the right screen edge, otherwise from the
			// left edge to a round end at x, using x and y without ox and oy.
			if(frameIndex == 0) g.setColor(0xefd700);
			else g.setColor(0xffffff);
			if(dx > 0){
				int f2 = 15;
				g.fillArc(x, y - f2, 2*f2, 2*f2, 0, 360);
				f2 = x + f2;
				g.fillRect(f2, y-15, GameCanvas.screenWidth - f2, 30);
			}
			else{
				g.fillArc(x - 30, y - 15, 2*15, 2*15, 0, 360);
				g.fillRect(0, y - 15, x - 15, 30);
			}

		}
		else if(kind == 3){
			 g.setColor(0x000000);

			 // A 4-pixel line tilted up toward the direction of dx, drawn without the offset.
			 if(dx > 0) g.drawLine(x, y, x+4, y - 2);
			 else g.drawLine(x - 4, y - 2, x, y);
		}
		else{
			if(!visible) return;
			int x2 = x + ox;
			int y2 = y + oy;

			if(text != null){
				GameCanvas.drawAligned(g, text, x2, y2, fontIndex, 1|32);
			}
			else{
				// shake while flashing
				if(flashing > 0){
					x2 += GameCanvas.randomRange(-4, 5);
					y2 += GameCanvas.randomRange(-1, 2);
				}
				byte current = order[frameIndex];

				frames[current].draw(g, x2, y2);
			}
		}
		}
		catch(Exception e){
			System.out.println("wore");
		}
	}

	/**
	 * Sized from the font's line height and the text width; vel becomes the horizontal drift and
	 * yvel the starting accel of the bounce traced in update.
	 */
	public static Sprite createText(String s, int vel, int yvel, byte type){
		int f = GameCanvas.lineHeightOf(type);
		int w = GameCanvas.textWidth(type, s);
		Sprite t = new Sprite(w, f);

		t.fontIndex = type;
		t.text = s;
		t.dx = vel;
		t.accel = yvel;
		t.kind = 5;

		return t;
	}

	/**
	 * With a source sprite it copies frames and position; with null it builds a frameless effect,
	 * adding five random particles for types 2 and 4; every result is marked removeAtEnd.
	 */
	public static Sprite create(Sprite s, int dx, int dy, int accel, int repeats, int delay, byte type){
		 Sprite s2 = null;

		 if(s != null){
			 s2 = new Sprite(s);
		 }
		 else{
			 s2 = new Sprite(0, 0);
			 if(type == 2 || type == 4){
				 if(type == 4) s2.particleColor = 0xeeeeff;
				 s2.pieces = new int[5][2];
				 s2.vel = new short [5][2];
				 s2.particleSizes = new byte[5];
				 s2.live = new boolean[5];
				 for(int i=0; i<5; i++){
					 s2.live[i] = true;
					 if(type == 4){
						 // Each axis gets a whole-pixel speed from -3 to 3 (the remainder keeps
						 // nextInt's sign) in 10-bit fixed point, so at most 3072.
						 s2.vel[i][0] = (short)((GameCanvas.random.nextInt() % 4)<< 10);
						 s2.vel[i][1] = (short)((GameCanvas.random.nextInt() % 4)<< 10);
					 }
					 else{
						 // x speed from -4096 to 4095, about -4 to 4 pixels per update; y half
						 // that range.
						 s2.vel[i][0] = (short)(Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
						 s2.vel[i][1] = (short)(Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
					 }
					 // Each particle is 1 or 2 pixels square.
					 s2.particleSizes[i] = (byte)( Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
				 }
			 }
		 }

		 s2.kind = type;
		 s2.repeats = repeats;
		 s2.delay = delay;
		 s2.dx = dx;
		 s2.dy = dy;
		 s2.accel = accel;
		 s2.removeAtEnd = true;
		return s2;
	}

	public void update(){
		if(!alive) return;
		time += 50;
		if(flashing >= 0) flashing--;
		if(kind == 2 || kind == 4) updateParticles();
		else if(kind == 3){
			 setPixelPosition(x + dx, y + dy);
		}
		else if(kind == 5){
			// bouncing text: fall until it settles, then expire
			if(repeats == -1){
				setPixelPosition(x + dx, y);
				// With accel -3 fallAcc goes -3, -5, -6, -6, -5, -3, 0, then accel becomes -3/2 =
				// -1; the next bounce returns to 0 with accel 1, which halves to 0 and settles,
				// leaving 400 ms (8 updates) before expiry.
				fallAcc += accel;
				if(fallAcc < 0){
					accel++;
				}
				else{
					fallAcc = 0;
					accel = -accel / 2;
					if(accel == 0){
						repeats = 1;
						time = 0;
					}
				}
			}
			else if(time >= 400) alive = false;
		}
		else if(kind == 6){
			 // Toggles between the two bar colours each update and ends once time reaches delay.
			 frameIndex = (frameIndex + 1) % 2;
			 if(time >= delay) alive = false;
		}
		else{
			// Moves every update even while the frame is held; the step advances only once time
			// reaches delay, then time restarts, so delay 150 steps every third update.
			setPixelPosition(x + dx, y + dy);
			fallAcc += accel;

			if(repeats == 0) return;
			if(time < delay) return;

			nextFrame();
			// A pass ends when nextFrame wraps to 0; after the last counted pass the sprite stays
			// on its final step and, with removeAtEnd, is marked dead.
			if(kind == 0 && frameIndex == 0 && repeats > 0){
				repeats--;
				if(repeats <= 0){
					setFrame(frameCount() - 1);
					if(removeAtEnd) alive = false;
				}
			}

			time = 0;
		}
	}

	public final void updateParticles(){
		// Kind 2 fades by lowering red and green by 4 each update from 0xffe000.
		if(kind != 4) particleColor -= 0x040400;
		for(int i=0; i<5; i++){
			if(live[i]){
				// Kind 4 speeds shrink by 256 per update toward zero and, being whole pixels, land
				// on it exactly (3072 stops after 12 updates); other kinds fall with 256 added to
				// y speed each update.
				if(kind == 4){
					pieces[i][0] += vel[i][0];
					pieces[i][1] += vel[i][1];
					if(vel[i][0] < 0) vel[i][0] += 256;
					else if(vel[i][0] > 0) vel[i][0] -= 256;
					if(vel[i][1] < 0) vel[i][1] += 256;
					else if(vel[i][1] > 0)  vel[i][1] -= 256;
				}
				else{
					pieces[i][0] += vel[i][0];
					pieces[i][1] += vel[i][1];
					vel[i][1] += 256;
				}

			}
		}
		// The whole burst ends together once time reaches delay.
		if(time >= delay) alive = false;
	}

	public final void drawAnimation(Graphics g, int [][] clips, int [][][] framePieces, int [][][] anims, byte group, byte part, int x, int y){
		if(part < 0) return;
		// anims[group][part][1] names a layer in framePieces; a negative part draws nothing.
		int index = anims[group][part][1];
		drawLayer(g, clips, framePieces, index, x, y);
	}

	public final void drawLayer(Graphics g, int [][] clips, int [][][] framePieces, int layer, int x, int y){
		for(int i=0; i<framePieces[layer].length; i++) drawPiece(g, clips, x, y, framePieces[layer][i]);
	}

	/**
	 * Each position is {clip index, x offset, y offset, orientation} and each clips row {x, y,
	 * width, height} within frames[0]'s image; the clip is widened to a fixed 240x320 area and
	 * restored afterwards, and orientations other than 1 or -1 draw nothing.
	 */
	public final void drawPiece(Graphics g, int [][] clips, int x, int y, int [] position){
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		int oldX = g.getClipX();
		int oldY = g.getClipY();

		g.setClip(0, 0, 240, 320);


		int imgX = clips[position[0]][0];
		int imgY = clips[position[0]][1];
		int imgW = clips[position[0]][2];
		int imgH = clips[position[0]][3];

		if(position[3] == 1){
			int nx = x + position[1];
			int ny = y + position[2];

			g.drawRegion(frames[0].image, imgX, imgY, imgW, imgH, 0, nx, ny, 0);
		}
		else if(position[3] == -1){
			// mirrored piece: clip to its area and draw the whole image flipped
			int nx = x + position[1] - imgW;
			int ny = y + position[2];
			g.setClip(nx, ny, imgW, imgH);
			// In the flipped image the region starts at imageWidth - imgX - imgW: width 100, imgX
			// 10, imgW 20 puts it at 70..90, so drawing at nx - 70 lands it at nx while the clip
			// hides the rest.
			dg.drawImage(frames[0].image, nx - (frames[0].image.getWidth() - imgX - imgW), ny - imgY, 0, DirectGraphics.FLIP_HORIZONTAL);

		}

		g.setClip(oldX, oldY, oldW, oldH);
	}
}
