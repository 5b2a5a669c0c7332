/*
 * Plays one side of a paired battle animation. The first scene is built with no previous scene
 * (side 0). The second takes the first as previous, reuses its background sprites, and also reuses
 * its image tables when both units share a kind. The constructor picks per-kind sprites and frame
 * tables and places the unit and its effect on opposite halves of the stage. start() arms a timed
 * state machine that update() advances once per tick: wait, play action and effect frames with
 * shaking, ask the previous scene to pop up the score change, then wait and set finished. draw()
 * paints the scrolling background, this unit, the previous scene's unit in its paired sequence,
 * and the effect.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class FightScene {
	/**
	 * Image for this unit's body frames; for a second scene of the same kind it is the previous
	 * scene's object, shared by reference.
	 */
	private Sprite actionSprite;

	private Sprite effectSprite;

	/**
	 * Background images: only the first scene of a pair (side 0) builds them, and the second scene
	 * shares them.
	 */
	private Sprite cloudSprite;

	private Sprite sceneSprite;

	/**
	 * Horizontal offsets of the four cloud draws; each update adds 1 and wraps past viewWidth back
	 * to 0, and the constructor staggers their starting points.
	 */
	private int bgOffset1;

	private int bgOffset2;

	private int bgOffset3;

	private int bgOffset4;

	/**
	 * Step index into animSequences[actionType]; update moves it forward, and running past the
	 * last step ends the action phase.
	 */
	public byte animFrame = -1;

	/**
	 * Pattern for the partner's step used by vibrate(): indexed by shakeIndex modulo 4, so the
	 * partner shows step 0 for two ticks, then step 1 for two.
	 */
	private byte[] shakeSequence = new byte[] {0, 0, 1, 1};

	/**
	 * Step index into effectSequences[0]; it is -1 before the effect starts and is set to -127
	 * once it runs past the last step.
	 */
	private byte effectFrame = -1;

	/**
	 * Step shown by the previous scene's unit in its paired sequence; vibrate sets it and the end
	 * of the action phase resets it to 0.
	 */
	private byte partnerFrame = -1;

	private byte shakeIndex = 0;

	/**
	 * Hold countdowns set when the action phase begins; while positive, each tick decrements them
	 * and on two of every three values undoes that tick's advance.
	 */
	private byte frameDelay;

	private byte effectDelay;

	/**
	 * Index of the sequence this scene plays: 0 for the second scene, 2 for the first. Sequences 0
	 * and 2 are the long action ones, 1 and 3 the two-step ones, and 2 and 3 use the mirrored half
	 * of frameOffsets.
	 */
	public byte actionType;

	/**
	 * Per frame, the parts to draw; the second half repeats the first half with x negated and
	 * mirror -1.
	 */
	private int[][][] frameOffsets;

	/**
	 * Four-int rectangles laid out as x, y, width, height, addressed by the first value of each
	 * frameOffsets entry.
	 */
	private int[][] frameRects;

	/**
	 * Four sequences of pairs whose second value indexes frameOffsets; update reads only
	 * animSequences[0][0][0] as the tick unit for its holds.
	 */
	private int[][][] animSequences;

	/**
	 * Effect tables share the shape of the body tables; only sequence 0 exists, and draw always
	 * plays that one.
	 */
	private int[][][] effectOffsets;

	private int[][][] effectSequences;

	private int[][] effectRects;

	/**
	 * Step passed to the extra kind-0 draw; it is -1 at construction and is reset to -1 when the
	 * action phase ends.
	 */
	private byte hitFrame = -1;

	/**
	 * Score shown while counting: starts at baseScore and, after the popup, drops by 2 per tick
	 * toward targetScore.
	 */
	private byte displayedScore;

	/**
	 * Builds a text sprite of targetScore minus baseScore, with a leading + only when positive.
	 * For example, base 10 with target 12 gives +2, target 7 gives -3, and equal values give 0.
	 * The sprite sits at this scene's bodyPos with 60 added to y and goes to game.addEffect.
	 * Setting scoreShown also starts the displayedScore countdown in update.
	 */
	private void showScorePopup() {
		scoreShown = true;
		Sprite sprite;
		(sprite = Sprite.createText(
				targetScore - baseScore > 0 ? (new StringBuffer("+")).append(
						targetScore - baseScore).toString()
						: (new StringBuffer()).append(
								targetScore - baseScore).toString(), 0, -4,
				(byte) 1)).setPixelPosition(bodyPos[0], bodyPos[1] + 60);
		sprite.pinned = true;
		game.addEffect(sprite);
	}

	/**
	 * The other scene of the pair; draw and the state-3 step of update dereference it, so it must
	 * be non-null before either runs. The constructor stores prevScene here, which is null for the
	 * first scene.
	 */
	public FightScene previous;

	/**
	 * game.currentTime at which the current timed state began; update compares the elapsed
	 * milliseconds with 200 or 800.
	 */
	public long lastTimeMs;

	/**
	 * Set by start(); nothing in this class clears it.
	 */
	public boolean active = false;

	/**
	 * Called on every action-phase tick once the frame threshold is passed. It steps the partner's
	 * frame through shakeSequence and asks the game to shake for 200. It vibrates the device for
	 * 200 ms only when settingsOn[1] is true.
	 */
	private void vibrate() {
		// shakeIndex keeps counting up across ticks; the end of the scene resets it to 0.
		partnerFrame = shakeSequence[shakeIndex++ % 4];
		game.shake(200);
		if (GameCanvas.settingsOn[1]) {
			display.vibrate(200);
		}
	}

	/**
	 * Copies the attacker's type and strength, staggers the cloud offsets and picks side 0 or 1
	 * from whether prevScene is null. It then builds or shares the per-kind tables and the
	 * background, places bodyPos and effectPos, and chooses the sequence. Kinds with no case below
	 * end with null sprites and tables.
	 */
	public FightScene(GameCore gameInstance, Unit attacker, FightScene prevScene,
			Display displayRef) throws Exception {
		
		game = gameInstance;
		unit = attacker;
		kind = attacker.type;
		previous = prevScene;
		// The byte cast keeps only the low eight bits of strength; displayedScore starts from this
		// value.
		baseScore = (byte) attacker.strength;
		displayedScore = baseScore;
		bgOffset1 = 0;
		// Spreads the cloud starts across the view: with viewWidth 176 they are 0, 68, 108 and
		// 132.
		bgOffset2 = (game.viewWidth >> 1) - 20;
		bgOffset3 = (game.viewWidth >> 1) + 20;
		bgOffset4 = (game.viewWidth >> 2) * 3;

		if (prevScene == null) {
			side = 0;
		} else {
			side = 1;
		}
		// side is tested first, so prevScene is non-null here; a same-kind partner lends its
		// sprites and tables by reference, so changing one scene's arrays changes the other's.
		if (side == 1 && kind == prevScene.kind) {
			actionSprite = prevScene.actionSprite;
			effectSprite = prevScene.effectSprite;
			frameOffsets = prevScene.frameOffsets;
			frameRects = prevScene.frameRects;
			animSequences = prevScene.animSequences;
			effectOffsets = prevScene.effectOffsets;
			effectSequences = prevScene.effectSequences;
			effectRects = prevScene.effectRects;
		} else {
			// offset entries: { rect index, x, y, mirror direction }
			switch (kind) {
				// Each case sets the same eight fields. Here frameOffsets holds six frames
				// followed by their six mirrors, so the mirrored sequences start at frame 6.
				case 0:
					actionSprite = new Sprite("bobing", (byte) 1, true);

					// Kind 5 loads the same effect image name and builds equal effect tables as
					// separate arrays, so edits here must be repeated there.
					effectSprite = new Sprite("xiaoguo" + "2", (byte) 1, true);
					frameOffsets = new int[][][] {
							{ { 0, -16, -47, 1 }, { 2, 19, -42, 1 },
									{ 1, -41, -20, 1 }, },
							{ { 3, -20, -47, 1 }, { 17, -36, -28, 1 },
									{ 10, 7, -54, 1 }, { 16, 7, -6, 1 }, },
							{ { 4, -38, -47, 1 }, { 13, -53, -28, 1 },
									{ 14, -1, -23, 1 }, { 15, -49, -9, 1 },
									{ 9, -1, -7, 1 }, },
							{ { 12, -68, -29, 1 }, { 11, -65, -45, 1 },
									{ 20, -5, -24, 1 }, { 9, -5, -8, 1 },
									{ 19, -59, -2, 1 }, { 19, -59, -2, 1 },
									{ 5, -41, -47, 1 }, },
							{ { 6, -50, -47, 1 }, { 7, -103, -31, 1 },
									{ 8, -90, -8, 1 }, },
							{ { 21, -16, -47, 1 }, { 22, -41, -20, 1 },
									{ 23, 19, -42, 1 }, },
							{ { 0, 16, -47, -1 }, { 2, -19, -42, -1 },
									{ 1, 41, -20, -1 }, },
							{ { 3, 20, -47, -1 }, { 17, 36, -28, -1 },
									{ 10, -7, -54, -1 }, { 16, -7, -6, -1 }, },
							{ { 4, 38, -47, -1 }, { 13, 53, -28, -1 },
									{ 14, 1, -23, -1 }, { 15, 49, -9, -1 },
									{ 9, 1, -7, -1 }, },
							{ { 12, 68, -29, -1 }, { 11, 65, -45, -1 },
									{ 20, 5, -24, -1 }, { 9, 5, -8, -1 },
									{ 19, 59, -2, -1 }, { 19, 59, -2, -1 },
									{ 5, 41, -47, -1 }, },
							{ { 6, 50, -47, -1 }, { 7, 103, -31, -1 },
									{ 8, 90, -8, -1 }, },
							{ { 21, 16, -47, -1 }, { 22, 41, -20, -1 },
									{ 23, -19, -42, -1 }, }, };
					// Sequence 0 plays frames 0 to 4 and then rests on frame 0; sequence 1 is the
					// two-step one ending on frame 5; 2 and 3 mirror them with frames 6 to 11.
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 },
									{ 3, 0 }, { 3, 0 }, },
							{ { 3, 0 }, { 1, 5 }, },
							{ { 3, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 },
									{ 3, 6 }, { 3, 6 }, },
							{ { 3, 6 }, { 1, 11 }, }, };
					frameRects = new int[][] {
							{ 0, 0, 35, 47, }, { 0, 47, 25, 16, },
							{ 25, 47, 10, 8, }, { 35, 0, 27, 47, },
							{ 62, 0, 37, 47, }, { 99, 0, 36, 47, },
							{ 135, 0, 48, 47, },

							{ 130, 47, 53, 11, }, { 143, 59, 40, 4, },
							{ 152, 64, 6, 6, }, { 102, 47, 25, 32, },
							{ 75, 47, 24, 16, }, { 72, 63, 27, 27, },
							{ 35, 47, 15, 11, }, { 51, 47, 24, 4, },
							{ 52, 53, 11, 4, }, { 38, 64, 6, 5, },
							{ 0, 63, 16, 21, }, { 11, 84, 5, 5, },
							{ 38, 60, 1, 1, },
							{ 167, 65, 16, 3, },

							{ 183, 0, 35, 47, }, { 183, 47, 25, 16, },
							{ 320, 47, 10, 8, }, };
					// Effect frames 3 and 4 stack several parts; the effect sequence plays frames
					// 0 to 4 in order.
					effectOffsets = new int[][][] {
							{ { 2, -20, -40, 1 }, }, { { 3, -20, -47, 1 }, },
							{ { 4, -20, -66, 1 }, }, { { 6, -20, -39, 1 },
									{ 0, -7, -55, 1 }, { 5, -7, -79, 1 } },
							{ { 7, -20, -38, 1 }, { 8, -13, -53, 1 },
									{ 9, 15, -66, 1 }, { 0, -7, -54, 1 },
									{ 0, -7, -70, 1 }, { 1, -7, -87, 1 } }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, }, };
					effectRects = new int[][] {
							{ 0, 11, 16, 16, }, { 17, 10, 16, 17, },
							{ 0, 27, 40, 40, }, { 40, 20, 41, 48, },
							{ 81, 0, 40, 67, }, { 134, 0, 16, 24, },
							{ 121, 28, 41, 40, }, { 162, 28, 40, 39, },
							{ 168, 13, 4, 15, }, { 197, 0, 4, 28, }, };
					break;
				// frameOffsets here has five frames per half, so the mirrored sequences start at
				// frame 5.
				case 1:
					actionSprite = new Sprite("chuanjiaoshi", (byte) 1, true);
					effectSprite = new Sprite("xiaoguo" + "4", (byte) 1, true);

					frameRects = new int[][] {
							{ 0, 0, 38, 42, }, { 38, 0, 38, 42, },
							{ 76, 0, 37, 42, }, { 113, 0, 37, 42, },
							{ 150, 0, 5, 2, },

							{ 150, 2, 10, 17, }, { 161, 4, 5, 2, },
							{ 150, 24, 18, 13, },

							{ 169, 5, 46, 37, }, { 215, 0, 38, 42, }, };
					frameOffsets = new int[][][] { { { 0, -17, -42, 1 }, },
							{ { 1, -18, -42, 1 }, { 4, -15, -44, 1 }, },
							{ { 2, -17, -42, 1 }, { 5, -27, -53, 1 },
									{ 7, -17, -55, 1 }, }, { { 3, -17, -42, 1 },
									{ 6, -22, -42, 1 },
									{ 8, -36, -79, 1 }, },
							{ { 9, -17, -42, 1 }, },

							{ { 0, 17, -42, -1 }, },
							{ { 1, 18, -42, -1 }, { 4, 15, -44, -1 }, },
							{ { 2, 17, -42, -1 }, { 5, 27, -53, -1 },
									{ 7, 17, -55, -1 }, }, { { 3, 17, -42, -1 },
									{ 6, 22, -42, -1 },
									{ 8, 36, -79, -1 }, },
							{ { 9, 17, -42, -1 }, }, };
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },
									{ 3, 0 }, { 3, 0 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 },
									{ 3, 5 }, { 3, 5 }, },
							{ { 3, 5 }, { 1, 9 }, }, };
					effectRects = new int[][] {
							{ 0, 5, 26, 26, }, { 26, 3, 35, 33, },
							{ 61, 0, 42, 39, }, { 103, 0, 41, 39, }, };
					effectOffsets = new int[][][] {
							{ { 0, -13, -33, 1 }, }, { { 1, -19, -35, 1 }, },
							{ { 2, -21, -39, 1 }, }, { { 3, -20, -39, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, }, };
					break;
				// Sequence 0 repeats frame 3 three times, holding that pose for three steps before
				// returning to frame 0.
				case 2:
					actionSprite = new Sprite("daozei", (byte) 1, true);
					
					// Kind 6 uses the same effect image name and equal effect tables.
					effectSprite = new Sprite("xiaoguo" + "3", (byte) 1, true);

					frameRects = new int[][] {
							{ 0, 0, 24, 41 }, { 24, 3, 29, 38 },
							{ 53, 2, 30, 39 }, { 83, 2, 30, 39 },
							{ 113, 0, 24, 14 }, { 113, 15, 27, 13 },
							{ 113, 30, 13, 11 }, { 141, 0, 23, 41 }, };
					frameOffsets = new int[][][] { { { 0, -11, -41, 1 }, },
							{ { 1, -18, -38, 1 }, },
							{ { 2, -27, -39, 1 }, { 5, -54, -33, 1 },
									{ 6, 3, -32, 1 }, },
							{ { 3, -29, -39, 1 }, { 4, -53, -32, 1 }, },
							{ { 7, -11, -41, 1 }, },

							{ { 0, 11, -41, -1 }, },
							{ { 1, 18, -38, -1 }, },
							{ { 2, 27, -39, -1 }, { 5, 54, -33, -1 },
									{ 6, -3, -32, -1 }, },
							{ { 3, 29, -39, -1 }, { 4, 53, -32, -1 }, },
							{ { 7, 11, -41, -1 }, }, };
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },
									{ 1, 3 }, { 1, 3 }, { 3, 0 }, { 3, 0 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 },
									{ 1, 8 }, { 1, 8 }, { 3, 5 }, { 3, 5 }, },
							{ { 3, 5 }, { 1, 9 }, }, };
					effectRects = new int[][] {
							{ 0, 18, 22, 21 },

							{ 22, 0, 48, 56 }, { 70, 0, 38, 55 },
							{ 109, 1, 38, 54 }, { 148, 3, 37, 48 },
							{ 185, 9, 38, 47 },

					};
					effectOffsets = new int[][][] {
							{ { 0, -13, -43, 1 }, },
							{ { 1, -25, -59, 1 }, },
							{ { 2, -21, -56, 1 }, },
							{ { 3, -20, -54, 1 }, },
							{ { 4, -17, -52, 1 }, },
							{ { 5, -18, -48, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, }, };
					break;
				// Eight frames per half, the mirror half starting at 8. This kind also gets 5
				// extra pixels of placement, a 10-pixel split of the scene in drawBackground, and
				// an effect that starts only after animFrame passes 2.
				case 3:
					actionSprite = new Sprite("gongjianshou", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "6", (byte) 1, true);

					frameOffsets = new int[][][] {
							{ { 0, -20, -45, 1 }, { 1, -14, -58, 1 }, },
							{ { 6, -23, -45, 1 }, { 7, -14, -5, 1 },
									{ 2, -18, -62, 1 }, { 27, 13, -50, 1 }, },
							{ { 20, -18, -45, 1 }, { 3, -13, -6, 1 },
									{ 4, -18, -68, 1 }, { 9, 10, -51, 1 },
									{ 11, 12, -72, 1 },
									{ 13, 21, -45, 1 },
									{ 10, 19, -72, 1 },
									{ 12, 7, -71, 1 }, },
							{ { 21, -17, -45, 1 }, { 3, -14, -6, 1 },
									{ 14, -10, -74, 1 }, { 8, -26, -50, 1 }, },
							{ { 22, -23, -45, 1 }, { 3, -13, -6, 1 },
									{ 16, -14, -57, 1 }, { 17, 15, -31, 1 },
									{ 8, -23, -36, 1 }, },
							{ { 23, -25, -45, 1 }, { 3, -15, -6, 1 },
									{ 18, -36, -36, 1 }, { 19, 18, -40, 1 },
									{ 5, -16, -57, 1 }, },
							{ { 15, -19, -16, 1 }, { 24, -26, -45, 1 },
									{ 2, -21, -62, 1 }, { 8, -82, -37, 1 }, },
							{ { 25, -20, -45, 1 }, { 26, -14, -58, 1 }, },

							{ { 0, 20, -45, -1 }, { 1, 14, -58, -1 }, },
							{ { 6, 23, -45, -1 }, { 7, 14, -5, -1 },
									{ 2, 18, -62, -1 }, { 27, -13, -50, -1 }, },
							{ { 20, 18, -45, -1 }, { 3, 13, -6, -1 },
									{ 4, 18, -68, -1 }, { 9, -10, -51, -1 },
									{ 11, -12, -72, -1 },
									{ 13, -21, -45, -1 },
									{ 10, -19, -72, -1 },
									{ 12, -7, -71, -1 }, },
							{ { 21, 17, -45, -1 }, { 3, 14, -6, -1 },
									{ 14, 10, -74, -1 }, { 8, 26, -50, -1 }, },
							{ { 22, 23, -45, -1 }, { 3, 13, -6, -1 },
									{ 16, 14, -57, -1 }, { 17, -15, -31, -1 },
									{ 8, 23, -36, -1 }, },
							{ { 23, 25, -45, -1 }, { 3, 15, -6, -1 },
									{ 18, 36, -36, -1 }, { 19, -18, -40, -1 },
									{ 5, 16, -57, -1 }, },
							{ { 15, 19, -16, -1 }, { 24, 26, -45, -1 },
									{ 2, 21, -62, -1 }, { 8, 82, -37, -1 }, },
							{ { 25, 20, -45, -1 }, { 26, 14, -58, -1 }, }, };
					animSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 6 } },
							{ { 3, 0 }, { 1, 7 } }, { { 3, 8 }, { 1, 9 },
									{ 1, 10 }, { 1, 11 }, { 1, 12 }, { 1, 13 },
									{ 1, 14 } }, { { 3, 8 }, { 1, 15 }, }, };
					frameRects = new int[][] {
							{ 0, 0, 40, 45 }, { 0, 46, 10, 13 },
							{ 10, 45, 11, 17 }, { 0, 62, 28, 6 },
							{ 29, 45, 16, 23 }, { 50, 46, 17, 12 },
							{ 40, 0, 41, 40 }, { 49, 40, 26, 5 },
							{ 48, 60, 27, 7 }, { 79, 60, 9, 6 },
							{ 88, 39, 23, 27 }, { 81, 39, 7, 18 },
							{ 77, 40, 4, 1 }, { 111, 39, 21, 22 },
							{ 132, 39, 17, 29 }, { 150, 52, 30, 16 },
							{ 151, 39, 15, 12 }, { 167, 39, 5, 10 },
							{ 173, 40, 11, 5 }, { 186, 39, 9, 15 },
							{ 83, 0, 39, 39 }, { 122, 0, 35, 39 },
							{ 157, 0, 38, 39 }, { 195, 0, 43, 39 },
							{ 199, 39, 39, 29 }, { 238, 0, 39, 45 },
							{ 238, 46, 10, 13 }, { 21, 45, 8, 5 }, };
					effectRects = new int[][] {
							{ 1, 2, 32, 14 }, { 0, 17, 29, 26 },
							{ 1, 46, 3, 3 }, { 9, 46, 2, 2 },
							{ 33, 1, 38, 54 }, { 74, 2, 40, 53 },
							{ 120, 3, 31, 52 }, };
					effectOffsets = new int[][][] {
							{ { 0, -78, -35, 1 }, { 1, -107, -37, 1 },
									{ 2, -73, -44, 1 }, { 3, -61, -54, 1 },
									{ 2, -82, -47, 1 }, { 2, -62, -16, 1 }, },
							{ { 4, -19, -54, 1 }, { 2, 7, -65, 1 },
									{ 3, 0, -62, 1 }, { 2, -13, -66, 1 },
									{ 2, -25, -56, 1 }, { 2, -21, -55, 1 },
									{ 2, 17, -44, 1 }, { 3, -28, -42, 1 }, },
							{ { 5, -20, -53, 1 }, { 2, 4, -64, 1 },
									{ 3, -18, -60, 1 }, { 2, -9, -67, 1 },
									{ 2, -29, -56, 1 }, { 2, 21, -24, 1 },
									{ 2, -28, -26, 1 }, { 3, -27, -44, 1 }, },
							{ { 6, -13, -52, 1 }, { 2, 4, -63, 1 },
									{ 3, -24, -53, 1 }, { 2, -14, -66, 1 },
									{ 2, -26, -29, 1 }, { 2, 24, -45, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, }, };

					break;
				// Sequences 0 and 2 hold frame 4 (or 10) for three steps and end with three rests,
				// giving ten steps, the longest action among these kinds.
				case 4: {
					actionSprite = new Sprite("qishi", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "5", (byte) 1, true);

					frameOffsets = new int[][][] {
							{ { 0, -24, -53, 1 }, },
							{ { 1, -36, -49, 1 }, { 11, 8, -32, 1 }, },
							{ { 3, -48, -42, 1 }, { 4, -34, -6, 1 },
									{ 6, 9, -35, 1 },
									{ 8, -52, -62, 1 },
									{ 10, -24, -58, 1 } },
							{ { 3, -49, -41, 1 }, { 4, -38, -6, 1 },
									{ 6, 8, -34, 1 },
									{ 2, -36, -61, 1 },
									{ 9, -20, -92, 1 }, },
							{ { 7, -60, -49, 1 }, { 5, -80, -30, 1 }, },
							{ { 12, -24, -53, 1 } },

							{ { 0, 24, -53, -1 }, },
							{ { 1, 36, -49, -1 }, { 11, -8, -32, -1 }, },
							{ { 3, 48, -42, -1 }, { 4, 34, -6, -1 },
									{ 6, -9, -35, -1 },
									{ 8, 52, -62, -1 },
									{ 10, 24, -58, -1 } },
							{ { 3, 49, -41, -1 }, { 4, 38, -6, -1 },
									{ 6, -8, -34, -1 },
									{ 2, 36, -61, -1 },
									{ 9, 20, -92, -1 }, },
							{ { 7, 60, -49, -1 }, { 5, 80, -30, -1 }, },
							{ { 12, 24, -53, -1 } }, };
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 },
									{ 1, 4 }, { 1, 4 }, { 3, 0 }, { 3, 0 },
									{ 3, 0 }, },
							{ { 3, 0 }, { 1, 5 }, },
							{ { 3, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 },
									{ 1, 10 }, { 1, 10 }, { 3, 6 }, { 3, 6 },
									{ 3, 6 }, },
							{ { 3, 6 }, { 1, 11 }, }, };

					frameRects = new int[][] {
							{ 0, 0, 42, 53 }, { 42, 4, 44, 49 },
							{ 86, 1, 24, 20 }, { 87, 22, 57, 31 },
							{ 112, 14, 32, 6 }, { 115, 0, 20, 7 },
							{ 138, 0, 6, 11 }, { 144, 4, 45, 49 },
							{ 189, 0, 28, 20 }, { 189, 22, 8, 31 },
							{ 204, 21, 12, 16 }, { 198, 39, 19, 14 },
							{ 217, 0, 42, 53 } };

					effectOffsets = new int[][][] {
							{ { 0, -103, -33, 1 }, },
							{ { 2, -76, -45, 1 }, },
							{ { 3, -56, -48, 1 }, { 1, -54, -6, 1 }, },
							{ { 6, -26, -5, 1 }, { 5, -26, -13, 1 },
									{ 5, -26, -21, 1 }, { 5, -26, -29, 1 },
									{ 4, -26, -56, 1 }, },
							{ { 7, -24, -36, 1 }, },
							{ { 10, -25, -6, 1 }, { 9, -25, -11, 1 },
									{ 9, -25, -16, 1 }, { 8, -25, -40, 1 }, },
							{ { 7, -24, -36, 1 }, },
							{ { 6, -24, -5, 1 }, { 5, -24, -13, 1 },
									{ 5, -24, -21, 1 }, { 4, -24, -48, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 },

							{ 1, 4 }, { 1, 5 }, { 1, 6 }, { 1, 7 }, }, };
					effectRects = new int[][] {
							{ 0, 0, 29, 16 }, { 15, 25, 14, 5 },
							{ 29, 0, 24, 40 }, { 53, 0, 24, 42 },
							{ 77, 0, 47, 27 }, { 77, 29, 48, 8 },
							{ 77, 37, 48, 5 }, { 127, 7, 48, 36 },
							{ 177, 7, 48, 24 }, { 177, 32, 48, 5 },
							{ 177, 37, 48, 6 }, };

					break;
				}
				// Placed 5 pixels further out like kind 3, but its effect uses the default timing
				// in update.
				case 5: {
					actionSprite = new Sprite("shisheshou", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "2", (byte) 1, true);

					frameOffsets = new int[][][] {
							{ { 0, -23, -50, 1 }, { 1, 12, -42, 1 },
									{ 2, 12, -19, 1 } },
							{ { 6, -33, -50, 1 }, { 3, -1, -57, 1 } },
							{ { 7, -51, -49, 1 }, { 8, -21, -49, 1 },
									{ 4, -36, -52, 1 } },
							{ { 8, -22, -49, 1 }, { 9, -44, -49, 1 },
									{ 5, -54, -27, 1 } },
							{ { 10, -23, -50, 1 }, { 11, 12, -42, 1 },
									{ 12, 12, -20, 1 } },

							{ { 0, 23, -50, -1 }, { 1, -12, -42, -1 },
									{ 2, -12, -19, -1 } },
							{ { 6, 33, -50, -1 }, { 3, 1, -57, -1 } },
							{ { 7, 51, -49, -1 }, { 8, 21, -49, -1 },
									{ 4, 36, -52, -1 } },
							{ { 8, 22, -49, -1 }, { 9, 44, -49, -1 },
									{ 5, 54, -27, -1 } },
							{ { 10, 23, -50, -1 }, { 11, -12, -42, -1 },
									{ 12, -12, -20, -1 } },

					};
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },
									{ 3, 0 }, { 3, 0 }, { 3, 0 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 },
									{ 3, 5 }, { 3, 5 }, { 3, 5 }, },
							{ { 3, 5 }, { 1, 9 }, } };

					frameRects = new int[][] {
							{ 0, 0, 35, 50 },
							{ 0, 51, 11, 11 },
							{ 12, 50, 13, 14 },
							{ 26, 51, 22, 7 },
							{ 50, 51, 12, 3 },
							{ 64, 51, 10, 6 },
							{ 35, 0, 55, 50 },
							{ 90, 0, 30, 50 },
							{ 121, 0, 21, 49 },
							{ 142, 1, 22, 48 },
							{ 164, 0, 35, 50 },
							{ 164, 51, 11, 11 },
							{ 240, 50, 13, 14 },

					};

					effectOffsets = new int[][][] {
							{ { 2, -20, -40, 1 }, }, { { 3, -20, -47, 1 }, },
							{ { 4, -20, -66, 1 }, }, { { 6, -20, -39, 1 },
									{ 0, -7, -55, 1 }, { 5, -7, -79, 1 } },
							{ { 7, -20, -38, 1 }, { 8, -13, -53, 1 },
									{ 9, 15, -66, 1 }, { 0, -7, -54, 1 },
									{ 0, -7, -70, 1 }, { 1, -7, -87, 1 } }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, }, };
					effectRects = new int[][] {
							{ 0, 11, 16, 16, }, { 17, 10, 16, 17, },
							{ 0, 27, 40, 40, }, { 40, 20, 41, 48, },
							{ 81, 0, 40, 67, }, { 134, 0, 16, 24, },
							{ 121, 28, 41, 40, }, { 162, 28, 40, 39, },
							{ 168, 13, 4, 15, }, { 197, 0, 4, 28, }, };
					break;
				}
				// Sequence 0 alternates frames 2 and 3 twice after the first step.
				case 6: {
					actionSprite = new Sprite("shiren", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "3", (byte) 1, true);

					frameRects = new int[][] {
							{ 0, 0, 31, 36, }, { 31, 0, 35, 36, },
							{ 66, 0, 35, 36, }, { 101, 0, 35, 36, },
							{ 136, 0, 6, 25, },

							{ 140, 26, 21, 7, }, { 165, 26, 22, 7, },
							{ 142, 0, 47, 24, }, { 189, 0, 12, 29, },
							{ 202, 0, 6, 29, }, { 209, 0, 41, 23, },

							{ 251, 0, 8, 27, }, { 259, 0, 30, 27, },
							{ 258, 27, 25, 9, }, { 222, 26, 21, 7, },

					};
					frameOffsets = new int[][][] {
							{ { 0, -16, -43, 1 }, { 5, -11, -7, 1 } },
							{ { 1, -21, -43, 1 }, { 6, -12, -7, 1 } },
							{ { 2, -20, -43, 1 }, { 6, -11, -7, 1 },
									{ 4, -26, -49, 1 }, { 7, -20, -67, 1 },
									{ 8, 15, -43, 1 } },
							{ { 3, -21, -43, 1 }, { 6, -12, -7, 1 },
									{ 9, -27, -58, 1 }, { 10, -21, -66, 1 },
									{ 11, 14, -43, 1 } },
							{ { 12, -15, -43, 1 }, { 13, -16, -16, 1 },
									{ 14, -11, -7, 1 } },

							{ { 0, 16, -43, -1 }, { 5, 11, -7, -1 } },
							{ { 1, 21, -43, -1 }, { 6, 12, -7, -1 } },
							{ { 2, 20, -43, -1 }, { 6, 11, -7, -1 },
									{ 4, 26, -49, -1 }, { 7, 20, -67, -1 },
									{ 8, -15, -43, -1 } },
							{ { 3, 21, -43, -1 }, { 6, 12, -7, -1 },
									{ 9, 27, -58, -1 }, { 10, 21, -66, -1 },
									{ 11, -14, -43, -1 } },
							{ { 12, 15, -43, -1 }, { 13, 16, -16, -1 },
									{ 14, 11, -7, -1 } }, };
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },
									{ 1, 2 }, { 1, 3 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 },
									{ 1, 7 }, { 1, 8 } },
							{ { 3, 5 }, { 1, 9 }, }, };

					effectRects = new int[][] {
							{ 0, 18, 22, 21 }, { 22, 0, 48, 56 },
							{ 70, 0, 38, 55 }, { 109, 1, 38, 54 },
							{ 148, 3, 37, 48 }, { 185, 9, 38, 47 }, };
					effectOffsets = new int[][][] {
							{ { 0, -13, -43, 1 }, },
							{ { 1, -25, -59, 1 }, },
							{ { 2, -21, -56, 1 }, },
							{ { 3, -20, -54, 1 }, },
							{ { 4, -17, -52, 1 }, },
							{ { 5, -18, -48, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, }, };
					break;
				}
				// Sequence 0 has five steps, like kind 8, so its action phase is among the
				// shortest.
				case 7: {
					actionSprite = new Sprite("feilong", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "1", (byte) 1, true);

					frameRects = new int[][] {
							{ 0, 0, 67, 76, }, { 67, 0, 65, 76, },
							{ 132, 0, 59, 76, }, { 191, 0, 64, 45, },
							{ 191, 48, 9, 14, }, { 207, 60, 9, 14, },
							{ 191, 65, 9, 6, }, { 201, 48, 12, 9, },
							{ 214, 49, 14, 9, }, { 230, 49, 8, 12, },
							{ 240, 50, 14, 9, }, { 255, 0, 65, 76, },

					};
					frameOffsets = new int[][][] {
							{ { 0, -37, -76, 1 }, { 4, 30, -23, 1 }, },
							{ { 1, -47, -76, 1 }, { 7, 18, -31, 1 }, },
							{ { 2, -51, -76, 1 }, { 8, -65, -53, 1 },
									{ 9, 8, -47, 1 }, },
							{ { 3, -84, -45, 1 }, { 10, -98, -33, 1 },
									{ 6, -20, -33, 1 }, },
							{ { 11, -37, -76, 1 }, { 5, 28, -24, 1 }, },

							{ { 0, 37, -76, -1 }, { 4, -30, -23, -1 }, },
							{ { 1, 47, -76, -1 }, { 7, -18, -31, -1 }, },
							{ { 2, 51, -76, -1 }, { 8, 65, -53, -1 },
									{ 9, -8, -47, -1 }, },
							{ { 3, 84, -45, -1 }, { 10, 98, -33, -1 },
									{ 6, 20, -33, -1 }, },
							{ { 11, 37, -76, -1 }, { 5, -28, -24, -1 }, },

					};
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 },

							{ 3, 0 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 },
									{ 3, 5 }, },
							{ { 3, 5 }, { 1, 9 }, }, };

					effectOffsets = new int[][][] {
							{ { 0, -18, -44, 1 }, },
							{ { 1, -23, -48, 1 }, },
							{ { 2, -25, -49, 1 }, },
							{ { 3, -26, -50, 1 }, },
							{ { 4, -24, -43, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, }, };
					effectRects = new int[][] {
							{ 0, 8, 37, 35, }, { 37, 0, 45, 46, },
							{ 82, 0, 50, 48, }, { 132, 0, 49, 50, },

							{ 181, 3, 47, 43, },

					};

					break;
				}
				// Uses the same effect image name and equal effect tables as kind 1.
				case 8: {
					actionSprite = new Sprite("yigui", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "4", (byte) 1, true);

					frameOffsets = new int[][][]
					{ { { 0, -18, -46, 1 }, { 8, 6, -50, 1 }, { 5, -24, -37, 1 }, },
							{ { 1, -23, -46, 1 }, { 6, 3, -49, 1 },
									{ 5, -29, -36, 1 }, },
							{ { 2, -27, -46, 1 }, { 7, -33, -37, 1 },
									{ 10, -8, -53, 1 }, },
							{ { 3, -34, -43, 1 }, { 4, -64, -14, 1 },
									{ 11, -8, -8, 1 }, { 9, -41, -18, 1 }, },
							{ { 13, -18, -46, 1 }, { 12, 6, -50, 1 },
									{ 14, -24, -36, 1 }, },

							{ { 0, 18, -46, -1 }, { 8, -6, -50, -1 },
									{ 5, 24, -37, -1 }, },
							{ { 1, 23, -46, -1 }, { 6, -3, -49, -1 },
									{ 5, 29, -36, -1 }, },
							{ { 2, 27, -46, -1 }, { 7, 33, -37, -1 },
									{ 10, 8, -53, -1 }, },
							{ { 3, 34, -43, -1 }, { 4, 64, -14, -1 },
									{ 11, 8, -8, -1 }, { 9, 41, -18, -1 }, },
							{ { 13, 18, -46, -1 }, { 12, -6, -50, -1 },
									{ 14, 24, -36, -1 }, } };
					animSequences = new int[][][] {
							{ { 3, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 3 }, },
							{ { 3, 0 }, { 1, 4 }, },
							{ { 3, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 8 }, },
							{ { 3, 5 }, { 1, 9 }, }, };

					frameRects = new int[][] {
					{ 0, 0, 30, 46, }, { 30, 0, 30, 46, },
					{ 60, 0, 28, 46, }, { 88, 3, 26, 43, },
					{ 114, 4, 23, 13, }, { 115, 20, 6, 7, },
					{ 116, 28, 4, 3, }, { 121, 28, 6, 7, },
					{ 122, 20, 6, 4, }, { 130, 17, 7, 9, },
					{ 128, 28, 9, 7, }, { 115, 40, 4, 6, },
					{ 123, 40, 6, 4, }, { 138, 0, 30, 46, },
					{ 130, 38, 6, 7, },

					};
					effectOffsets = new int[][][] {
							{ { 0, -13, -33, 1 }, },
							{ { 1, -19, -35, 1 }, },
							{ { 2, -21, -39, 1 }, },
							{ { 3, -20, -39, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, }, };
					effectRects = new int[][] {
							{ 0, 5, 26, 26, }, { 26, 3, 35, 33, },
							{ 61, 0, 42, 39, }, { 103, 0, 41, 39, }, };
					break;
				}
				// Effect image name and effect tables match kind 3; frameOffsets has seven frames
				// per half.
				case 10: {
					actionSprite = new Sprite("zhujiao", (byte) 1, true);
					
					effectSprite = new Sprite("xiaoguo" + "6", (byte) 1, true);

					frameRects = new int[][] {
							{ 0, 0, 14, 37, }, { 14, 0, 15, 37, },
							{ 29, 0, 17, 37, }, { 46, 0, 16, 37, },
							{ 62, 0, 16, 37, }, { 78, 0, 21, 37, },
							{ 99, 0, 22, 36, }, { 121, 0, 19, 37, },
							{ 140, 0, 21, 37, }, { 161, 0, 26, 4, },
							{ 178, 4, 9, 27, }, { 172, 27, 5, 10, },
							{ 161, 4, 3, 17, }, { 161, 23, 11, 13, },
							{ 164, 4, 14, 19, }, { 187, 28, 14, 9, },
							{ 187, 14, 14, 14, }, { 187, 7, 10, 3, },
							{ 201, 0, 33, 37, }, { 234, 0, 16, 4, },
							{ 234, 5, 10, 4, }, { 234, 24, 11, 13, }, };
					frameOffsets = new int[][][] {

							{ { 0, -14, -41, 1 }, { 7, 0, -41, 1 },
									{ 13, -25, -13, 1 }, { 9, -13, -4, 1 } },
							{ { 1, -15, -41, 1 }, { 11, -7, -51, 1 },
									{ 9, -13, -4, 1 }, { 7, 0, -41, 1 } },
							{ { 2, -17, -41, 1 }, { 7, 0, -41, 1 },
									{ 9, -13, -4, 1 }, { 12, -7, -58, 1 } },
							{ { 3, -16, -41, 1 }, { 8, 0, -41, 1 },
									{ 10, -9, -68, 1 }, { 9, -13, -4, 1 } },
							{ { 4, -16, -41, 1 }, { 14, -10, -60, 1 },
									{ 9, -13, -4, 1 }, { 8, 0, -41, 1 } },
							{ { 5, -21, -41, 1 }, { 6, -43, -42, 1 },
									{ 8, 0, -41, 1 }, { 15, -38, -51, 1 },
									{ 9, -13, -4, 1 }, { 16, -24, -56, 1 },
									{ 17, -10, -56, 1 } },
							{ { 18, -14, -41, 1 }, { 19, -3, -4, 1 },
									{ 20, -13, -4, 1 }, { 21, -25, -13, 1 } },

							{ { 0, 14, -41, -1 }, { 7, 0, -41, -1 },
									{ 13, 25, -13, -1 }, { 9, 13, -4, -1 } },
							{ { 1, 15, -41, -1 }, { 11, 7, -51, -1 },
									{ 9, 13, -4, -1 }, { 7, 0, -41, -1 } },
							{ { 2, 17, -41, -1 }, { 7, 0, -41, -1 },
									{ 9, 13, -4, -1 }, { 12, 7, -58, -1 } },
							{ { 3, 16, -41, -1 }, { 8, 0, -41, -1 },
									{ 10, 9, -68, -1 }, { 9, 13, -4, -1 } },
							{ { 4, 16, -41, -1 }, { 14, 10, -60, -1 },
									{ 9, 13, -4, -1 }, { 8, 0, -41, -1 } },
							{ { 5, 21, -41, -1 }, { 6, 43, -42, -1 },
									{ 8, 0, -41, -1 }, { 15, 38, -51, -1 },
									{ 9, 13, -4, -1 }, { 16, 24, -56, -1 },
									{ 17, 10, -56, -1 } },
							{ { 18, 14, -41, -1 }, { 19, 3, -4, -1 },
									{ 20, 13, -4, -1 }, { 21, 25, -13, -1 } },

					};
					animSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 },

					},
							{ { 3, 0 }, { 1, 6 } },
							{ { 3, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 },
									{ 1, 11 }, { 1, 12 } },
							{ { 3, 7 }, { 1, 13 }, } };
					effectRects = new int[][] {
							{ 1, 2, 32, 14, }, { 0, 17, 29, 26, },

							{ 1, 46, 3, 3, }, { 9, 46, 2, 2, },
							{ 33, 1, 38, 54, },
							{ 74, 2, 40, 53, }, { 120, 3, 31, 52, }, };
					effectOffsets = new int[][][] {
							{ { 0, -78, -35, 1 }, { 1, -107, -37, 1 },
									{ 2, -73, -44, 1 }, { 3, -61, -54, 1 },
									{ 2, -82, -47, 1 }, { 2, -62, -16, 1 }, },
							{ { 4, -19, -54, 1 }, { 2, 7, -65, 1 },
									{ 3, 0, -62, 1 }, { 2, -13, -66, 1 },
									{ 2, -25, -56, 1 }, { 2, -21, -55, 1 },
									{ 2, 17, -44, 1 }, { 3, -28, -42, 1 }, },
							{ { 5, -20, -53, 1 }, { 2, 4, -64, 1 },
									{ 3, -18, -60, 1 }, { 2, -9, -67, 1 },
									{ 2, -29, -56, 1 }, { 2, 21, -24, 1 },
									{ 2, -28, -26, 1 }, { 3, -27, -44, 1 }, },
							{ { 6, -13, -52, 1 }, { 2, 4, -63, 1 },
									{ 3, -24, -53, 1 }, { 2, -14, -66, 1 },
									{ 2, -26, -29, 1 }, { 2, 24, -45, 1 }, }, };
					effectSequences = new int[][][] { { { 3, 0 }, { 1, 1 },
							{ 1, 2 }, { 1, 3 }, }, };
					break;
				}
				// Any other kind, 9 included, sets nothing here.
				default:
					break;
			}
		}
		// Only the first scene loads the background images, so it must be built before the second,
		// which reads them from prevScene.
		if (side == 0) {
			sceneSprite = new Sprite("changjing" + "", (byte) 2, (byte) 0,
					(byte) 66, (byte) 40, true);

			cloudSprite = new Sprite("yun" + "", (byte) 3, (byte) 0, (byte) 74,
					(byte) 40, true);
		} else {
			sceneSprite = prevScene.sceneSprite;
			cloudSprite = prevScene.cloudSprite;
		}
		effectPos = new int[2];
		bodyPos = new int[2];
		// Shift binds looser than +, so this is (viewWidth + width) / 2 + 5. With viewWidth 176
		// and a scene width of 132, the effect sits at x 159 and the body at 17; side 1 swaps the
		// two.
		effectPos[0] = (game.viewWidth + sceneSprite.width >> 1) + 5;
		bodyPos[0] = (game.viewWidth - sceneSprite.width >> 1) - 5;
		if (side == 1) {
			effectPos[0] = (game.viewWidth - sceneSprite.width >> 1) - 5;
			bodyPos[0] = (game.viewWidth + sceneSprite.width >> 1) + 5;
		}
		// Both anchors sit 15 pixels above game.originY.
		effectPos[1] = game.originY - 15;
		bodyPos[1] = effectPos[1];
		// Kinds 3 and 5 move both points 5 pixels further apart, each toward its own outer side.
		if (kind == 3 || kind == 5) {
			if (side == 1) {
				effectPos[0] -= 5;
				bodyPos[0] += 5;
			} else {
				effectPos[0] += 5;
				bodyPos[0] -= 5;
			}
		}
		// animFrame and partnerFrame start at step 0; effectFrame keeps its -1 field value until
		// update advances it.
		animFrame = 0;
		partnerFrame = 0;
		actionType = 0;
		// The first scene plays mirrored sequence 2 with partner sequence 1; the second plays 0
		// with partner 3, following draw's (actionType + 3) % 4.
		if (side == 0) {
			actionType = 2;
		}
		display = displayRef;

		
	}

	/**
	 * Once per tick, in every state, it scrolls the clouds and counts the score down. It then
	 * steps the state machine: 1 waits 200 ms, 2 plays, 3 waits 200 ms and shows the popup on
	 * previous, 4 waits 800 ms and finishes. In state 0 only the shared work runs.
	 */
	public final void update() {
		++this.bgOffset1;
		++this.bgOffset2;
		++this.bgOffset3;
		++this.bgOffset4;
		// Each offset wraps to 0 once it exceeds viewWidth, so it stays within 0 to viewWidth.
		if (this.bgOffset1 > game.viewWidth) {
			this.bgOffset1 = 0;
		}
		if (this.bgOffset2 > game.viewWidth) {
			this.bgOffset2 = 0;
		}
		if (this.bgOffset3 > game.viewWidth) {
			this.bgOffset3 = 0;
		}
		if (this.bgOffset4 > game.viewWidth) {
			this.bgOffset4 = 0;
		}
		// Only counts down: displayed 10 with target 5 goes 8, 6, then clamps to 5. A target above
		// the displayed value leaves it unchanged.
		if ((this.scoreShown) && this.displayedScore > this.targetScore) {
			this.displayedScore = (byte) (this.displayedScore - 2);
			if (this.displayedScore < this.targetScore) {
				this.displayedScore = this.targetScore;
			}
		}

		switch (this.state) {
			case 1:
				// Returning skips only the rest of this tick; the scroll and countdown above have
				// already run.
				if (game.currentTime - this.lastTimeMs < 200L) {
					return;
				}
				// Tick budgets: the tick unit times the step count. For kind 0 sequence 0 this is
				// 3 × 7 = 21, and its five-step effect gives 3 × 5 = 15.
				this.frameDelay = (byte) (this.animSequences[0][0][0] * this.animSequences[this.actionType].length);
				this.effectDelay = (byte) (this.effectSequences[0][0][0] * this.effectSequences[0].length);
				this.state = 2;
				this.lastTimeMs = game.currentTime;
				break;
			case 2:
				this.animFrame = (byte) (this.animFrame + 1);
				// While frameDelay is positive, a remainder of 0 or 1 from the post-decremented
				// value undoes the advance. From 21, the advances fall on values 20, 17, 14, 11,
				// 8, 5 and 2, so seven steps finish on the 20th tick. Once frameDelay reaches 0,
				// every tick advances.
				if ((this.frameDelay > 0)
						&& (this.frameDelay-- % this.animSequences[0][0][0] < 2)) {
					this.animFrame = (byte) (this.animFrame - 1);
				}

				// Kinds 3 and 9 start the effect and the shaking later than the others.
				switch (this.kind) {
					case 3:
					case 9: {
						if (this.animFrame > 2) {
							this.effectFrame = (byte) (this.effectFrame + 1);
						}
						// Same hold as the default branch below; the divisor is the action tick
						// unit animSequences[0][0][0].
						if ((this.effectFrame > -1) && (this.effectDelay > 0)
								&& (this.effectDelay-- % this.animSequences[0][0][0] < 2)) {
							this.effectFrame = (byte) (this.effectFrame - 1);
						}
						// Shaking repeats on every tick past this frame, not just once.
						if (this.animFrame > 2) {
							vibrate();
						}
						break;
					}
					default: {
						if (this.animFrame > 0) {
							this.effectFrame = (byte) (this.effectFrame + 1);
						}

						// The test runs after the increment, so it can undo the first step as
						// well. With effectDelay 15, the value 15 sends effectFrame back to -1,
						// and the effect then advances on 14, 11, 8, 5 and 2. effectDelay is not
						// consumed while effectFrame is -1 at test time.
						if ((this.effectFrame > -1) && (this.effectDelay > 0)
								&& (this.effectDelay-- % this.animSequences[0][0][0] < 2)) {
							this.effectFrame = (byte) (this.effectFrame - 1);
						}

						if (this.animFrame > 1) {
							vibrate();
						}
						break;
					}
				}

				// Past the last effect step the index is parked at -127, outside the sequence; the
				// hold test skips it while it stays negative.
				if (this.effectFrame > this.effectSequences[0].length - 1) {
					this.effectFrame = -127;
				}
				// End of the action: back to step 0, hitFrame to -1 and the partner to step 0,
				// with the time stamped for state 3's 200 ms wait.
				if (this.animFrame > this.animSequences[this.actionType].length - 1) {
					this.state = 3;
					this.animFrame = 0;
					this.hitFrame = -1;
					this.lastTimeMs = game.currentTime;
					this.partnerFrame = 0;
				}
				break;
			case 3:
				if (game.currentTime - this.lastTimeMs < 200L) {
					return;
				}
				// The popup is raised on previous, so the score change appears at the previous
				// scene's bodyPos and counts down in that scene.
				this.previous.showScorePopup();
				this.lastTimeMs = game.currentTime;
				this.state = 4;
				break;
			case 4:
				if (game.currentTime - this.lastTimeMs >= 800L) {
					this.state = 0;
					this.shakeIndex = 0;
					// After this, later ticks only scroll and count down, since state 0 has no
					// case.
					this.finished = true;
				}
				break;
		}
	}

	/**
	 * Fills viewWidth by originY from (x, y) with one colour and draws the clouds at their
	 * scrolling offsets. It then calls sceneSprite.draw with 0 and 1 so the two meet at (x +
	 * originX, y + originY). The last arguments 20, 40 and 36 match Graphics TOP|LEFT,
	 * BOTTOM|RIGHT and BOTTOM|LEFT.
	 */
	private void drawBackground(Graphics graphics, int x, int y) {
		graphics.setColor(1817855);
		graphics.fillRect(x, y, game.viewWidth, game.originY);
		this.cloudSprite.draw(graphics, 2, x + this.bgOffset1, 0 + y, 20);
		this.cloudSprite.draw(graphics, 1, x + this.bgOffset2, 10 + y, 20);
		this.cloudSprite.draw(graphics, 1, x + this.bgOffset3, 5 + y, 20);
		this.cloudSprite.draw(graphics, 0, x + this.bgOffset4, 5 + y, 20);
		x += game.originX;
		y += game.originY;
		int rightX = x;
		// For kinds 3 and 5 on side 0, the first part moves 10 pixels left while the second stays,
		// opening a 10-pixel gap alongside the wider placement set in the constructor.
		if (((this.kind == 3) || (this.kind == 5))
				&& (this.side == 0)) {
			x -= 10;
			rightX = x + 10;
		}
		this.sceneSprite.draw(graphics, 0, x, y, 40);
		this.sceneSprite.draw(graphics, 1, rightX, y, 36);
	}

	/**
	 * Arms the scene: state 1 makes update wait 200 ms from now before the action begins. It does
	 * not reset animFrame, effectFrame or finished.
	 */
	public final void start() {
		this.active = true;
		this.state = 1;
		this.lastTimeMs = game.currentTime;
	}

	/**
	 * Paints, offset by (x, y): background, this unit's sequence at bodyPos, for kind 0 an extra
	 * pass at previous.bodyPos, the previous scene's unit, then the effect last so it lands over
	 * the others.
	 */
	public final void draw(Graphics graphics, int x, int y) {
		drawBackground(graphics, x, y);
		this.actionSprite.drawAnimation(graphics, this.frameRects,
				this.frameOffsets, this.animSequences, this.actionType,
				this.animFrame, this.bodyPos[0] + x, this.bodyPos[1] + y);
		// This pass uses this scene's tables with sequence index 4 or 5 and hitFrame, drawn at the
		// previous unit's position.
		if (this.kind == 0) {
			this.actionSprite.drawAnimation(graphics, this.frameRects,
					this.frameOffsets, this.animSequences,
					(byte) (this.actionType == 0 ? 4 : 5), this.hitFrame,
					this.previous.bodyPos[0] + x, this.previous.bodyPos[1]
							+ y);
		}
		// (actionType + 3) % 4 maps 0 to 3 and 2 to 1, the two-step sequence of the opposite
		// facing, and partnerFrame picks its step.
		this.previous.actionSprite.drawAnimation(graphics,
				this.previous.frameRects, this.previous.frameOffsets,
				this.previous.animSequences, (byte) ((this.actionType + 3) % 4),
				this.partnerFrame, this.previous.bodyPos[0] + x,
				this.previous.bodyPos[1] + y);
		// The effect always uses sequence 0 at effectPos; effectFrame is -1 before it starts and
		// -127 after it ends.
		this.effectSprite.drawAnimation(graphics, this.effectRects,
				this.effectOffsets, this.effectSequences, (byte) 0,
				this.effectFrame, this.effectPos[0] + x, this.effectPos[1] + y);

		
	}
	/**
	 * Attacker this scene was built from; its type and strength are read only in the constructor.
	 */
	public Unit unit;
	public Display display;

	public GameCore game;

	/**
	 * Copy of unit.type; it selects the tables in the constructor, the extra placement for kinds 3
	 * and 5, and the later effect start for kinds 3 and 9.
	 */
	public byte kind;

	/**
	 * Set by showScorePopup; gates the displayedScore countdown in update.
	 */
	public boolean scoreShown;

	/**
	 * Set when state 4's 800 ms wait ends.
	 */
	public boolean finished;

	public byte baseScore;

	/**
	 * Value the popup and the countdown move toward; nothing in this class assigns it, so callers
	 * must set it before state 3 runs.
	 */
	public byte targetScore;

	/**
	 * 0 for a scene built without a previous one, 1 otherwise; it decides sharing, placement and
	 * the sequence played.
	 */
	public byte side;

	/**
	 * Anchor for the effect and, below, for the body, relative to the (x, y) given to draw; they
	 * sit on opposite sides of the stage centre.
	 */
	private int[] effectPos;

	private int[] bodyPos;

	/**
	 * 0 idle or finished, 1 waiting to begin, 2 playing, 3 waiting before the popup, 4 waiting to
	 * finish; start() sets 1.
	 */
	public int state;
}
