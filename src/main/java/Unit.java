/*
 * Models one unit on a grid of 24-pixel tiles and resolves its stats, combat, reach and movement.
 * Stats come from static per-type tables that loadTables fills, and loadTables must run before any
 * unit is built because it also sets the shared GameCore `level`. Every method reads that level
 * for units, terrain, map size, time and the distance map. For the map display, markReachable
 * floods move budgets into a grid and then stamps attack range over it. moveToward then stores a
 * list of waypoints, and each update call moves the sprite a few pixels along that list until it
 * runs out. Combat rolls damage with attackUnit, which also builds up experience that tryUpgrade
 * spends on higher stages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
   /**
    * Used as a vertical offset: twice this value (24) is one tile when placing trail effects, and
    * drawHp places the number this many pixels down minus 7.
    */
   public static byte spriteSize = 12;

   /**
    * The sprite comes from level.loadSprite, so level must already be set. Pixel position is the
    * tile times 24, and setStage(0) fills in the base stats. With register false the unit is never
    * added to level.units, which is how collectUnits makes roster entries that are not on the map.
    */
   private Unit(byte type, byte side, int tileX, int tileY, boolean register, byte nameIndex) {
      super(level.loadSprite(side, type));
      this.type = type;
      this.state = 0;
      this.turnFlags = new byte[2];
      this.tileX = (short)tileX;
      this.tileY = (short)tileY;
      this.nameIndex = nameIndex;
      this.setPixelPosition(tileX * 24, tileY * 24);
      this.setStage((byte)0);
      if(register) {
         level.units.addElement(this);
      }

   }

   /**
    * Each stage adds 2 to attack, attackMax and armor. For example, type 0 at stage 3 gets attack
    * 45+6=51, attackMax 50+6=56 and armor 8+6=14. armorClass is the first entry of the type's tag
    * list, so unitTags must be loaded first.
    */
   public final void setStage(byte stage) {
      this.tier = stage;
      this.tags = unitTags[this.type];
      this.armorClass = this.tags[0];
      this.attack = attackStats[this.type][0] + stage * 2;
      this.attackMax = attackStats[this.type][1] + stage * 2;
      this.armor = armorStats[this.type] + stage * 2;
      // A named unit uses its own entry in unitNames; otherwise the type's entry is used.
      if(this.nameIndex > -1) {
         this.name = unitNames[this.nameIndex];
      } else {
         this.name = unitNames[this.type];
      }

      this.ammo = priorities[this.type];
   }

   /**
    * Starts the timed blink or shake. update clears `moving` once level.currentTime has moved on
    * by at least `duration`.
    */
   public final void startMove(int duration) {
      this.moving = true;
      this.moveStartTime = level.currentTime;
      this.moveDuration = duration;
   }

   public static Unit create(byte type, byte side, int tileX, int tileY, byte nameIndex) {
      return spawn(type, side, tileX, tileY, true, nameIndex);
   }

   /**
    * Sets full strength (100) and the type's cost. Only type 10 also takes the next slot in the
    * side's unitsBySide table, where slotIndex is the count before the increment.
    */
   private static Unit spawn(byte type, byte side, int tileX, int tileY, boolean register, byte nameIndex) {
      Unit unit = new Unit(type, side, tileX, tileY, register, nameIndex);
      unit.type = type;
      unit.side = side;
      unit.strength = 100;
      unit.cost = costs[type];
      if(type == 10) {
         unit.slotIndex = level.unitCounts[side];
         level.unitsBySide[side][unit.slotIndex] = unit;
         level.unitCounts[side]++;
      }

      return unit;
   }

   /**
    * Only takes the unit out of level.units; a type-10 unit's slot in unitsBySide stays as it is.
    */
   public final void remove() {
      level.units.removeElement(this);
   }

   public final int attackValue(Unit other) {
      return matchupBonus(other);
   }

   /**
    * Starts from the status modifier and then applies a three-way cycle: class 0 beats 1, 1 beats
    * 3 and 3 beats 0, for +15 against the weaker class and -15 against the stronger one. For
    * example, a class 0 attacker with modifier -10 facing class 3 gets -25.
    */
   private int matchupBonus(Unit other) {
      int bonus = this.modifier;
      switch(this.armorClass) {
      case 0:
         if(other.armorClass == 1) {
            bonus += 15;
         } else if(other.armorClass == 3) {
            bonus -= 15;
         }
         break;
      case 1:
         if(other.armorClass == 3) {
            bonus += 15;
         } else if(other.armorClass == 0) {
            bonus -= 15;
         }
         break;
      case 2:
      default:
         break;
      // Placed after default, but the switch still jumps here when the value is 3; no break is
      // needed because it is the last case.
      case 3:
         if(other.armorClass == 0) {
            bonus += 15;
         } else if(other.armorClass == 1) {
            bonus -= 15;
         }
      }

      // A type-3 attacker gets a further +15 against type 7, on top of the class result.
      if(this.type == 3 && other.type == 7) {
         bonus += 15;
      }

      return bonus;
   }

   public final int getTerrainDefense() {
      return this.terrainDefenseAt(this.tileX, this.tileY);
   }

   /**
    * terrainBonus is only nonzero when status flag 1 lowers it by 10.
    */
   private int terrainDefenseAt(int col, int row) {
      byte terrain = level.terrainAt(col, row);
      return this.terrainBonus + GameCore.terrainDefense[terrain];
   }

   /**
    * Damage is a roll between attack and attackMax, plus the matchup bonus, minus the defender's
    * armor and terrain defense, then scaled by the attacker's strength percent. For example, a
    * roll of 50 with +15 against armor 10 and terrain 5 gives 50, and at strength 60 that becomes
    * 30. The result is then clamped to the range 0 to other.strength.
    */
   public final int attackUnit(Unit other) {
      int damage = (GameCanvas.randomRange(this.attack, this.attackMax) + this.attackValue(other) - (other.armor + other.getTerrainDefense())) * this.strength / 100;
      if(damage < 0) {
         damage = 0;
      } else if(damage > other.strength) {
         damage = other.strength;
      }

      // A side-0 type-1 unit heals its target by 50 instead, ignoring the clamp above. The value
      // returned is the amount actually restored: a target at 80 goes to 130, is capped to 100,
      // and returns 20.
      if(this.side == 0 && this.type == 1) {
         other.strength += 50;
         if(other.strength > 100) {
            damage = 100 - (other.strength - 50);
            other.strength = 100;
         } else {
            damage = 50;
         }
      } else {
         other.strength -= damage;
      }

      // Experience is weighted by the target's combined stats, so hitting stronger units earns
      // more.
      this.experience += other.totalStats() * damage;
      return damage;
   }

   private int totalStats() {
      return this.attack + this.attackMax + this.armor;
   }

   /**
    * For example, 45+50+8=103 gives 103*200/3 = 6866 after integer division.
    */
   public final int upgradeCost() {
      return this.totalStats() * 200 / 3;
   }

   /**
    * Raises the tier by at most one per call and stops at tier 9; the cost is taken from
    * experience only when the upgrade goes ahead.
    */
   public final boolean tryUpgrade() {
      if(this.tier < 9) {
         int cost = this.upgradeCost();
         if(this.experience >= cost) {
            this.experience -= cost;
            this.setStage((byte)(this.tier + 1));
            return true;
         }
      }

      return false;
   }

   /**
    * True only for an orthogonally adjacent tile, and only for types whose minimum range is 1.
    * Type 3, with minimum range 2, always gets false.
    */
   public final boolean canAttackAt(int col, int row) {
      return this.state != 4 && this.strength > 0 && Math.abs(this.tileX - col) + Math.abs(this.tileY - row) == 1 && minAttackRanges[this.type] == 1;
   }

   /**
    * Flags build up as bits; adding flag 1 also records the side that was active when it was
    * applied.
    */
   public final void addStatusFlag(byte flag) {
      this.statusFlags |= flag;
      this.applyStatusFlags();
      if(flag == 1) {
         this.owner = level.currentSide;
      }

   }

   /**
    * Resets the three derived values before rebuilding them from the bits, so calling this again
    * never stacks effects. With both bits set, modifier nets to 0 while terrainBonus stays at -10.
    */
   public final void applyStatusFlags() {
      this.rangeBonus = 0;
      this.modifier = 0;
      this.terrainBonus = 0;
      if((this.statusFlags & 1) != 0) {
         this.modifier -= 10;
         this.terrainBonus -= 10;
      }

      if((this.statusFlags & 2) != 0) {
         this.modifier += 10;
      }

   }

   /**
    * Writes the inherited pixel fields directly, snapping the unit to the tile's corner without
    * stepping through a move.
    */
   public final void setPosition(int col, int row) {
      this.tileX = (short)col;
      this.tileY = (short)row;
      super.x = (short)(col * 24);
      super.y = (short)(row * 24);
   }

   /**
    * A scoring estimate with no random roll: it adds the unit's full stat total, its matchup and
    * the terrain defense at the candidate tile, then scales by strength. For example,
    * (103+15+5)*50/100 = 61.
    */
   public final int estimateDamage(int col, int row, Unit other) {
      return (this.attack + this.attackMax + this.armor + this.matchupBonus(other) + this.terrainDefenseAt(col, row)) * this.strength / 100;
   }

   /**
    * Scans the bounding box clipped to the map and marks each tile whose Manhattan distance lies
    * within [min, max] with 127. Cells that already hold a positive move budget are left alone, so
    * attack marks never hide reachable tiles.
    */
   public final void markRange(byte[][] grid, int centerX, int centerY) {
      byte minRange = minAttackRanges[this.type];
      byte maxRange = maxAttackRanges[this.type];
      int left;
      if((left = centerX - maxRange) < 0) {
         left = 0;
      }

      int top;
      if((top = centerY - maxRange) < 0) {
         top = 0;
      }

      int right;
      if((right = centerX + maxRange) >= level.width) {
         right = level.width - 1;
      }

      int bottom;
      if((bottom = centerY + maxRange) >= level.height) {
         bottom = level.height - 1;
      }

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            int distance = Math.abs(col - centerX) + Math.abs(row - centerY);
            if(distance >= minRange && distance <= maxRange && grid[col][row] <= 0) {
               grid[col][row] = 127;
            }
         }
      }

   }

   public final void markReachable(byte[][] grid) {
      // Units with mask bit 512 mark range only from where they stand; all others mark it from
      // every tile they can reach.
      if(this.canPass((short)512)) {
         this.markRange(grid, this.tileX, this.tileY);
      } else {
         this.markMovement(grid);

         for(int col = 0; col < level.width; ++col) {
            for(int row = 0; row < level.height; ++row) {
               // Skips cells set to 127 during this loop, so range is stamped only from tiles that
               // have a real budget.
               if(grid[col][row] > 0 && grid[col][row] != 127) {
                  this.markRange(grid, col, row);
               }
            }
         }
      }

   }

   /**
    * Mode 0 collects enemy-team units and mode 1 collects what unitAt reports for layer 1. Mode 2
    * collects damaged units on the same team. Tiles are filtered by the type's min and max range
    * around (col, row).
    */
   public final Unit[] findTargets(int col, int row, byte mode) {
      return this.collectTargets(col, row, minAttackRanges[this.type], maxAttackRanges[this.type], mode);
   }

   private Unit[] collectTargets(int centerX, int centerY, int minRange, int maxRange, byte mode) {
      Vector found = new Vector();
      int left;
      if((left = centerX - maxRange) < 0) {
         left = 0;
      }

      int top;
      if((top = centerY - maxRange) < 0) {
         top = 0;
      }

      int right;
      if((right = centerX + maxRange) >= level.width) {
         right = level.width - 1;
      }

      int bottom;
      if((bottom = centerY + maxRange) >= level.height) {
         bottom = level.height - 1;
      }

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            int distance = Math.abs(col - centerX) + Math.abs(row - centerY);
            if(distance >= minRange && distance <= maxRange) {
               Unit unit;
               if(mode == 0) {
                  if((unit = level.unitAt(col, row, (byte)0)) != null && level.sideTeams[unit.side] != level.sideTeams[this.side]) {
                     found.addElement(unit);
                  }
               } else if(mode == 1) {
                  if((unit = level.unitAt(col, row, (byte)1)) != null) {
                     found.addElement(unit);
                  }
               } else if(mode == 2 && (unit = level.unitAt(col, row, (byte)0)) != null && unit.strength < 100 && level.sideTeams[unit.side] == level.sideTeams[this.side]) {
                  found.addElement(unit);
               }
            }
         }
      }

      Unit[] result = new Unit[found.size()];
      found.copyInto(result);
      return result;
   }

   public final void moveTo(int destX, int destY, boolean usePath) {
      this.moveToward(destX, destY, usePath, false);
   }

   /**
    * usePath traces back through level.distanceMap. Otherwise it builds an L-shaped path, moving
    * along X first and then Y. For example, from (2,3) to (4,1) the path is
    * (2,3),(3,3),(4,3),(4,2),(4,1).
    */
   public final void moveToward(int destX, int destY, boolean usePath, boolean avoidOccupied) {
      if(usePath) {
         this.path = this.buildPath(this.tileX, this.tileY, destX, destY);
      } else {
         // When the destination is occupied, it searches the 3x3 block around it, column by
         // column, and moves the destination to the first tile that passes the test and has no
         // unit.
         if(avoidOccupied && level.unitAt(destX, destY, (byte)0) != null) {
            boolean found = false;

            for(int col = destX - 1; col <= destX + 1; ++col) {
               for(int row = destY - 1; row <= destY + 1; ++row) {
                  if(((col != destX || row != destY) && col == destX || row == destY) && level.unitAt(col, row, (byte)0) == null) {
                     destX = col;
                     destY = row;
                     found = true;
                     break;
                  }
               }

               if(found) {
                  break;
               }
            }
         }

         this.path = new Vector();
         short[] step = new short[]{this.tileX, this.tileY};
         this.path.addElement(step);
         short pathX = this.tileX;
         int distX;
         if((distX = Math.abs(destX - this.tileX)) > 0) {
            // Either +1 or -1, because the signed distance is divided by its absolute value.
            int dirX = (destX - this.tileX) / distX;

            for(int i = 0; i < distX; ++i) {
               pathX += dirX;
               step = new short[]{pathX, this.tileY};
               this.path.addElement(step);
            }
         }

         short pathY = this.tileY;
         int distY;
         if((distY = Math.abs(destY - this.tileY)) > 0) {
            int dirY = (destY - this.tileY) / distY;

            for(int i = 0; i < distY; ++i) {
               pathY += dirY;
               step = new short[]{pathX, pathY};
               this.path.addElement(step);
            }
         }
      }

      this.targetX = destX;
      this.targetY = destY;
      // Index 0 holds the starting tile, so movement begins at the first real step.
      this.pathIndex = 1;
      this.state = 1;
   }

   /**
    * Recursively walks back from the destination to the start, each time stepping to the neighbour
    * with the highest distanceMap value; neighbours off the map count as 0. It depends on the
    * map's values rising toward the start tile, as floodMark's remaining budgets do when flooded
    * from there. Ties are resolved in the order up, down, left, right. The result runs from start
    * to destination, and the recursion is as deep as the path is long.
    */
   public final Vector buildPath(int fromX, int fromY, int toX, int toY) {
      Vector result = null;
      short[] step = new short[]{(short)toX, (short)toY};
      if(fromX == toX && fromY == toY) {
         (result = new Vector()).addElement(step);
         return result;
      } else {
         byte up = 0;
         byte down = 0;
         byte left = 0;
         byte right = 0;
         if(toY > 0) {
            up = level.distanceMap[toX][toY - 1];
         }

         if(toY < level.height - 1) {
            down = level.distanceMap[toX][toY + 1];
         }

         if(toX > 0) {
            left = level.distanceMap[toX - 1][toY];
         }

         if(toX < level.width - 1) {
            right = level.distanceMap[toX + 1][toY];
         }

         int best;
         if((best = Math.max(Math.max(up, down), Math.max(left, right))) == up) {
            result = this.buildPath(fromX, fromY, toX, toY - 1);
         } else if(best == down) {
            result = this.buildPath(fromX, fromY, toX, toY + 1);
         } else if(best == left) {
            result = this.buildPath(fromX, fromY, toX - 1, toY);
         } else if(best == right) {
            result = this.buildPath(fromX, fromY, toX + 1, toY);
         }

         result.addElement(step);
         return result;
      }
   }

   public final void markMovement(byte[][] grid) {
      // A fromDir of -1 excludes no direction at the first tile.
      floodMark(grid, this.tileX, this.tileY, moveRanges[this.type] + this.rangeBonus, -1, this.type, this.side, false);
   }

   /**
    * Writes the remaining budget into a cell only if it is larger than the value already stored,
    * so a tile is explored again only when reached more cheaply. Codes 1, 2, 4 and 8 mean up,
    * down, left and right, and fromDir names the direction back to the caller, which is skipped.
    * With stopAtFree set, it stops and returns true at the first tile with no unit, including the
    * starting one. Without it, the whole area is flooded and false is returned.
    */
   public static boolean floodMark(byte[][] grid, int col, int row, int budget, int fromDir, byte type, byte side, boolean stopAtFree) {
      if(budget > grid[col][row]) {
         grid[col][row] = (byte)budget;
         if(stopAtFree && level.unitAt(col, row, (byte)0) == null) {
            return true;
         } else {
            int count = 0;
            int remaining;
            if(fromDir != 1 && (remaining = budget - stepCost(col, row - 1, type, side)) >= 0 && floodMark(grid, col, row - 1, remaining, 2, type, side, stopAtFree) && stopAtFree) {
               return true;
            } else if(fromDir != 2 && (remaining = budget - stepCost(col, row + 1, type, side)) >= 0 && floodMark(grid, col, row + 1, remaining, 1, type, side, stopAtFree) && stopAtFree) {
               return true;
            } else if(fromDir != 4 && (remaining = budget - stepCost(col - 1, row, type, side)) >= 0 && floodMark(grid, col - 1, row, remaining, 8, type, side, stopAtFree) && stopAtFree) {
               return true;
            } else if(fromDir != 8 && (remaining = budget - stepCost(col + 1, row, type, side)) >= 0 && floodMark(grid, col + 1, row, remaining, 4, type, side, stopAtFree) && stopAtFree) {
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Tiles off the map cost 10000 and enemy-team tiles cost 1000, which pushes the budget below
    * zero so those tiles are never entered or indexed. Friendly units do not block. Type 7 pays 1
    * on any terrain.
    */
   private static int stepCost(int col, int row, byte type, byte side) {
      if(col >= 0 && row >= 0 && col < level.width && row < level.height) {
         Unit unit;
         if((unit = level.unitAt(col, row, (byte)0)) != null && level.sideTeams[unit.side] != level.sideTeams[side]) {
            return 1000;
         } else {
            byte terrain = level.terrainAt(col, row);
            return type == 7?1:GameCore.terrainCost[terrain];
         }
      } else {
         return 10000;
      }
   }

   public final void update() {
      // While the timer runs, blink flips on every update, and renderFrame turns this into a
      // two-pixel shake.
      if(this.moving) {
         if(level.currentTime - this.moveStartTime >= this.moveDuration) {
            this.moving = false;
         } else {
            this.blink = !this.blink;
         }
      }

      if(this.state == 1) {
         // Path finished: the tile is recomputed from the pixel position and the unit goes back to
         // idle.
         if(this.pathIndex >= this.path.size()) {
            this.state = 0;
            this.tileX = (short)(this.x / 24);
            this.tileY = (short)(this.y / 24);
            this.path = null;
            this.pathIndex = 0;
         } else {
            // At each tile boundary the linked unit is sent to this unit's current tile, so it
            // follows one tile behind.
            if(this.target != null && this.x % 24 == 0 && this.y % 24 == 0) {
               this.target.moveTo(this.tileX, this.tileY, false);
            }

            short[] waypoint;
            int nextX = (waypoint = (short[])this.path.elementAt(this.pathIndex))[0] * 24;
            int nextY = waypoint[1] * 24;
            Sprite effect = null;

            try {
               // A trail effect is spawned every 24/moveSpeed/2 updates, which is every 2 updates
               // at speed 6. Units leading a target leave no trail. Any exception is printed and
               // movement carries on without the effect.
               if(this.target == null && ++this.stepCounter >= 24 / moveSpeed / 2) {
                  effect = level.spawnEffect(level.effectKind, super.x, super.y, 0, 0, 1, GameCanvas.randomRange(1, 4) * 50);
                  this.stepCounter = 0;
               }
            } catch (Exception e) {
               System.out.println(e.getMessage());
            }

            // X is resolved before Y, which matches the L-shaped paths. The frame picks the
            // facing: 3 left, 2 right, 1 up, 0 down. Each effect is placed behind the unit along
            // its direction of travel.
            if(nextX < super.x) {
               this.frame = 3;
               super.x -= moveSpeed;
               if(effect != null) {
                  effect.setPixelPosition(super.x + super.width, super.y + spriteSize * 2 - effect.height);
               }
            } else if(nextX > super.x) {
               this.frame = 2;
               super.x += moveSpeed;
               if(effect != null) {
                  effect.setPixelPosition(super.x - effect.width, super.y + spriteSize * 2 - effect.height);
               }
            } else if(nextY < super.y) {
               this.frame = 1;
               super.y -= moveSpeed;
               if(effect != null) {
                  effect.setPixelPosition(super.x + (super.width - effect.width) / 2, super.y + spriteSize * 2);
               }
            } else if(nextY > super.y) {
               this.frame = 0;
               super.y += moveSpeed;
               if(effect != null) {
                  effect.setPixelPosition(super.x + (super.width - effect.width) / 2, super.y - effect.height);
               }
            }

            // Arrival is tested by exact equality, so moveSpeed must divide 24 evenly; 6 takes 4
            // updates per tile.
            if(super.x == nextX && super.y == nextY) {
               this.tileX = waypoint[0];
               this.tileY = waypoint[1];
               ++this.pathIndex;
            }
         }

         super.setPixelPosition(super.x, super.y);
      } else if(this.state == 0 && level.currentTime - this.lastAnimTime >= 200L) {
         ++this.frame;
         if(this.frame > 4) {
            this.frame = 3;
         }

         this.lastAnimTime = level.currentTime;
      }

   }

   private static boolean hasMask(byte type, short mask) {
      return (passableMasks[type] & mask) != 0;
   }

   public final boolean canPass(short mask) {
      return hasMask(this.type, mask);
   }

   /**
    * Besides marking the unit dead (state 2), it removes whatever unitAt reports for layer 1 on
    * the same tile.
    */
   public final void die() {
      this.state = 2;
      Unit unit;
      if((unit = level.unitAt(this.tileX, this.tileY, (byte)1)) != null) {
         unit.remove();
      }

   }

   /**
    * The roster first lists this side's slotted units in state 3, then adds fresh unregistered
    * units of types 0, 1, 2 and so on. For example, with 2 such units and reserveSlots 3, the
    * array holds 6 entries, and entries 2 to 5 get types 0 to 3.
    */
   public static Unit[] collectUnits(byte side) {
      Unit[] reserved = new Unit[level.unitCounts[side]];
      int count = 0;

      for(int i = 0; i < reserved.length; ++i) {
         if(level.unitsBySide[side][i] != null && level.unitsBySide[side][i].state == 3) {
            reserved[count++] = level.unitsBySide[side][i];
         }
      }

      Unit[] result = new Unit[level.reserveSlots + 1 + count];

      for(byte i = 0; i < result.length; ++i) {
         if(i < count) {
            result[i] = reserved[i];
         } else {
            result[i] = spawn((byte)(i - count), side, 0, 0, false, (byte)-1);
         }
      }

      return result;
   }

   public final void render(Graphics g, int drawX, int drawY) {
      this.renderFrame(g, drawX, drawY, false);
   }

   /**
    * State 4 draws nothing. A moving unit is drawn shifted ±2 pixels, and a dead unit, or a forced
    * dead frame, uses frame 5. Anchor 20 is Graphics.TOP|LEFT.
    */
   public final void renderFrame(Graphics g, int drawX, int drawY, boolean deadFrame) {
      if(this.state != 4) {
         if(this.moving) {
            int offset = this.blink?-2:2;
            super.render(g, drawX + offset, drawY);
         } else if(deadFrame || this.state == 2) {
            super.draw(g, 5, drawX, drawY, 20);
         } else {
            super.draw(g, this.frame, drawX, drawY, 20);
         }

      }
   }

   /**
    * Desenha o valor de strength sobre a unidade quando ela não está com força total.
    * 
    */
   public final void drawHp(Graphics g, int offsetX, int offsetY) {
      int drawX = super.x + offsetX;
      int drawY = super.y + offsetY;
      // Units in state 3 never show the number.
      if(this.state != 3 && this.strength < 100) {
         GameCanvas.drawGlyphs(g, new StringBuffer().append(this.strength).toString(), drawX, drawY + spriteSize - 7, 0);
      }
   }

   /**
    * Every table is indexed by unit type 0 to 11. For example, type 10 moves 8 and costs 800, and
    * type 3 attacks only at distance 2.
    */
   public static void loadTables(GameCore newLevel) throws Exception {
      byte[] ranges = new byte[]{4, 4, 4, 4, 5, 5, 4, 5, 4, 4, 8, 5};
      byte[][] attacks = new byte[][]{{45, 50}, {45, 55}, {25, 35}, {40, 50}, {50, 60}, {50, 55}, {45, 55}, {40, 50}, {50, 55}, {45, 55}, {50, 60}, {40, 50}};
      byte[] armors = new byte[]{8, 9, 8, 7, 10, 5, 5, 10, 5, 5, 10, 10};
      byte[] maxRanges = new byte[]{1, 1, 1, 2, 2, 2, 2, 1, 1, 2, 1, 2};
      byte[] minRanges = new byte[]{1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1};
      short[] unitCosts = new short[]{250, 450, 300, 200, 500, 500, 500, 500, 500, 500, 800, 800};
      byte[][] tagLists = new byte[][]{{3}, {4}, {1}, {2}, {0, 3}, {1, 2}, {5}, {0}, {0}, {0}, {0, 1}, {0}};
      level = newLevel;
      unitTags = tagLists;
      moveRanges = ranges;
      attackStats = attacks;
      armorStats = armors;
      maxAttackRanges = maxRanges;
      minAttackRanges = minRanges;
      costs = unitCosts;
   }

   public static byte baseMoveSpeed;
   /**
    * Pixels moved per update along a path; baseMoveSpeed keeps its starting value.
    */
   public static byte moveSpeed;

   static {
      baseMoveSpeed = 6;
      moveSpeed = baseMoveSpeed;
   }

   public String name;
   /**
    * Stage from 0 to 9; setStage adds 2 per stage.
    */
   public short tier;
   public int experience;
   /**
    * Waypoints stored as short[]{col, row}, with index 0 being the starting tile.
    */
   public Vector path;
   public short pathIndex;
   public long lastAnimTime;
   public byte type;
   public byte side;
   public short tileX;
   public short tileY;
   public int targetX;
   public int targetY;
   public int attack;
   public int attackMax;
   public int armor;
   public int strength;
   public int ammo;
   /**
    * Values used here: 0 idle, 1 walking a path, 2 dead, 3 held in the roster and hidden from the
    * HP display, 4 not drawn and unable to attack.
    */
   public byte state;
   public byte frame;
   public byte[] turnFlags;
   public byte armorClass;
   public static byte[] moveRanges = new byte[12];
   public static byte[][] attackStats = new byte[12][2];
   public static byte[] armorStats = new byte[12];
   public static byte[] maxAttackRanges = new byte[12];
   public static byte[] minAttackRanges = new byte[12];
   public static short[] costs = new short[12];
   public static byte[] priorities = new byte[12];
   public static final short[] passableMasks = new short[12];
   public static byte[][] unitTags;
   public static String[] unitNames = new String[]{Screen.getText(74), Screen.getText(75), Screen.getText(76), Screen.getText(77), Screen.getText(78), Screen.getText(79), Screen.getText(80), Screen.getText(81), Screen.getText(82), Screen.getText(83), Screen.getText(84), Screen.getText(85), Screen.getText(86), Screen.getText(87), Screen.getText(88), Screen.getText(89), Screen.getText(90), Screen.getText(91), Screen.getText(92), Screen.getText(93), Screen.getText(94), Screen.getText(95)};
   public byte[] tags;
   /**
    * Bit 1 lowers attack and terrain defense by 10; bit 2 raises attack by 10.
    */
   public byte statusFlags;
   public short rangeBonus;
   public short modifier;
   public short terrainBonus;
   public boolean moving = false;
   public boolean blink = true;
   public int moveDuration;
   public long moveStartTime;
   public byte subType;
   public byte owner;
   public int stepCounter;
   /**
    * A unit that follows this one tile by tile while it moves.
    */
   public Unit target;
   public int slotIndex;
   public int cost;
   public int nameIndex;
   public int reserve;
   public static GameCore level;
}
