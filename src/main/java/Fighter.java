/*
 * Plays a short attack cutscene between two units, with each Fighter holding one unit's per-kind
 * sprite sheets and animation tables. A Fighter built with a null opponent becomes side 0 and
 * loads the scene and cloud sprites. One built with an opponent becomes side 1, reuses those
 * sprites and, when the kind matches, the body and effect tables too. start() arms a timed state
 * machine in update(): a 200 ms pause, the attack frames with repeated hits, 200 ms more before
 * the opponent shows its hp change, then 800 ms before finished is set. render() draws both
 * fighters, so opponent must be set before it runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Fighter {
   /**
    * Sheet for the hit effect, drawn at effectPos on the target's side.
    */
   private Sprite effectSprite;
   /**
    * Sheet holding this unit's body pieces; render also draws with the opponent's bodySprite for
    * the struck pose.
    */
   private Sprite bodySprite;
   /**
    * Constructed only for side 0; a side 1 fighter holds the same object as its opponent.
    */
   private Sprite cloudSprite;
   /**
    * Constructed only for side 0 and shared by side 1; its width decides where both bodies and the
    * effect are placed.
    */
   private Sprite sceneSprite;
   /**
    * Horizontal positions of four drifting clouds, each moved one pixel per update and wrapped
    * back to 0 once past viewWidth.
    */
   private int cloudX1;
   private int cloudX2;
   private int cloudX3;
   private int cloudX4;
   /**
    * Entry index into bodyAnims[action]; the constructor sets it to 0 and update advances it in
    * state 2.
    */
   public byte frame = (byte)-1;
   // frames of the target's hurt animation, cycled on each hit
   private byte[] hitFrames = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1};
   /**
    * Entry index into effectAnims[0]; stays -1 until the attack reaches its release frame and is
    * set to -127 once it runs past the last entry.
    */
   private byte effectFrame = -1;
   /**
    * Entry of the opponent's struck row that render draws: 0 picks that row's first entry and 1
    * its second, taken from hitFrames by onHit.
    */
   private byte hurtFrame = -1;
   /**
    * Counts onHit calls in one attack to pick from hitFrames; reset to 0 when the sequence
    * finishes.
    */
   private byte hitCount = 0;
   /**
    * Tick countdown that holds frame back in state 2, so each animation entry stays on screen for
    * several ticks.
    */
   private byte frameDelay;
   /**
    * Same countdown as frameDelay, applied to effectFrame.
    */
   private byte effectDelay;
   /**
    * Row of bodyAnims this fighter plays: 2 for side 0 and 0 for side 1. Rows 0 and 2 are the
    * attack; rows 1 and 3 are two-entry rows that render uses for the struck opponent, and rows 2
    * and 3 point at the mirrored half of bodyFrames.
    */
   public byte action;
   /**
    * Each frame is a list of four-number parts whose first value indexes bodyClips; the second
    * half of each table repeats the first with x offsets negated and the last value -1.
    */
   private int[][][] bodyFrames;
   /**
    * Rows of four numbers that frame parts refer to by index.
    */
   private int[][] bodyClips;
   /**
    * Rows of {n, frameIndex} pairs. The first value of row 0's first pair (3 in every table set up
    * here) is also the hold count that update uses to pace frames.
    */
   private int[][][] bodyAnims;
   private int[][][] effectFrames;
   private int[][][] effectAnims;
   private int[][] effectClips;
   /**
    * Frame passed to kind 0's second body drawing in render; this class only ever sets it to -1.
    */
   private byte extraFrame = -1;
   /**
    * Hp drawn by drawScore; starts at startHp and is drained toward targetHp by update once
    * showDelta sets hit.
    */
   private byte shownHp;
   /**
    * Null for a side 0 fighter at construction; render and state 3 of update dereference it.
    */
   public Fighter opponent;
   /**
    * game.currentTime at the last state change, the base for the 200 ms and 800 ms waits.
    */
   public long stateTime;
   /**
    * Set only by start().
    */
   public boolean started = false;
   public GameCore game;
   public Unit unit;
   public byte kind;
   /**
    * Set by showDelta; until then update leaves shownHp alone.
    */
   public boolean hit;
   /**
    * True only for the fighter built without an opponent.
    */
   public boolean first;
   /**
    * Set when state 4 has waited 800 ms and the state machine returns to 0.
    */
   public boolean finished;
   /**
    * The unit's strength when this fighter was built; showDelta reports targetHp relative to it.
    */
   public byte startHp;
   /**
    * Hp after the exchange; never assigned in this class, so it stays 0 unless set from outside.
    */
   public byte targetHp;
   /**
    * 0 when built without an opponent, else 1; decides action, placement and whether the scene
    * sprites are loaded or shared.
    */
   public byte side;
   /**
    * {x, y} where the effect is drawn, placed on the opposite side from bodyPos so the effect
    * lands on the target.
    */
   private int[] effectPos;
   /**
    * {x, y} anchor for this body; the opponent's copy is where its struck pose and the damage
    * label appear.
    */
   private int[] bodyPos;
   /**
    * 0 idle, 1 wait before the attack, 2 attack frames, 3 wait before the hp label, 4 hold before
    * finishing.
    */
   public int state;
   /**
    * Used only by onHit for vibration.
    */
   public Display display;
   public int owner;

   /**
    * When an opponent is given, it must already be fully built, since its sprites, tables and
    * scene sprite are read here; any exception thrown while a Sprite is constructed propagates to
    * the caller.
    */
   public Fighter(GameCore game, Unit unit, Fighter opponent, Display display) throws Exception {
      this.game = game;
      this.unit = unit;
      this.owner = unit.owner;
      this.kind = unit.type;
      this.opponent = opponent;
      // The cast keeps only the low 8 bits, so a strength above 127 wraps to a negative value.
      this.startHp = (byte)unit.strength;
      this.shownHp = this.startHp;
      this.cloudX1 = 0;
      // With a 240-wide view the four clouds start at x 0, 100, 140 and 180; the last is (w >> 2)
      // * 3, so w is rounded down to a multiple of 4 first.
      this.cloudX2 = (game.viewWidth >> 1) - 20;
      this.cloudX3 = (game.viewWidth >> 1) + 20;
      this.cloudX4 = (game.viewWidth >> 2) * 3;
      // Whether an opponent was passed is the only thing that decides the side.
      if(opponent == null) {
         this.side = 0;
         this.first = true;
      } else {
         this.side = 1;
      }

      // Same kind on side 1: reuse the opponent's Sprite objects and tables instead of loading the
      // sheets a second time.
      if(this.side == 1 && this.kind == opponent.kind) {
         // same unit kind: share the already loaded sprites and tables
         this.bodySprite = opponent.bodySprite;
         this.effectSprite = opponent.effectSprite;
         this.bodyFrames = opponent.bodyFrames;
         this.bodyClips = opponent.bodyClips;
         this.bodyAnims = opponent.bodyAnims;
         this.effectFrames = opponent.effectFrames;
         this.effectAnims = opponent.effectAnims;
         this.effectClips = opponent.effectClips;
      } else {
         // Each case names a body sheet and an effect sheet and builds the four-part frame, clip
         // and animation tables for that kind.
         switch(this.kind) {
         case 0:
            this.bodySprite = new Sprite("bobing", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
            // Frames 0 to 5 face one way and frames 6 to 11 are the same pieces mirrored, e.g.
            // frame 0's part {0, -16, -47, 1} becomes frame 6's {0, 16, -47, -1}.
            this.bodyFrames = new int[][][]{{{0, -16, -47, 1}, {2, 19, -42, 1}, {1, -41, -20, 1}},
                  {{3, -20, -47, 1}, {17, -36, -28, 1}, {10, 7, -54, 1}, {16, 7, -6, 1}},
                  {{4, -38, -47, 1}, {13, -53, -28, 1}, {14, -1, -23, 1}, {15, -49, -9, 1}, {9, -1, -7, 1}},
                  {{12, -68, -29, 1}, {11, -65, -45, 1}, {20, -5, -24, 1}, {9, -5, -8, 1}, {19, -59, -2, 1},
                  {19, -59, -2, 1}, {5, -41, -47, 1}}, {{6, -50, -47, 1}, {7, -103, -31, 1}, {8, -90, -8, 1}},
                  {{21, -16, -47, 1}, {22, -41, -20, 1}, {23, 19, -42, 1}},
                  {{0, 16, -47, -1}, {2, -19, -42, -1}, {1, 41, -20, -1}},
                  {{3, 20, -47, -1}, {17, 36, -28, -1}, {10, -7, -54, -1}, {16, -7, -6, -1}},
                  {{4, 38, -47, -1}, {13, 53, -28, -1}, {14, 1, -23, -1}, {15, 49, -9, -1}, {9, 1, -7, -1}},
                  {{12, 68, -29, -1}, {11, 65, -45, -1}, {20, 5, -24, -1}, {9, 5, -8, -1}, {19, 59, -2, -1},
                  {19, 59, -2, -1}, {5, 41, -47, -1}}, {{6, 50, -47, -1}, {7, 103, -31, -1}, {8, 90, -8, -1}},
                  {{21, 16, -47, -1}, {22, 41, -20, -1}, {23, -19, -42, -1}}};
            // Row 0 plays frames 1 to 4 and then two more entries on frame 0; row 2 is the same
            // run on mirrored frames 7 to 10. With 7 entries, update's frameDelay starts at 3 * 7
            // = 21.
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {3, 0}, {3, 0}}, {{3, 0}, {1, 5}},
                  {{3, 6}, {1, 7}, {1, 8}, {1, 9}, {1, 10}, {3, 6}, {3, 6}}, {{3, 6}, {1, 11}}};
            this.bodyClips = new int[][]{{0, 0, 35, 47}, {0, 47, 25, 16}, {25, 47, 10, 8}, {35, 0, 27, 47}, {62, 0, 37, 47},
                  {99, 0, 36, 47}, {135, 0, 48, 47}, {130, 47, 53, 11}, {143, 59, 40, 4}, {152, 64, 6, 6},
                  {102, 47, 25, 32}, {75, 47, 24, 16}, {72, 63, 27, 27}, {35, 47, 15, 11}, {51, 47, 24, 4},
                  {52, 53, 11, 4}, {38, 64, 6, 5}, {0, 63, 16, 21}, {11, 84, 5, 5}, {38, 60, 1, 1},
                  {167, 65, 16, 3}, {183, 0, 35, 47}, {183, 47, 25, 16}, {208, 47, 10, 8}};
            // Five effect frames played in order by the single effect row below; the effect is
            // never mirrored, as every part ends in 1.
            this.effectFrames = new int[][][]{{{2, -20, -40, 1}}, {{3, -20, -47, 1}}, {{4, -20, -66, 1}},
                  {{6, -20, -39, 1}, {0, -7, -55, 1}, {5, -7, -79, 1}},
                  {{7, -20, -38, 1}, {8, -13, -53, 1}, {9, 15, -66, 1}, {0, -7, -54, 1}, {0, -7, -70, 1},
                  {1, -7, -87, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}};
            this.effectClips = new int[][]{{0, 11, 16, 16}, {17, 10, 16, 17}, {0, 27, 40, 40}, {40, 20, 41, 48},
                  {81, 0, 40, 67}, {134, 0, 16, 24}, {121, 28, 41, 40}, {162, 28, 40, 39}, {168, 13, 4, 15},
                  {197, 0, 4, 28}};
            break;
         case 1:
            this.bodySprite = new Sprite("chuanjiaoshi", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
            this.bodyClips = new int[][]{{0, 0, 38, 42}, {38, 0, 38, 42}, {76, 0, 37, 42}, {113, 0, 37, 42}, {150, 0, 5, 2},
                  {150, 2, 10, 17}, {161, 4, 5, 2}, {150, 24, 18, 13}, {169, 5, 46, 37}, {215, 0, 38, 42}};
            this.bodyFrames = new int[][][]{{{0, -17, -42, 1}}, {{1, -18, -42, 1}, {4, -15, -44, 1}},
                  {{2, -17, -42, 1}, {5, -27, -53, 1}, {7, -17, -55, 1}},
                  {{3, -17, -42, 1}, {6, -22, -42, 1}, {8, -36, -79, 1}}, {{9, -17, -42, 1}},
                  {{0, 17, -42, -1}}, {{1, 18, -42, -1}, {4, 15, -44, -1}},
                  {{2, 17, -42, -1}, {5, 27, -53, -1}, {7, 17, -55, -1}},
                  {{3, 17, -42, -1}, {6, 22, -42, -1}, {8, 36, -79, -1}}, {{9, 17, -42, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {3, 0}, {3, 0}}, {{3, 0}, {1, 4}},
                  {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {3, 5}, {3, 5}}, {{3, 5}, {1, 9}}};
            this.effectClips = new int[][]{{0, 5, 26, 26}, {26, 3, 35, 33}, {61, 0, 42, 39}, {103, 0, 41, 39}};
            this.effectFrames = new int[][][]{{{0, -13, -33, 1}}, {{1, -19, -35, 1}}, {{2, -21, -39, 1}}, {{3, -20, -39, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
            break;
         case 2:
            this.bodySprite = new Sprite("daozei", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo3", (byte)1, true);
            this.bodyClips = new int[][]{{0, 0, 24, 41}, {24, 3, 29, 38}, {53, 2, 30, 39}, {83, 2, 30, 39}, {113, 0, 24, 14},
                  {113, 15, 27, 13}, {113, 30, 13, 11}, {141, 0, 23, 41}};
            this.bodyFrames = new int[][][]{{{0, -11, -41, 1}}, {{1, -18, -38, 1}},
                  {{2, -27, -39, 1}, {5, -54, -33, 1}, {6, 3, -32, 1}}, {{3, -29, -39, 1}, {4, -53, -32, 1}},
                  {{7, -11, -41, 1}}, {{0, 11, -41, -1}}, {{1, 18, -38, -1}},
                  {{2, 27, -39, -1}, {5, 54, -33, -1}, {6, -3, -32, -1}},
                  {{3, 29, -39, -1}, {4, 53, -32, -1}}, {{7, 11, -41, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {3, 0}, {3, 0}},
                  {{3, 0}, {1, 4}}, {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 8}, {1, 8}, {3, 5}, {3, 5}},
                  {{3, 5}, {1, 9}}};
            this.effectClips = new int[][]{{0, 18, 22, 21}, {22, 0, 48, 56}, {70, 0, 38, 55}, {109, 1, 38, 54},
                  {148, 3, 37, 48}, {185, 9, 38, 47}};
            this.effectFrames = new int[][][]{{{0, -13, -43, 1}}, {{1, -25, -59, 1}}, {{2, -21, -56, 1}}, {{3, -20, -54, 1}},
                  {{4, -17, -52, 1}}, {{5, -18, -48, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}}};
            break;
         case 3:
            this.bodySprite = new Sprite("gongjianshou", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
            this.bodyFrames = new int[][][]{{{0, -20, -45, 1}, {1, -14, -58, 1}},
                  {{6, -23, -45, 1}, {7, -14, -5, 1}, {2, -18, -62, 1}, {27, 13, -50, 1}},
                  {{20, -18, -45, 1}, {3, -13, -6, 1}, {4, -18, -68, 1}, {9, 10, -51, 1}, {11, 12, -72, 1},
                  {13, 21, -45, 1}, {10, 19, -72, 1}, {12, 7, -71, 1}},
                  {{21, -17, -45, 1}, {3, -14, -6, 1}, {14, -10, -74, 1}, {8, -26, -50, 1}},
                  {{22, -23, -45, 1}, {3, -13, -6, 1}, {16, -14, -57, 1}, {17, 15, -31, 1}, {8, -23, -36, 1}},
                  {{23, -25, -45, 1}, {3, -15, -6, 1}, {18, -36, -36, 1}, {19, 18, -40, 1}, {5, -16, -57, 1}},
                  {{15, -19, -16, 1}, {24, -26, -45, 1}, {2, -21, -62, 1}, {8, -82, -37, 1}},
                  {{25, -20, -45, 1}, {26, -14, -58, 1}}, {{0, 20, -45, -1}, {1, 14, -58, -1}},
                  {{6, 23, -45, -1}, {7, 14, -5, -1}, {2, 18, -62, -1}, {27, -13, -50, -1}},
                  {{20, 18, -45, -1}, {3, 13, -6, -1}, {4, 18, -68, -1}, {9, -10, -51, -1},
                  {11, -12, -72, -1}, {13, -21, -45, -1}, {10, -19, -72, -1}, {12, -7, -71, -1}},
                  {{21, 17, -45, -1}, {3, 14, -6, -1}, {14, 10, -74, -1}, {8, 26, -50, -1}},
                  {{22, 23, -45, -1}, {3, 13, -6, -1}, {16, 14, -57, -1}, {17, -15, -31, -1},
                  {8, 23, -36, -1}},
                  {{23, 25, -45, -1}, {3, 15, -6, -1}, {18, 36, -36, -1}, {19, -18, -40, -1},
                  {5, 16, -57, -1}},
                  {{15, 19, -16, -1}, {24, 26, -45, -1}, {2, 21, -62, -1}, {8, 82, -37, -1}},
                  {{25, 20, -45, -1}, {26, 14, -58, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}}, {{3, 0}, {1, 7}},
                  {{3, 8}, {1, 9}, {1, 10}, {1, 11}, {1, 12}, {1, 13}, {1, 14}}, {{3, 8}, {1, 15}}};
            this.bodyClips = new int[][]{{0, 0, 40, 45}, {0, 46, 10, 13}, {10, 45, 11, 17}, {0, 62, 28, 6}, {29, 45, 16, 23},
                  {50, 46, 17, 12}, {40, 0, 41, 40}, {49, 40, 26, 5}, {48, 60, 27, 7}, {79, 60, 9, 6},
                  {88, 39, 23, 27}, {81, 39, 7, 18}, {77, 40, 4, 1}, {111, 39, 21, 22}, {132, 39, 17, 29},
                  {150, 52, 30, 16}, {151, 39, 15, 12}, {167, 39, 5, 10}, {173, 40, 11, 5}, {186, 39, 9, 15},
                  {83, 0, 39, 39}, {122, 0, 35, 39}, {157, 0, 38, 39}, {195, 0, 43, 39}, {199, 39, 39, 29},
                  {238, 0, 39, 45}, {238, 46, 10, 13}, {21, 45, 8, 5}};
            this.effectClips = new int[][]{{1, 2, 32, 14}, {0, 17, 29, 26}, {1, 46, 3, 3}, {9, 46, 2, 2}, {33, 1, 38, 54},
                  {74, 2, 40, 53}, {120, 3, 31, 52}};
            this.effectFrames = new int[][][]{{{0, -78, -35, 1}, {1, -107, -37, 1}, {2, -73, -44, 1}, {3, -61, -54, 1},
                  {2, -82, -47, 1}, {2, -62, -16, 1}},
                  {{4, -19, -54, 1}, {2, 7, -65, 1}, {3, 0, -62, 1}, {2, -13, -66, 1}, {2, -25, -56, 1},
                  {2, -21, -55, 1}, {2, 17, -44, 1}, {3, -28, -42, 1}},
                  {{5, -20, -53, 1}, {2, 4, -64, 1}, {3, -18, -60, 1}, {2, -9, -67, 1}, {2, -29, -56, 1},
                  {2, 21, -24, 1}, {2, -28, -26, 1}, {3, -27, -44, 1}},
                  {{6, -13, -52, 1}, {2, 4, -63, 1}, {3, -24, -53, 1}, {2, -14, -66, 1}, {2, -26, -29, 1},
                  {2, 24, -45, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
            break;
         case 4:
            this.bodySprite = new Sprite("qishi", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo5", (byte)1, true);
            this.bodyFrames = new int[][][]{{{0, -24, -53, 1}}, {{1, -36, -49, 1}, {11, 8, -32, 1}},
                  {{3, -48, -42, 1}, {4, -34, -6, 1}, {6, 9, -35, 1}, {8, -52, -62, 1}, {10, -24, -58, 1}},
                  {{3, -49, -41, 1}, {4, -38, -6, 1}, {6, 8, -34, 1}, {2, -36, -61, 1}, {9, -20, -92, 1}},
                  {{7, -60, -49, 1}, {5, -80, -30, 1}}, {{12, -24, -53, 1}}, {{0, 24, -53, -1}},
                  {{1, 36, -49, -1}, {11, -8, -32, -1}},
                  {{3, 48, -42, -1}, {4, 34, -6, -1}, {6, -9, -35, -1}, {8, 52, -62, -1}, {10, 24, -58, -1}},
                  {{3, 49, -41, -1}, {4, 38, -6, -1}, {6, -8, -34, -1}, {2, 36, -61, -1}, {9, 20, -92, -1}},
                  {{7, 60, -49, -1}, {5, 80, -30, -1}}, {{12, 24, -53, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 4}, {1, 4}, {3, 0}, {3, 0},
                  {3, 0}}, {{3, 0}, {1, 5}},
                  {{3, 6}, {1, 7}, {1, 8}, {1, 9}, {1, 10}, {1, 10}, {1, 10}, {3, 6}, {3, 6}, {3, 6}},
                  {{3, 6}, {1, 11}}};
            this.bodyClips = new int[][]{{0, 0, 42, 53}, {42, 4, 44, 49}, {86, 1, 24, 20}, {87, 22, 57, 31},
                  {112, 14, 32, 6}, {115, 0, 20, 7}, {138, 0, 6, 11}, {144, 4, 45, 49}, {189, 0, 28, 20},
                  {189, 22, 8, 31}, {204, 21, 12, 16}, {198, 39, 19, 14}, {217, 0, 42, 53}};
            this.effectFrames = new int[][][]{{{0, -103, -33, 1}}, {{2, -76, -45, 1}}, {{3, -56, -48, 1}, {1, -54, -6, 1}},
                  {{6, -26, -5, 1}, {5, -26, -13, 1}, {5, -26, -21, 1}, {5, -26, -29, 1}, {4, -26, -56, 1}},
                  {{7, -24, -36, 1}},
                  {{10, -25, -6, 1}, {9, -25, -11, 1}, {9, -25, -16, 1}, {8, -25, -40, 1}},
                  {{7, -24, -36, 1}}, {{6, -24, -5, 1}, {5, -24, -13, 1}, {5, -24, -21, 1}, {4, -24, -48, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}}};
            this.effectClips = new int[][]{{0, 0, 29, 16}, {15, 25, 14, 5}, {29, 0, 24, 40}, {53, 0, 24, 42}, {77, 0, 47, 27},
                  {77, 29, 48, 8}, {77, 37, 48, 5}, {127, 7, 48, 36}, {177, 7, 48, 24}, {177, 32, 48, 5},
                  {177, 37, 48, 6}};
            break;
         case 5:
            this.bodySprite = new Sprite("shisheshou", (byte)1, true);
            // Uses the same effect sheet and identical effect tables as kind 0.
            this.effectSprite = new Sprite("xiaoguo2", (byte)1, true);
            this.bodyFrames = new int[][][]{{{0, -23, -50, 1}, {1, 12, -42, 1}, {2, 12, -19, 1}},
                  {{6, -33, -50, 1}, {3, -1, -57, 1}}, {{7, -51, -49, 1}, {8, -21, -49, 1}, {4, -36, -52, 1}},
                  {{8, -22, -49, 1}, {9, -44, -49, 1}, {5, -54, -27, 1}},
                  {{10, -23, -50, 1}, {11, 12, -42, 1}, {12, 12, -20, 1}},
                  {{0, 23, -50, -1}, {1, -12, -42, -1}, {2, -12, -19, -1}},
                  {{6, 33, -50, -1}, {3, 1, -57, -1}}, {{7, 51, -49, -1}, {8, 21, -49, -1}, {4, 36, -52, -1}},
                  {{8, 22, -49, -1}, {9, 44, -49, -1}, {5, 54, -27, -1}},
                  {{10, 23, -50, -1}, {11, -12, -42, -1}, {12, -12, -20, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {3, 0}, {3, 0}, {3, 0}}, {{3, 0}, {1, 4}},
                  {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {3, 5}, {3, 5}, {3, 5}}, {{3, 5}, {1, 9}}};
            this.bodyClips = new int[][]{{0, 0, 35, 50}, {0, 51, 11, 11}, {12, 50, 13, 14}, {26, 51, 22, 7}, {50, 51, 12, 3},
                  {64, 51, 10, 6}, {35, 0, 55, 50}, {90, 0, 30, 50}, {121, 0, 21, 49}, {142, 1, 22, 48},
                  {164, 0, 35, 50}, {164, 51, 11, 11}, {176, 50, 13, 14}};
            this.effectFrames = new int[][][]{{{2, -20, -40, 1}}, {{3, -20, -47, 1}}, {{4, -20, -66, 1}},
                  {{6, -20, -39, 1}, {0, -7, -55, 1}, {5, -7, -79, 1}},
                  {{7, -20, -38, 1}, {8, -13, -53, 1}, {9, 15, -66, 1}, {0, -7, -54, 1}, {0, -7, -70, 1},
                  {1, -7, -87, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}};
            this.effectClips = new int[][]{{0, 11, 16, 16}, {17, 10, 16, 17}, {0, 27, 40, 40}, {40, 20, 41, 48},
                  {81, 0, 40, 67}, {134, 0, 16, 24}, {121, 28, 41, 40}, {162, 28, 40, 39}, {168, 13, 4, 15},
                  {197, 0, 4, 28}};
            break;
         case 6:
            this.bodySprite = new Sprite("shiren", (byte)1, true);
            // Uses the same effect sheet and identical effect tables as kind 2.
            this.effectSprite = new Sprite("xiaoguo3", (byte)1, true);
            this.bodyClips = new int[][]{{0, 0, 31, 36}, {31, 0, 35, 36}, {66, 0, 35, 36}, {101, 0, 35, 36}, {136, 0, 6, 25},
                  {140, 26, 21, 7}, {165, 26, 22, 7}, {142, 0, 47, 24}, {189, 0, 12, 29}, {202, 0, 6, 29},
                  {209, 0, 41, 23}, {251, 0, 8, 27}, {259, 0, 30, 27}, {258, 27, 25, 9}, {222, 26, 21, 7}};
            this.bodyFrames = new int[][][]{{{0, -16, -43, 1}, {5, -11, -7, 1}}, {{1, -21, -43, 1}, {6, -12, -7, 1}},
                  {{2, -20, -43, 1}, {6, -11, -7, 1}, {4, -26, -49, 1}, {7, -20, -67, 1}, {8, 15, -43, 1}},
                  {{3, -21, -43, 1}, {6, -12, -7, 1}, {9, -27, -58, 1}, {10, -21, -66, 1}, {11, 14, -43, 1}},
                  {{12, -15, -43, 1}, {13, -16, -16, 1}, {14, -11, -7, 1}},
                  {{0, 16, -43, -1}, {5, 11, -7, -1}}, {{1, 21, -43, -1}, {6, 12, -7, -1}},
                  {{2, 20, -43, -1}, {6, 11, -7, -1}, {4, 26, -49, -1}, {7, 20, -67, -1}, {8, -15, -43, -1}},
                  {{3, 21, -43, -1}, {6, 12, -7, -1}, {9, 27, -58, -1}, {10, 21, -66, -1}, {11, -14, -43, -1}},
                  {{12, 15, -43, -1}, {13, 16, -16, -1}, {14, 11, -7, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 2}, {1, 3}}, {{3, 0}, {1, 4}},
                  {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 7}, {1, 8}}, {{3, 5}, {1, 9}}};
            this.effectClips = new int[][]{{0, 18, 22, 21}, {22, 0, 48, 56}, {70, 0, 38, 55}, {109, 1, 38, 54},
                  {148, 3, 37, 48}, {185, 9, 38, 47}};
            this.effectFrames = new int[][][]{{{0, -13, -43, 1}}, {{1, -25, -59, 1}}, {{2, -21, -56, 1}}, {{3, -20, -54, 1}},
                  {{4, -17, -52, 1}}, {{5, -18, -48, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}}};
            break;
         case 7:
            this.bodySprite = new Sprite("feilong", (byte)1, true);
            this.effectSprite = new Sprite("xiaoguo1", (byte)1, true);
            this.bodyClips = new int[][]{{0, 0, 67, 76}, {67, 0, 65, 76}, {132, 0, 59, 76}, {191, 0, 64, 45},
                  {191, 48, 9, 14}, {207, 60, 9, 14}, {191, 65, 9, 6}, {201, 48, 12, 9}, {214, 49, 14, 9},
                  {230, 49, 8, 12}, {240, 50, 14, 9}, {255, 0, 65, 76}};
            this.bodyFrames = new int[][][]{{{0, -37, -76, 1}, {4, 30, -23, 1}}, {{1, -47, -76, 1}, {7, 18, -31, 1}},
                  {{2, -51, -76, 1}, {8, -65, -53, 1}, {9, 8, -47, 1}},
                  {{3, -84, -45, 1}, {10, -98, -33, 1}, {6, -20, -33, 1}},
                  {{11, -37, -76, 1}, {5, 28, -24, 1}}, {{0, 37, -76, -1}, {4, -30, -23, -1}},
                  {{1, 47, -76, -1}, {7, -18, -31, -1}},
                  {{2, 51, -76, -1}, {8, 65, -53, -1}, {9, -8, -47, -1}},
                  {{3, 84, -45, -1}, {10, 98, -33, -1}, {6, 20, -33, -1}},
                  {{11, 37, -76, -1}, {5, -28, -24, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {3, 0}}, {{3, 0}, {1, 4}},
                  {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {3, 5}}, {{3, 5}, {1, 9}}};
            this.effectFrames = new int[][][]{{{0, -18, -44, 1}}, {{1, -23, -48, 1}}, {{2, -25, -49, 1}}, {{3, -26, -50, 1}},
                  {{4, -24, -43, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}}};
            this.effectClips = new int[][]{{0, 8, 37, 35}, {37, 0, 45, 46}, {82, 0, 50, 48}, {132, 0, 49, 50},
                  {181, 3, 47, 43}};
            break;
         case 8:
            this.bodySprite = new Sprite("yigui", (byte)1, true);
            // Uses the same effect sheet and identical effect tables as kind 1.
            this.effectSprite = new Sprite("xiaoguo4", (byte)1, true);
            this.bodyFrames = new int[][][]{{{0, -18, -46, 1}, {8, 6, -50, 1}, {5, -24, -37, 1}},
                  {{1, -23, -46, 1}, {6, 3, -49, 1}, {5, -29, -36, 1}},
                  {{2, -27, -46, 1}, {7, -33, -37, 1}, {10, -8, -53, 1}},
                  {{3, -34, -43, 1}, {4, -64, -14, 1}, {11, -8, -8, 1}, {9, -41, -18, 1}},
                  {{13, -18, -46, 1}, {12, 6, -50, 1}, {14, -24, -36, 1}},
                  {{0, 18, -46, -1}, {8, -6, -50, -1}, {5, 24, -37, -1}},
                  {{1, 23, -46, -1}, {6, -3, -49, -1}, {5, 29, -36, -1}},
                  {{2, 27, -46, -1}, {7, 33, -37, -1}, {10, 8, -53, -1}},
                  {{3, 34, -43, -1}, {4, 64, -14, -1}, {11, 8, -8, -1}, {9, 41, -18, -1}},
                  {{13, 18, -46, -1}, {12, -6, -50, -1}, {14, 24, -36, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 3}}, {{3, 0}, {1, 4}},
                  {{3, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 8}}, {{3, 5}, {1, 9}}};
            this.bodyClips = new int[][]{{0, 0, 30, 46}, {30, 0, 30, 46}, {60, 0, 28, 46}, {88, 3, 26, 43}, {114, 4, 23, 13},
                  {115, 20, 6, 7}, {116, 28, 4, 3}, {121, 28, 6, 7}, {122, 20, 6, 4}, {130, 17, 7, 9},
                  {128, 28, 9, 7}, {115, 40, 4, 6}, {123, 40, 6, 4}, {138, 0, 30, 46}, {130, 38, 6, 7}};
            this.effectFrames = new int[][][]{{{0, -13, -33, 1}}, {{1, -19, -35, 1}}, {{2, -21, -39, 1}}, {{3, -20, -39, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
            this.effectClips = new int[][]{{0, 5, 26, 26}, {26, 3, 35, 33}, {61, 0, 42, 39}, {103, 0, 41, 39}};
            break;
         case 10:
            this.bodySprite = new Sprite("zhujiao", (byte)1, true);
            // Uses the same effect sheet and identical effect tables as kind 3.
            this.effectSprite = new Sprite("xiaoguo6", (byte)1, true);
            this.bodyClips = new int[][]{{0, 0, 14, 37}, {14, 0, 15, 37}, {29, 0, 17, 37}, {46, 0, 16, 37}, {62, 0, 16, 37},
                  {78, 0, 21, 37}, {99, 0, 22, 36}, {121, 0, 19, 37}, {140, 0, 21, 37}, {161, 0, 26, 4},
                  {178, 4, 9, 27}, {172, 27, 5, 10}, {161, 4, 3, 17}, {161, 23, 11, 13}, {164, 4, 14, 19},
                  {187, 28, 14, 9}, {187, 14, 14, 14}, {187, 7, 10, 3}, {201, 0, 33, 37}, {234, 0, 16, 4},
                  {234, 5, 10, 4}, {234, 24, 11, 13}};
            this.bodyFrames = new int[][][]{{{0, -14, -41, 1}, {7, 0, -41, 1}, {13, -25, -13, 1}, {9, -13, -4, 1}},
                  {{1, -15, -41, 1}, {11, -7, -51, 1}, {9, -13, -4, 1}, {7, 0, -41, 1}},
                  {{2, -17, -41, 1}, {7, 0, -41, 1}, {9, -13, -4, 1}, {12, -7, -58, 1}},
                  {{3, -16, -41, 1}, {8, 0, -41, 1}, {10, -9, -68, 1}, {9, -13, -4, 1}},
                  {{4, -16, -41, 1}, {14, -10, -60, 1}, {9, -13, -4, 1}, {8, 0, -41, 1}},
                  {{5, -21, -41, 1}, {6, -43, -42, 1}, {8, 0, -41, 1}, {15, -38, -51, 1}, {9, -13, -4, 1},
                  {16, -24, -56, 1}, {17, -10, -56, 1}},
                  {{18, -14, -41, 1}, {19, -3, -4, 1}, {20, -13, -4, 1}, {21, -25, -13, 1}},
                  {{0, 14, -41, -1}, {7, 0, -41, -1}, {13, 25, -13, -1}, {9, 13, -4, -1}},
                  {{1, 15, -41, -1}, {11, 7, -51, -1}, {9, 13, -4, -1}, {7, 0, -41, -1}},
                  {{2, 17, -41, -1}, {7, 0, -41, -1}, {9, 13, -4, -1}, {12, 7, -58, -1}},
                  {{3, 16, -41, -1}, {8, 0, -41, -1}, {10, 9, -68, -1}, {9, 13, -4, -1}},
                  {{4, 16, -41, -1}, {14, 10, -60, -1}, {9, 13, -4, -1}, {8, 0, -41, -1}},
                  {{5, 21, -41, -1}, {6, 43, -42, -1}, {8, 0, -41, -1}, {15, 38, -51, -1}, {9, 13, -4, -1},
                  {16, 24, -56, -1}, {17, 10, -56, -1}},
                  {{18, 14, -41, -1}, {19, 3, -4, -1}, {20, 13, -4, -1}, {21, 25, -13, -1}}};
            this.bodyAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}}, {{3, 0}, {1, 6}},
                  {{3, 7}, {1, 8}, {1, 9}, {1, 10}, {1, 11}, {1, 12}}, {{3, 7}, {1, 13}}};
            this.effectClips = new int[][]{{1, 2, 32, 14}, {0, 17, 29, 26}, {1, 46, 3, 3}, {9, 46, 2, 2}, {33, 1, 38, 54},
                  {74, 2, 40, 53}, {120, 3, 31, 52}};
            this.effectFrames = new int[][][]{{{0, -78, -35, 1}, {1, -107, -37, 1}, {2, -73, -44, 1}, {3, -61, -54, 1},
                  {2, -82, -47, 1}, {2, -62, -16, 1}},
                  {{4, -19, -54, 1}, {2, 7, -65, 1}, {3, 0, -62, 1}, {2, -13, -66, 1}, {2, -25, -56, 1},
                  {2, -21, -55, 1}, {2, 17, -44, 1}, {3, -28, -42, 1}},
                  {{5, -20, -53, 1}, {2, 4, -64, 1}, {3, -18, -60, 1}, {2, -9, -67, 1}, {2, -29, -56, 1},
                  {2, 21, -24, 1}, {2, -28, -26, 1}, {3, -27, -44, 1}},
                  {{6, -13, -52, 1}, {2, 4, -63, 1}, {3, -24, -53, 1}, {2, -14, -66, 1}, {2, -26, -29, 1},
                  {2, 24, -45, 1}}};
            this.effectAnims = new int[][][]{{{3, 0}, {1, 1}, {1, 2}, {1, 3}}};
            break;
         default:
            break;
         }
      }

      // Only side 0 loads the scene and clouds; side 1 must be built after it and with it as
      // opponent, or sceneSprite stays null and the width read below fails.
      if(this.side == 0) {
         this.sceneSprite = new Sprite("changjing", (byte)2, (byte)0, (byte)66, (byte)40, true);
         this.cloudSprite = new Sprite("yun", (byte)3, (byte)0, (byte)74, (byte)40, true);
      } else {
         this.sceneSprite = this.opponent.sceneSprite;
         this.cloudSprite = this.opponent.cloudSprite;
      }

      this.effectPos = new int[2];
      this.bodyPos = new int[2];
      // + binds tighter than >>, so this is (viewWidth + width) / 2 + 5. With a 240 view and a
      // 100-wide scene sprite the effect x is 175 and the body x is 65; side 1 swaps the two.
      this.effectPos[0] = (game.viewWidth + this.sceneSprite.width >> 1) + 5;
      this.bodyPos[0] = (game.viewWidth - this.sceneSprite.width >> 1) - 5;
      if(this.side == 1) {
         this.effectPos[0] = (game.viewWidth - this.sceneSprite.width >> 1) - 5;
         this.bodyPos[0] = (game.viewWidth + this.sceneSprite.width >> 1) + 5;
      }

      // Both anchors share one baseline 15 pixels above originY.
      this.effectPos[1] = game.originY - 15;
      this.bodyPos[1] = this.effectPos[1];
      // Kinds 3 and 5 sit 5 pixels further out on both sides, widening the gap between body and
      // effect by 10.
      if(this.kind == 3 || this.kind == 5) {
         if(this.side == 1) {
            this.effectPos[0] -= 5;
            this.bodyPos[0] += 5;
         } else {
            this.effectPos[0] += 5;
            this.bodyPos[0] -= 5;
         }
      }

      // Put the fighter in a drawable pose before start(), so render can show it while state is
      // still 0.
      this.frame = 0;
      this.hurtFrame = 0;
      this.action = 0;
      // Side 0 plays row 2, the mirrored attack; side 1 keeps row 0.
      if(this.side == 0) {
         this.action = 2;
      }

      this.display = display;
   }

   /**
    * Called every update tick once the attack passes its release frame, so the shake and vibration
    * repeat each tick. Indexing hitFrames by hitCount % 4 gives two ticks on entry 0 and then two
    * on entry 1, which makes the struck pose flicker.
    */
   private final void onHit() {
      this.hurtFrame = this.hitFrames[this.hitCount++ % 4];
      this.game.shake(200);
      // Vibration is gated on the second flag of GameCanvas.settingsOn.
      if(GameCanvas.settingsOn[1]) {
         // Display.vibrate takes a duration in milliseconds.
         this.display.vibrate(200);
      }

   }

   /**
    * Called once per game tick. It drifts the clouds, drains the shown hp and advances the state
    * machine. The waits in states 1, 3 and 4 are measured against game.currentTime, while frame
    * pacing in state 2 counts ticks.
    */
   public final void update() {
      ++this.cloudX1;
      ++this.cloudX2;
      ++this.cloudX3;
      ++this.cloudX4;
      // The test is >, so a cloud spends one tick at x == viewWidth before resetting.
      if(this.cloudX1 > this.game.viewWidth) {
         this.cloudX1 = 0;
      }

      if(this.cloudX2 > this.game.viewWidth) {
         this.cloudX2 = 0;
      }

      if(this.cloudX3 > this.game.viewWidth) {
         this.cloudX3 = 0;
      }

      if(this.cloudX4 > this.game.viewWidth) {
         this.cloudX4 = 0;
      }

      // let the displayed hp run down to the target value
      if(this.hit && this.shownHp > this.targetHp) {
         // Steps of 2 with a clamp: from 10 toward 7 it shows 8, then 6 is clamped to 7. The value
         // only moves down, so a targetHp above shownHp leaves it unchanged.
         this.shownHp -= 2;
         if(this.shownHp < this.targetHp) {
            this.shownHp = this.targetHp;
         }

         // The shown number changed, so the screen has to be redrawn even when nothing else moves.
         this.game.needsRepaint = true;
      }

      switch(this.state) {
      case 1:
         // Wait 200 ms after start() before the first frame.
         if(this.game.currentTime - this.stateTime < 200L) {
            break;
         }

         // The hold count times the row length, e.g. 3 * 7 = 21 for kind 0's attack row.
         this.frameDelay = (byte)(this.bodyAnims[0][0][0] * this.bodyAnims[this.action].length);
         // Sized from the effect row the same way, e.g. 3 * 5 = 15 for kind 0.
         this.effectDelay = (byte)(this.effectAnims[0][0][0] * this.effectAnims[0].length);
         this.state = 2;
         this.stateTime = this.game.currentTime;
         break;
      case 2:
         ++this.frame;
         // The frame is undone while the pre-decrement value mod 3 is below 2. From 21 the
         // advances land on 20, 17, 14, 11, 8, 5 and 2, one tick in three, so kind 0's 7-entry row
         // passes its last index on the 20th tick. Once the delay reaches 0, every tick advances.
         if(this.frameDelay > 0 && this.frameDelay-- % this.bodyAnims[0][0][0] < 2) {
            --this.frame;
         }

         // Kinds 3 and 9 start the effect and the hits one frame later than the others.
         switch(this.kind) {
         case 3:
         case 9:
            if(this.frame > 2) {
               ++this.effectFrame;
            }

            // The effect's hold uses the body's hold count, and it only applies once the effect
            // has started.
            if(this.effectFrame > -1 && this.effectDelay > 0 && this.effectDelay-- % this.bodyAnims[0][0][0] < 2) {
               --this.effectFrame;
            }

            // Hits fire on every tick from this frame on, not once per attack.
            if(this.frame > 2) {
               this.onHit();
            }
            break;
         default:
            if(this.frame > 0) {
               ++this.effectFrame;
            }

            if(this.effectFrame > -1 && this.effectDelay > 0 && this.effectDelay-- % this.bodyAnims[0][0][0] < 2) {
               --this.effectFrame;
            }

            if(this.frame > 1) {
               this.onHit();
            }
            break;
         }

         // Once past the last effect entry it is pushed far negative, so the per-tick increments
         // that follow keep it below 0 for well over a hundred ticks.
         if(this.effectFrame > this.effectAnims[0].length - 1) {
            this.effectFrame = -127;
         }

         // Attack row finished: reset so the next pose and the opponent's struck pose both go back
         // to their first entry.
         if(this.frame > this.bodyAnims[this.action].length - 1) {
            this.state = 3;
            this.frame = 0;
            this.extraFrame = -1;
            this.stateTime = this.game.currentTime;
            this.hurtFrame = 0;
         }
         break;
      case 3:
         // Wait 200 ms after the attack before showing the result.
         if(this.game.currentTime - this.stateTime < 200L) {
            break;
         }

         // The struck fighter adds its hp label and starts draining its own shownHp.
         this.opponent.showDelta();
         this.stateTime = this.game.currentTime;
         this.state = 4;
         break;
      case 4:
         // Hold the result on screen for 800 ms, then report finished.
         if(this.game.currentTime - this.stateTime >= 800L) {
            this.state = 0;
            // Reset so the next attack's flicker starts again at hitFrames[0].
            this.hitCount = 0;
            this.finished = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Called on the struck fighter by the attacker's update. It sets hit so this fighter's update
    * drains shownHp, and adds a label with the hp change at bodyPos to the game's effects.
    */
   private void showDelta() {
      this.hit = true;
      // Positive differences get a '+'; negative ones already carry '-'. For example, startHp 10
      // and targetHp 7 give '-3', and equal values give '0'.
      Sprite label = Sprite.createText(this.targetHp - this.startHp > 0 ? "+" + (this.targetHp - this.startHp) : "" + (this.targetHp - this.startHp), 0, -4, (byte)1);
      label.setPixelPosition(this.bodyPos[0], this.bodyPos[1]);
      label.pinned = true;
      this.game.addEffect(label);
   }

   /**
    * The offset arguments move only the two scene pieces; the sky fill and clouds use fixed
    * coordinates, which render shifts through its translate.
    */
   public final void drawBackground(Graphics graphics, int offsetX, int offsetY) {
      // An 0xRRGGBB value, as Graphics.setColor takes, used here as the sky colour; render fills
      // with the same one.
      graphics.setColor(1817855);
      // A fixed 300 by 400 area, whatever the view size.
      graphics.fillRect(0, 0, 300, 400);
      // Anchor 20 equals Graphics.TOP | LEFT; the clouds use sheet frames 2, 1, 1 and 0 at heights
      // 0, 10, 5 and 5.
      this.cloudSprite.draw(graphics, 2, this.cloudX1, 0, 20);
      this.cloudSprite.draw(graphics, 1, this.cloudX2, 10, 20);
      this.cloudSprite.draw(graphics, 1, this.cloudX3, 5, 20);
      this.cloudSprite.draw(graphics, 0, this.cloudX4, 5, 20);
      int leftX = offsetX + this.game.originX;
      int sceneY = offsetY + this.game.originY;
      int rightX = leftX;
      // For kinds 3 and 5 on side 0 the left piece moves 10 pixels left while the right piece
      // stays put. With originX 120 that gives 110 and 120, matching the wider body spacing set in
      // the constructor.
      if((this.kind == 3 || this.kind == 5) && this.side == 0) {
         leftX -= 10;
         rightX = leftX + 10;
      }

      // Anchors 40 and 36 equal Graphics.BOTTOM | RIGHT and BOTTOM | LEFT, so the two scene frames
      // sit on either side of their x values.
      this.sceneSprite.draw(graphics, 0, leftX, sceneY, 40);
      this.sceneSprite.draw(graphics, 1, rightX, sceneY, 36);
   }

   /**
    * Begins the sequence; update's first 200 ms wait is measured from this moment.
    */
   public final void start() {
      this.started = true;
      this.state = 1;
      this.stateTime = this.game.currentTime;
   }

   /**
    * Draws the whole scene for this fighter's attack: background, own body, the opponent in its
    * struck row, then the effect last so it overlaps both bodies.
    */
   public void render(Graphics graphics, int offsetX, int offsetY) {
      graphics.setColor(1817855);
      graphics.fillRect(0, 0, 300, 400);
      // Everything below is shifted by the offset; the matching translate at the end keeps later
      // drawing unshifted.
      graphics.translate(offsetX, offsetY);
      // Zero offsets, because the translate above already applies them.
      this.drawBackground(graphics, 0, 0);
      this.bodySprite.drawAnimation(graphics, this.bodyClips, this.bodyFrames, this.bodyAnims, this.action, this.frame, this.bodyPos[0], this.bodyPos[1]);
      // Kind 0 also draws its own body tables at the opponent's position, with row 4 when action
      // is 0 and row 5 otherwise, using extraFrame.
      if(this.kind == 0) {
         this.bodySprite.drawAnimation(graphics, this.bodyClips, this.bodyFrames, this.bodyAnims, this.action == 0 ? (byte)4 : (byte)5, this.extraFrame, this.opponent.bodyPos[0], this.opponent.bodyPos[1]);
      }

      // (action + 3) % 4 maps attack row 0 to row 3 and row 2 to row 1, so the opponent faces back
      // toward the attacker. hurtFrame picks between that row's two entries.
      this.opponent.bodySprite.drawAnimation(graphics, this.opponent.bodyClips, this.opponent.bodyFrames, this.opponent.bodyAnims, (byte)((this.action + 3) % 4), this.hurtFrame, this.opponent.bodyPos[0], this.opponent.bodyPos[1]);
      // The effect always plays row 0 of its table at effectPos.
      this.effectSprite.drawAnimation(graphics, this.effectClips, this.effectFrames, this.effectAnims, (byte)0, this.effectFrame, this.effectPos[0], this.effectPos[1]);
      graphics.translate(-offsetX, -offsetY);
   }

   /**
    * Shows shownHp against a fixed 100, e.g. '7/100', so it tracks the drain in update rather than
    * the final value.
    */
   public final void drawScore(Graphics graphics) {
      // Half a font height above the bottom of the view; the x position is half of originX.
      int textY = this.game.viewHeight - GameCore.fontHeight / 2;
      GameCanvas.drawAligned(graphics, this.shownHp + "/" + 100, this.game.originX / 2, textY, 1, 3);
   }
}
