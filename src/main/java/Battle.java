/*
 * Runs a fight between two sides' ships that share one map cell, and draws it. startBattle picks
 * the first cell holding ships of two side codes and decides which side attacks. It then builds a
 * Battle that wraps each ship with strength above zero in a BattleUnit, lines the two sides up in
 * columns, and may add two summoned units for a colony owner. Each paint call advances the fight:
 * an intro banner counts down, then advanceShots moves units, fires shots and lands them, and once
 * a side has no units the cell changes owner and a win banner shows. update reads fire presses to
 * dismiss the banners and sets finished. When both sides are computer-controlled nothing is drawn
 * and the whole fight runs inside one paint call.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Battle {
  /**
   * Horizontal gap between a unit and the spot a replacement enters from, or the summoned column
   * beside a side; it is also passed to drawPartIcon.
   */
  private static final int UNIT_COL_SPACING = 32;

  private int mapX;
  private int mapY;
  /**
   * Side codes, compared with each unit's ship code cast to byte.
   */
  private int attackerSide;
  private int defenderSide;
  /**
   * Percentages from each side's player, added on top of the damage of every shot that side fires.
   */
  private int attackerBonus;
  private int defenderBonus;
  /**
   * Every unit in the fight: placed ones, reserves left at (0,0) and summoned ones. Destroyed
   * units are removed.
   */
  private Vector units = null;
  /**
   * Shots in flight. A shot's damage lands on whatever unit is at its target point when tick
   * reports arrival.
   */
  private Vector shots = null;
  /**
   * Explosions whose damage field counts paint calls and picks the frame.
   */
  private Vector effects = null;
  public boolean finished = false;
  private boolean showingIntro = false;
  /**
   * Set once an animated fight is resolved. paint then shows only the win banner and stops drawing
   * shots.
   */
  private boolean resultReady = false;
  private Panel banner = null;
  private int playerSide;
  private int tileSize;
  private int rightEdgeX;
  /**
   * Rows one column can hold. On a 320-pixel-tall screen this is (320 - 32) / 32 = 9.
   */
  private int maxRows;
  private Random random;

  private PackedImage shipSprite;
  /**
   * Paint calls left before update reads fire. It is set to 21 in the constructor and zeroed on
   * every animated fight step, so the win banner can be closed at once.
   */
  private int bannerFrames;
  private PackedImage explosionSprite = null;
  private PackedImage rocketSprite = null;
  private PackedImage rocketMrSprite = null;

  private PackedImage plasmaSprite = null;
  private PackedImage sputnikSprite = null;
  /**
   * False when both sides are computer-controlled. Then no sprites are loaded, nothing is drawn
   * and the fight resolves in one paint call.
   */
  private boolean animated;

  private Battle(int mapX, int mapY, int attacker, int defender) {
    this.mapX = mapX;
    this.mapY = mapY;
    this.attackerSide = attacker;
    this.defenderSide = defender;
    this.attackerBonus = MainMidlet.gameEngine.findPlayer(attacker).getDamageBonus();
    this.defenderBonus = MainMidlet.gameEngine.findPlayer(defender).getDamageBonus();
    this.shots = new Vector();
    this.effects = new Vector();
    int stackSize = MainMidlet.gameEngine.countShipsAt(mapX, mapY);
    this.units = new Vector();
    for (int i = 0; i < stackSize; i++) {
      // getShipAt takes a position from 1 to stackSize, hence i + 1.
      MapShip ship = MainMidlet.gameEngine.getShipAt(mapX, mapY, i + 1);
      // Ships with no strength take no part and stay on the map untouched.
      if (ship.getStrength() > 0) {
        BattleUnit unit = createBattleUnit(ship);
        // Attacker units get facingLeft, which selects the mirrored rocket sprite and makes their
        // replacements enter from the left.
        if ((byte) ship.code == attacker) {
          unit.facingLeft = true;
        } else {
          unit.facingLeft = false;
        }
        this.units.addElement(unit);
      }
    }
    this.animated = hasPlayableSides();
    // Both flags come from the same check, so a computer-only fight has no intro.
    this.showingIntro = this.animated;
    this.playerSide = attacker;
    this.maxRows = (GameCanvas.screenHeight - 32) / 32;
    this.tileSize = 32;
    this.rightEdgeX = GameCanvas.screenWidth - 32;
    // placeUnits reads maxRows and rightEdgeX, so it must run after they are set.
    placeUnits();
    this.random = new Random();
    // sputnikSprite is loaded by placeUnits instead, even when the fight is not animated.
    if (this.animated) {
      this.explosionSprite = PackedImage.getFrame("mexpl");
      this.shipSprite = PackedImage.getFrame("rship");
      this.rocketSprite = PackedImage.getFrame("rocket");
      this.rocketMrSprite = PackedImage.getFrame("rocket_mr");
      this.plasmaSprite = PackedImage.getFrame("plasma");
    }
    this.bannerFrames = 21;
  }

  /**
   * True unless both players are computer-controlled. advanceShots also uses it to decide whether
   * to add explosions.
   */
  private boolean hasPlayableSides() {
    if (MainMidlet.gameEngine.findPlayer(this.attackerSide).computerControlled
        && MainMidlet.gameEngine.findPlayer(this.defenderSide).computerControlled) {
      return false;
    }
    return true;
  }

  /**
   * Fire is read only after the intro banner's 21 paint calls. A fire press closes the intro banner
   * first and the win banner second, and only the second sets finished. The press is consumed
   * either way.
   */
  public final void update() {
    if (MainMidlet.fireHeld && this.bannerFrames <= 0) {
      if (this.banner != null && this.showingIntro) {
        this.banner = null;
        this.showingIntro = false;
      }
      if (this.banner != null && this.resultReady) {
        this.banner = null;
        this.resultReady = false;
        this.finished = true;
      }
      MainMidlet.fireHeld = false;
    }
  }

  public final void paint(Graphics g) {
    if (this.finished) {
      return;
    }
    if (this.animated) {
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      MainMidlet.gameEngine.render(g, true);
      int s = 0;
      // Once the result is ready, shots are hidden but left in the list.
      while (!this.resultReady && s < this.shots.size()) {
        ((ColorUtil) this.shots.elementAt(s++)).draw(g);
      }
      for (int i = 0; i < this.units.size(); i++) {
        BattleUnit unit = (BattleUnit) this.units.elementAt(i);
        // Reserves at (0,0) are not drawn.
        if (!isUnplaced(unit)) {
          if (unit.summoned && this.sputnikSprite != null) {
            this.sputnikSprite.draw(unit.x + (this.sputnikSprite.width >> 1), unit.y
                + (this.sputnikSprite.height >> 1), g);
          } else {
            // Part 28, the same stat the XP check compares, picks the icon.
            int hull = unit.ship.getPart(28);
            if (unit.facingLeft) {
              MainMidlet.gameEngine.drawPartIcon(g, unit.x, unit.y, hull, (byte) unit.ship.code, UNIT_COL_SPACING, true);
            } else {
              MainMidlet.gameEngine.drawPartIcon(g, unit.x, unit.y, hull, (byte) unit.ship.code, UNIT_COL_SPACING, false);
            }
          }
        }
      }
      // The counts include reserves and summoned units, the same numbers isOver tests.
      String attackerText = "" + countUnits(this.attackerSide);
      this.shipSprite.draw(5, 3, g);
      drawMarker(g, 5, 3, MainMidlet.gameEngine.getPlayerColor(this.attackerSide));
      MainMidlet.drawText(0, g, attackerText, 21, 3, 0);
      // The defender count is right-aligned left of the right ship icon, at 8 pixels per
      // character. On a 240-wide screen rightX is 222, so "12" starts at 222 - 3 - 16 = 203.
      int rightX = GameCanvas.screenWidth - 5 - 13;
      this.shipSprite.draw(rightX, 3, g);
      drawMarker(g, rightX, 3, MainMidlet.gameEngine.getPlayerColor(this.defenderSide));
      String defenderText = "" + countUnits(this.defenderSide);
      MainMidlet.drawText(0, g, defenderText, rightX - 3 - (defenderText.length() << 3), 3, 0);
      for (int i = 0; i < this.effects.size(); i++) {
        ColorUtil effect = (ColorUtil) this.effects.elementAt(i);
        g.setClip(effect.x, effect.y, 32, 32);
        // Each effect plays six 32x32 cells of the explosion sheet, four paint calls per cell:
        // cells 0 to 2 from the top row, 3 to 5 from the row at y 32. The clip cuts one cell and
        // the sheet is shifted so that cell lands on the effect. For example damage 13 gives frame
        // 3 and crop (0, 32).
        int frame = effect.damage / 4;
        int cropX, cropY;
        if (frame >= 3) {
          cropX = frame - 3 << 5;
          cropY = 32;
        } else {
          cropX = frame << 5;
          cropY = 0;
        }
        this.explosionSprite.draw(effect.x - cropX, effect.y - cropY, g);
        effect.damage++;
        // After 24 calls the effect is removed, and i steps back so the next effect is not
        // skipped.
        if (effect.damage / 4 >= 6) {
          this.effects.removeElementAt(i);
          i--;
        }
      }
      // Undo the last effect's clip.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    // The intro banner is built once and then reused. Because playerSide is set to the attacker,
    // its first line says whether the local player attacks.
    if (this.showingIntro) {
      if (this.banner == null) {
        this.banner = new Panel(6, 0, 0, 0, 0, 3158064, null);
        if (this.playerSide == MainMidlet.gameEngine.player.ownerId) {
          this.banner.addLabel(-1, this.banner.y + 10, MainMidlet.getPref("you_att"), false);
        } else {
          this.banner.addLabel(-1, this.banner.y + 10, MainMidlet.getPref("you_def"), false);
        }
        // The second line names the local player's opponent. When the local player is neither side
        // it names the defender.
        if (MainMidlet.gameEngine.player.ownerId != this.defenderSide) {
          this.banner.addLabel(-1, this.banner.y + 10 + 7, MainMidlet.gameEngine.getPlayerName(this.defenderSide), false);
        } else {
          this.banner.addLabel(-1, this.banner.y + 10 + 7, MainMidlet.gameEngine.getPlayerName(this.attackerSide), false);
        }
        this.banner.openSize = this.banner.w;
      }
      this.banner.paint(g);
      // After the countdown nothing more happens until update clears showingIntro. Fighting
      // starts only then.
      if (this.bannerFrames > 0) {
        this.bannerFrames--;
        return;
      }
    } else {
      // The win banner stays up until update sees fire.
      if (this.resultReady) {
        if (this.banner == null) {
          this.banner = new Panel(6, 0, 0, 0, 0, 3158064, null);
          this.banner.addLabel(-1, this.banner.y + 12, MainMidlet.getPref("win"), false);
          this.banner.addLabel(-1, this.banner.y + 12 + 7, MainMidlet.gameEngine.getPlayerName(winnerSide()), false);
          this.banner.openSize = this.banner.w;
        }
        this.banner.paint(g);
        return;
      }
      // An animated fight takes one step per paint. Otherwise the fight runs to its end within
      // this call.
      if (this.animated) {
        this.bannerFrames = 0;
        advanceShots();
      } else {
        while (!isOver()) {
          advanceShots();
        }
      }
      if (isOver()) {
        int winner = winnerSide();
        // conquered is the losing side passed to changeOwner. An animated fight shows the win
        // banner from the next paint, while the other kind finishes at once.
        int conquered = this.attackerSide;
        if (this.attackerSide == winner) {
          conquered = this.defenderSide;
        }
        MainMidlet.gameEngine.changeOwner(this.mapX, this.mapY, winner, conquered);
        if (this.animated) {
          this.resultReady = true;
          return;
        }
        this.finished = true;
        return;
      }
    }
  }

  /**
   * True when either side has no units left. Reserves and summoned units count as present.
   */
  private boolean isOver() {
    if (countUnits(this.attackerSide) != 0 && countUnits(this.defenderSide) != 0) {
      return false;
    }
    return true;
  }

  private int countUnits(int side) {
    int count = 0;
    for (int i = 0; i < this.units.size(); i++) {
      if ((byte) ((BattleUnit) this.units.elementAt(i)).ship.code == side) {
        count++;
      }
    }
    return count;
  }

  /**
   * Only meaningful once isOver holds: it returns the defender when the attackers are gone, and
   * the attacker otherwise.
   */
  private int winnerSide() {
    int winner = this.attackerSide;
    if (countUnits(this.attackerSide) == 0) {
      winner = this.defenderSide;
    }
    return winner;
  }

  /**
   * Attackers form a column at x = 0 and defenders a column at rightEdgeX, each vertically
   * centred. Units beyond maxRows stay at (0,0) as reserves. With maxRows 9 and 3 units, the
   * first y is 11 + (6*32)/2 = 107.
   */
  private void placeUnits() {
    int count = countUnits(this.attackerSide);
    int rows = Math.min(count, this.maxRows);
    // The 11-pixel top offset keeps every placed y above 0, so isUnplaced never mistakes a placed
    // unit for a reserve.
    int y = 11 + ((this.maxRows - rows) << 5) / 2;
    int placed = 0;
    int i = 0;
    while (placed < rows && i < this.units.size()) {
      BattleUnit unit = (BattleUnit) this.units.elementAt(i++);
      if ((byte) unit.ship.code == this.attackerSide) {
        unit.x = 0;
        unit.y = y;
        resetPosition(unit);
        y += 32;
        placed++;
      }
    }
    count = countUnits(this.defenderSide);
    rows = Math.min(count, this.maxRows);
    y = 11 + ((this.maxRows - rows) << 5) / 2;
    placed = 0;
    i = 0;
    while (placed < rows && i < this.units.size()) {
      BattleUnit unit = (BattleUnit) this.units.elementAt(i++);
      if ((byte) unit.ship.code == this.defenderSide) {
        unit.x = this.rightEdgeX;
        unit.y = y;
        resetPosition(unit);
        y += 32;
        placed++;
      }
    }
    // A colony here with building 10 adds two summoned units for its owner, at the top and bottom
    // rows of an extra column. The column is at x = tileSize, next to the attackers, when the
    // owner is the attacker. Otherwise it is one spacing left of the defenders. With maxRows 9 the
    // bottom unit sits at y = 11 + 8 * 32 = 267.
    Planet system;
    if ((system = MainMidlet.gameEngine.systemAt(this.mapX, this.mapY)) != null && system.colony != null
        && system.colony.isBuilt(10)) {
      boolean leftSide = true;
      if (system.colony.owner == this.attackerSide) {
        leftSide = false;
      }
      int startX = this.tileSize;
      if (leftSide) {
        startX = this.rightEdgeX - UNIT_COL_SPACING;
      }
      BattleUnit sputnikTop = createBattleUnit(createSummonedShip(system.colony.owner));
      sputnikTop.x = startX;
      sputnikTop.y = 11;
      sputnikTop.facingLeft = leftSide;
      sputnikTop.summoned = true;
      resetPosition(sputnikTop);
      this.units.addElement(sputnikTop);
      BattleUnit sputnikBottom = createBattleUnit(createSummonedShip(system.colony.owner));
      sputnikBottom.x = startX;
      sputnikBottom.y = 11 + (this.maxRows - 1 << 5);
      sputnikBottom.facingLeft = leftSide;
      sputnikBottom.summoned = true;
      resetPosition(sputnikBottom);
      this.units.addElement(sputnikBottom);
      // Set only here, so fights with no summoned units never draw it.
      this.sputnikSprite = PackedImage.getFrame(leftSide ? "sputnik" : "sputnik_mr");
    }
  }

  /**
   * Builds a throwaway ship for a summoned unit from the owner's best levels. Stat 24 later
   * indexes ItemData.computers for cooldown, and stat 28 feeds the XP comparison.
   */
  private static MapShip createSummonedShip(int side) {
    Player2 player = MainMidlet.gameEngine.findPlayer(side);
    MapShip ship = new MapShip();
    ship.setWeapons(0, 3);
    ship.setPart(28, 1);
    ship.setPart(20, 0);
    ship.setPart(8, player.getBestArmor());
    ship.setPart(0, 1);
    ship.setPart(24, player.getBestComputer());
    ship.code = side;
    return ship;
  }

  private void advanceShots() {
    // Attackers move and fire before defenders in each step, so the defenders' target choice
    // already counts the attackers' new shots.
    moveUnits(this.attackerSide);
    moveUnits(this.defenderSide);
    for (int i = 0; i < this.shots.size(); i++) {
      ColorUtil shot = (ColorUtil) this.shots.elementAt(i);
      // tick gets the priority of the weapon kind. A true result means the shot lands now and is
      // removed.
      if (shot.tick(ItemData.weapons[shot.kind].priority)) {
        BattleUnit target = unitAt(shot.targetX, shot.targetY);
        // A shot whose point is empty, because its unit was destroyed or slid away, is dropped
        // with no effect.
        if (target != null) {
          target.health -= shot.damage;
          if (target.health < 0) {
            target.health = 0;
          }
          if (target.maxHealth == 0) {
            target.ship.damagePercent = 100;
          } else {
            // The damage percent is rebuilt from health: maxHealth 40 and health 10 give 75. Only
            // health 0, or maxHealth 0, reaches 100.
            target.ship.damagePercent = (byte) ((target.maxHealth - target.health) * 100 / target.maxHealth);
          }
          if (target.ship.damagePercent >= 100) {
            if (hasPlayableSides()) {
              ColorUtil effect = new ColorUtil(target.x, target.y);
              effect.damage = 0;
              this.effects.addElement(effect);
            }
            int destroyedSide = (byte) target.ship.code;
            BattleUnit replacement = null;
            // The first reserve of the destroyed unit's side takes its row. A destroyed summoned
            // unit brings in no one.
            for (int j = 0; j < this.units.size(); j++) {
              BattleUnit u = (BattleUnit) this.units.elementAt(j);
              if ((byte) u.ship.code == destroyedSide && isUnplaced(u)) {
                replacement = u;
                break;
              }
            }
            if (target.summoned) {
              replacement = null;
            }
            // The replacement starts one spacing outside the slot, to the left for left-facing
            // units and to the right otherwise, with targetX at the slot. moveUnits slides it in
            // one pixel per step, and it cannot fire until it arrives.
            if (replacement != null) {
              replacement.targetX = target.x;
              replacement.y = target.y;
              if (replacement.facingLeft) {
                replacement.x = target.x - UNIT_COL_SPACING;
              } else {
                replacement.x = target.x + UNIT_COL_SPACING;
              }
            }
            // Summoned ships exist only in this battle, so only real ships are removed from the
            // game engine.
            this.units.removeElement(target);
            if (!target.summoned) {
              MainMidlet.gameEngine.removeShip(target.ship);
            }
          }
        }
        this.shots.removeElementAt(i);
        // Step back so the shot after the removed one is not skipped.
        i--;
      }
    }
  }

  private void moveUnits(int side) {
    int enemySide = this.attackerSide;
    if (this.attackerSide == side) {
      enemySide = this.defenderSide;
    }
    for (int i = 0; i < this.units.size(); i++) {
      BattleUnit unit = (BattleUnit) this.units.elementAt(i);
      if ((byte) unit.ship.code != side || isUnplaced(unit)) {
        continue;
      }
      // Only non-summoned units slide. Summoned units keep targetX equal to x from resetPosition.
      if (!unit.summoned && unit.targetX != unit.x) {
        if (unit.targetX > unit.x) {
          unit.x++;
        } else {
          unit.x--;
        }
      }
      // Low 16 bits of weapons hold the shots per volley. The high bits index ItemData.weapons.
      int availableShots = unit.ship.weapons & 0xFFFF;
      boolean canFire = false;
      // Cooldown counts down only while the unit cannot fire, and that includes while it is still
      // sliding.
      if (unit.cooldown <= 0 && unit.targetX == unit.x) {
        canFire = true;
      } else {
        unit.cooldown--;
      }
      if (canFire) {
        // Each pass picks one target and lowers availableShots by shotsToSpend. The loop stops
        // when shots run out or no target is left.
        while (availableShots > 0) {
          BattleUnit bestTarget = null;
          int bestScore = 0;
          for (int j = 0; j < this.units.size(); j++) {
            BattleUnit candidate = (BattleUnit) this.units.elementAt(j);
            if ((byte) candidate.ship.code != enemySide) {
              continue;
            }
            if (isUnplaced(candidate)) {
              continue;
            }
            int incomingDamage = 0;
            for (int q = 0; q < this.shots.size(); q++) {
              ColorUtil pendingShot = (ColorUtil) this.shots.elementAt(q);
              if (unitAt(pendingShot.targetX, pendingShot.targetY) == candidate) {
                incomingDamage += pendingShot.damage;
              }
            }
            // Enemies already facing pending damage at least equal to their health are skipped, so
            // shots spread out instead of piling on.
            if (incomingDamage >= candidate.health) {
              continue;
            }
            // distance ends as the integer square root of sq, found by counting how many of the
            // odd numbers 1, 3, 5, ... can be subtracted in turn. sq 10 takes 1, 3 and 5, then
            // goes negative on 7, so distance is 3.
            int distance = -1;
            int sq = (candidate.x - unit.x) * (candidate.x - unit.x)
                + (candidate.y - unit.y) * (candidate.y - unit.y);
            for (int odd = 1; sq >= 0; distance++) {
              sq -= odd;
              odd += 2;
            }
            // The highest strength minus distance wins. On ties the first candidate found is kept.
            int score = candidate.ship.getStrength();
            score -= distance;
            if (bestTarget == null) {
              bestTarget = candidate;
              bestScore = score;
            } else if (score > bestScore) {
              bestTarget = candidate;
              bestScore = score;
            }
          }
          if (bestTarget == null) {
            break;
          }
          int shotsToSpend;
          // weaponDmg is the weapon's per-shot bonus. Health 25 with bonus 10 spends 2 shots, and
          // never fewer than 1. Bonus 0 spends as many shots as the target has health.
          int weaponDmg = ItemData.weapons[unit.ship.weapons >> 16].bonus;
          if (weaponDmg == 0) {
            shotsToSpend = bestTarget.health;
          } else {
            // shots needed to use up the target's remaining health
            int killCount = (bestTarget.health / weaponDmg);
            if (killCount <= 0) {
              killCount = 1;
            }
            shotsToSpend = killCount;
          }
          // The XP check runs only when this target takes the rest of the volley.
          if (shotsToSpend >= availableShots) {
            shotsToSpend = availableShots;
            // XP gain calculation
            MapShip ship = unit.ship;
            int targetHull = bestTarget.ship.getPart(28);
            if (ship.rank < 4) {
              // A target hull one above the unit's own gives xpGain 2, adding 4 progress and a
              // rank at once. Equal hulls add 1, so it takes two such volleys. Rank stops rising
              // at 4.
              int xpGain = targetHull - ship.getPart(28) + 1;
              if (xpGain > 0) {
                ship.rankProgress += xpGain * xpGain;
                if (ship.rankProgress >= 2) {
                  ship.rank++;
                  ship.rankProgress = 0;
                }
              }
            }
          }
          availableShots -= shotsToSpend;
          // One shot object is made per target. Its damage comes from getAttackFor with the full volley
          // count, not shotsToSpend.
          int effectiveShots = unit.ship.weapons & 0xFFFF;
          if (bestTarget != null) {
            ColorUtil shot = new ColorUtil(unit.x + 16, unit.y + 16);
            shot.targetX = bestTarget.x + 16;
            shot.targetY = bestTarget.y + 16;
            shot.damage = unit.ship.getAttackFor(effectiveShots);
            if (shot.damage != 0) {
              shot.kind = (byte) (unit.ship.weapons >> 16);
              int weaponIndex = unit.ship.weapons >> 16;
              // rawDamage is the damage beyond the weapons' flat bonus, plus 1. Each rank shrinks
              // the random reduction by 30 percent: rawDamage 11 at rank 1 gives missChance 11 - 3
              // = 8, so up to 7 is subtracted. At rank 4 nothing is subtracted.
              int rawDamage = shot.damage - effectiveShots
                  * ItemData.weapons[weaponIndex].bonus + 1;
              int missChance = rawDamage - (unit.ship.rank * 30 * rawDamage) / 100;
              if (missChance > 0) {
                // abs is needed because % of a negative nextInt is negative.
                shot.damage -= Math.abs(this.random.nextInt() % missChance);
              }
              int sideBonus = this.attackerBonus;
              if ((byte) unit.ship.code == this.defenderSide) {
                sideBonus = this.defenderBonus;
              }
              // Damage 20 with a side bonus of 10 becomes 22.
              shot.damage += (shot.damage * sideBonus) / 100;
              if (this.animated) {
                if (shot.isDamaging()) {
                  if (unit.facingLeft) {
                    shot.sprite = this.rocketMrSprite;
                  } else {
                    shot.sprite = this.rocketSprite;
                  }
                }
                // Kinds 7 and 8 use the plasma sprite, even over a rocket sprite set just above.
                if (shot.kind == 7 || shot.kind == 8) {
                  shot.sprite = this.plasmaSprite;
                }
              }
              this.shots.addElement(shot);
            }
          }
        }
        // Cooldown is counted in ticks: 60 minus the rate of the unit's stat 24 computer.
        unit.cooldown = 60 - ItemData.computers[unit.ship.getPart(24)].rate;
      }
    }
  }

  /**
   * Returns the first placed unit whose 32x32 box strictly contains the point. Shots aim at box
   * centres (+16), so they hit the unit standing where the target stood.
   */
  private BattleUnit unitAt(int x, int y) {
    for (int i = 0; i < this.units.size(); i++) {
      BattleUnit unit = (BattleUnit) this.units.elementAt(i);
      if (isUnplaced(unit)) {
        continue;
      }
      if (unit.x < x && unit.y < y && unit.x + 32 > x && unit.y + 32 > y) {
        return unit;
      }
    }
    return null;
  }

  /**
   * Draws three two-pixel strokes in the side's colour over a ship icon at (x, y).
   */
  public static void drawMarker(Graphics g, int x, int y, int color) {
    g.setColor(color);
    g.drawLine(x + 4, y + 1, x + 5, y + 1);
    g.drawLine(x + 4, y + 6, x + 5, y + 6);
    g.drawLine(x + 7, y + 3, x + 7, y + 4);
  }

  private static void resetPosition(BattleUnit unit) {
    // With targetX equal to x, moveUnits leaves the unit where it is.
    unit.targetX = unit.x;
  }

  private static boolean isUnplaced(BattleUnit unit) {
    if (unit.x == 0 && unit.y == 0) {
      return true;
    }
    return false;
  }

  private static BattleUnit createBattleUnit(MapShip ship) {
    BattleUnit unit = new BattleUnit();
    unit.x = 0;
    unit.y = 0;
    unit.targetX = 0;
    unit.cooldown = 0;
    unit.ship = ship;
    unit.maxHealth = ship.getDefence();
    // position packs x in its low 16 bits and y above them.
    Planet planet = MainMidlet.gameEngine.systemAt(ship.position & 0xFFFF, ship.position >> 16);
    if (planet != null && planet.colony != null
        && planet.colony.owner == (byte) ship.code && planet.colony.hasArtifact(5)) {
      // maxHealth doubles when the ship sits at its own side's colony that has artifact 5.
      unit.maxHealth <<= 1;
    }
    // maxHealth 40 with damagePercent 25 gives health 30.
    unit.health = (unit.maxHealth * (100 - ship.damagePercent)) / 100;
    return unit;
  }

  /**
   * Starts at most one battle per call, for the first cell found holding two sides. currentBattle is
   * cleared first, so it stays null when there is no conflict.
   */
  public static void startBattle() {
    MainMidlet.gameEngine.currentBattle = null;
    for (int i = 0; MainMidlet.gameEngine.ships != null && i < MainMidlet.gameEngine.ships.size(); i++) {
      MapShip unit = (MapShip) MainMidlet.gameEngine.ships.elementAt(i);
      for (int j = 0; j < MainMidlet.gameEngine.ships.size(); j++) {
        MapShip other = (MapShip) MainMidlet.gameEngine.ships.elementAt(j);
        // Looks for a pair of ships with different side codes in the same cell. position packs x
        // in the low 16 bits and y in the high bits.
        if ((byte) other.code == (byte) unit.code) {
          continue;
        }
        if ((other.position & 0xFFFF) != (unit.position & 0xFFFF)) {
          continue;
        }
        if ((other.position >> 16) != (unit.position >> 16)) {
          continue;
        }
        byte otherSide = (byte) other.code;
        boolean unitIsAttacker = false;
        Planet planet;
        // If one of the two sides owns the colony here, it defends. Otherwise the side with the
        // larger summed computer rate attacks, and on a tie the other side attacks.
        if ((planet = MainMidlet.gameEngine.systemAt(unit.position & 0xFFFF, unit.position >> 16)) != null && planet.colony != null
            && (planet.colony.owner == (byte) unit.code || planet.colony.owner == otherSide)) {
          if (planet.colony.owner == otherSide) {
            unitIsAttacker = true;
          }
        } else {
          // With summed rates of 10 + 5 against 12, unit's side attacks. With 12 against 12, the
          // other side attacks.
          int unitRateSum = 0;
          int otherRateSum = 0;
          int shipCount = MainMidlet.gameEngine.countShipsAt(unit.position & 0xFFFF, unit.position >> 16);
          for (int k = 0; k < shipCount; k++) {
            MapShip ship = MainMidlet.gameEngine.getShipAt(unit.position & 0xFFFF, unit.position >> 16, k + 1);
            if ((byte) ship.code == (byte) unit.code) {
              unitRateSum += ItemData.computers[ship.getPart(24)].rate;
            }
            if ((byte) ship.code == otherSide) {
              otherRateSum += ItemData.computers[ship.getPart(24)].rate;
            }
          }
          if (unitRateSum > otherRateSum) {
            unitIsAttacker = true;
          }
        }
        // Both branches return, so only the first conflicting pair found is handled.
        if (unitIsAttacker) {
          MainMidlet.gameEngine.currentBattle = new Battle(unit.position & 0xFFFF,
              unit.position >> 16, (byte) unit.code, otherSide);
          return;
        }
        MainMidlet.gameEngine.currentBattle = new Battle(unit.position & 0xFFFF, unit.position >> 16,
            otherSide, (byte) unit.code);
        return;
      }
    }
  }
}
