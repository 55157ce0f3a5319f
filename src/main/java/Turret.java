/*
 * Runs the logic and health bars for up to 30 units, each addressed by an index into the inherited
 * entity slots. Per-unit move type, direction, state and idle counter sit in static arrays shared
 * by every Turret instance, while health lives in DataTableLoader table 1, column 0. Each frame,
 * updateUnit does several things for enemy-tile units. It runs both hit checks through
 * handleAction, lets updateFacing choose a direction from where the player stands, and
 * periodically applies that move. Units of kind 3 act instead as link triggers. tick refills or
 * subtracts health, paintHealthBar draws the bars, and refresh returns finished actions to the
 * default state.
 */
import javax.microedition.lcdui.Graphics;
import engine.game.Camera;
import engine.game.Entity;

public class Turret extends Entity {
    
    public static final byte T_L0 = 0;
    public static final byte T_H0 = 1;
    public static final byte T_A0 = 2;
    public static final byte T_S0 = 3;
    
    
    /**
     * Holds the T_ move type chosen by updateFacing for each of the 30 unit slots.
     */
    private static int[] moveType = new int[30];
    /**
     * Direction codes are 0 up, 1 down, 2 left and 3 right, matching the rectangles tested in
     * updateFacing and the tiles probed in tryAim.
     */
    private static int[] moveDir = new int[30];
    
    public static int[] unitState = new int[30];
    /**
     * Counts updateUnit calls since the last applied move, and is cleared when a move is applied
     * or the unit's health reaches zero.
     */
    private static int[] idleTicks = new int[30];
    
    /**
     * With rangeSize 200, the square runs from x-100 to x+100 and from y-100 to y+100, so it is
     * centred on the unit.
     */
    public int rangeOffset = 100; // detection area around a unit
    public int rangeSize = 200;

    // ------------------states ----------------------------
    
    public static final short STATE_IDLE = 0;
    public static final short STATE_ARMED = 1;
    public static final short STATE_FIRING = 2;
    public static final short STATE_DONE = 12;
    public static final short STATE_LOCKED = 4;
    public static final short STATE_HIDDEN = 5;
    
    // ------------------misc ----------------------------
    
    public static final byte E_INFINITE = 40;
    public static final byte E_INSIDE = 20;
    public static short killCount;
    public int selected;
    public static int linkTarget;
    
    
    public static int[][] unitTable = new int[PlayerScreen.timeLimit][7];
    
    public static final byte T_BRUTE = 0;
    public static final byte T_M0 = 1;

    /**
     * These are the mode codes that tick compares against; any other mode makes tick do nothing.
     */
    public static int resetMode = 0;
    private static int damageMode = 1;
    
    // ---------------------------------------------------------------

    private Game game;

    /**
     * The difficulty is kept in PlayerScreen.levelIndex, which rollDamage reads to size its spread
     * term.
     */
    public void setDifficulty(byte level) {
        PlayerScreen.levelIndex = level;
    }

    public int getDifficulty() {
      return PlayerScreen.levelIndex;
    }

    /**
     * For example, level 5 gives health 500, attack 46, defence 5 and reward 10. Level 30
     * overrides health, attack and defence to 10000, 120 and 31, but its reward still follows the
     * shift rule and comes to 60. Any other p returns 0.
     */
    public int statValue(int level, int p) { // p: 0 health, 1 attack, 2 defence, 3 reward
      if (p == 0) {
          if (level == 30) {
            return 10000;
          }
          return 100 + (level - 1) * 100;
      } else if (p == 1) {
          if (level == 30) {
            return 120;
          }
          return 30 + (level - 1) * 4;
      } else if (p == 2) {
          if (level == 30) {
            return 31;
          }
          return level;
      } else if (p == 3) {
          return level << 1;
      }
      return 0;
    }

    public int getPhase() {
      return GameMenu2.phase;
    }

    void resetState(int idx) {
      unitState[idx] = STATE_IDLE;
    }

    void setTimers(int phase, int step) {
        GameMenu2.phase = phase;
        GameMenu2.phaseStep = step;
    }

    // resetMode refills the unit's health, damageMode takes amount off it
    public void tick(int mode, int amount, int idx) {
      if (mode == resetMode) {
          DataTableLoader.setStateValue(1, idx, 0,
                  statValue(getLevel(idx), 0));
      } else if (mode == damageMode) {
          DataTableLoader.setStateValue(1, idx, 0,
                    DataTableLoader.getStateValue(1, idx, 0) - amount);
          // After subtracting, health is clamped to 0. A level-30 unit switches to the ending
          // screen instead of paying out. Every other unit pays its reward through ACTION_COLLECT
          // and adds to both killCount and ammo.
          if (DataTableLoader.getStateValue(1, idx, 0) <= 0) {
          DataTableLoader.setStateValue(1, idx, 0, 0);
          if (getLevel(idx) == 30) {
              setActive(idx, true);
              unitState[idx] = STATE_ARMED;
              idleTicks[idx] = 0;
              GameMenu2.screenId = GameMenu2.SCREEN_ENDING;
          } else {
              game.player.handleAction(PlayerScreen.ACTION_COLLECT, statValue(getLevel(
                      idx), 3));
              setActive(idx, true);
              unitState[idx] = STATE_ARMED;
              idleTicks[idx] = 0;
              killCount++;
              PlayerScreen.ammo++;
              // killCount keeps rising, so message 5 is requested on the tenth kill and on every
              // kill after it.
              if (killCount >= 10) {
                GameMenu2.showMessage(5);
              }
          }
          }
      }
    }

    int rollDamage() {
        // Adds SpriteMath.approach(-difficulty, difficulty) to the value at table 3, row 0, column
        // 3.
        return DataTableLoader.getStateValue(3, 0,
                3) + SpriteMath.approach(-getDifficulty(),
                getDifficulty());
    }

    public void handleAction(int p, int idx, byte action, int kind) {
        // Action 0 is the player striking this unit. It needs a player status above 1 and a
        // collision.
        if (action == 0) {
            if (game.player.getStatus(0) > 1
                && DataTableLoader.collides(game.player, 0, false,
                    this, idx, true)) {
            if (GameMenu2.ENEMY_TILE
              == game.turret.getKind(idx)) {
            // Enemy-tile units take state 7, which refresh later clears, and an idle unit is also
            // marked hidden so that updateUnit skips its move.
            DataTableLoader.applyStateDefault(this,
                    1, idx, (byte) 7);
            if (unitState[idx] == STATE_IDLE) {
            unitState[idx] = STATE_HIDDEN;
            }
            }
            // For example, a roll of 20 against a level-25 defence of 25 gives -5. The unit then
            // still loses SpriteMath.approach(1, 4) instead of nothing.
            int damage = rollDamage()
                    - statValue(getLevel(idx), 2);
            if (damage > 0) {
            tick(damageMode, damage, idx);
            } else {
            int index = SpriteMath.approach(1, 4);
            tick(damageMode, index, idx);
            }
          }
        } else if (action == 1) {
            // Action 1 is this unit striking the player. It is blocked in phase 1, when cell
            // (3,0,0) is 22, while the unit's status or stage is 1 or less, and while play-screen
            // flag 2 is set.
            if (getPhase() != 1
                && DataTableLoader.getCellValue(3, 0, 0)
                  != 22
                && getStatus(idx) > 1
                && getStage(idx) > 1) {
            if (DataTableLoader.collides(game.player, 0, true, this, idx, false)) {
            if (game.playScreen.hasFlag((short) 2) == 0) {
            DataTableLoader.applyStateDefault(game.player, 3,
                    0, (byte) 7);
            // For example, a level-5 attacker (attack 46) against a player value of 10 in table 3,
            // column 2 deals 36 plus SpriteMath.approach(-6, 6).
            game.player.handleAction(PlayerScreen.ACTION_HIT,
                    statValue(getLevel(idx), 1)
                            + SpriteMath.approach(-6,
                            6) - DataTableLoader.getStateValue(
                                3, 0,
                                2));
            }
            }
          }
        }
    }

    // ---------------------------------------------------------------

    public Turret(boolean active, 
        Game game) {
        super(active);
        this.game = game;
     }

    public void setSelected(int index) {
        selected = index;
    }

    public int getSelected() {
      return selected;
    }

    public void reset() {
    
    }

    public void onShow() {
    
    }

    public void onHide() {
    
    }

    public int chooseRandom(int chance, int facingA, int facingB) {
        // Returns facingA when SpriteMath.approach(0, 100) is below chance, and facingB otherwise.
        // updateFacing passes 60 and tryAim passes 50.
        if (SpriteMath.approach(0, 100) < chance) {
            return facingA;
        }
        return facingB;
    }

    private void updateFacing(int idx) {
          
        int x = getX(idx);
        int y = getY(idx);

        int x0 = game.player.getX(0); // hero position
        int y0 = game.player.getY(0);

        short heightPx = getBoxHeight(idx);
        short kind = getKind(idx);

        byte heroDirection = game.player.getDirection(0);

        int x1 = x - rangeOffset;
        int y1 = y - rangeOffset;

        int w1 = rangeSize;
        int h1 = rangeSize;
    
        int t1 = 0, t2 = 0, h = 0;
        // Only enemy-tile units are steered; other kinds leave their move type and direction
        // unchanged.
        if (kind == GameMenu2.ENEMY_TILE) {       
        int fWidth = E_INFINITE;
        // h is the depth of the aiming strips. For example, with the unit at (300,300), a box
        // height of 30 and hero direction 2, the up strip spans x 280 to 320 and y 150 to 270.
        if (heroDirection == 0) {
            h = 35;
        } else if (heroDirection == 1) {
            h = 35;
        } else {
          h = 120;
        }

        int fOffset = E_INSIDE;
          
        // The tests run in order and the first match wins. The 40-pixel-wide aiming strips (T_A0)
        // come first, then the half-square strips (T_H0), and last the quadrants. In a quadrant,
        // the horizontal direction is chosen at chance 60 and otherwise the vertical one.
        if (DataTableLoader.inRect(x0, y0, x1, y1, w1, h1)) {
          
          if (DataTableLoader.inRect(x0, y0,
                  x - fOffset, y - heightPx - h, fWidth, h)) { // UP
            moveType[idx] = T_A0;
            moveDir[idx] = 0; 
          } else if (DataTableLoader.inRect(x0, y0, 
              x - fOffset, y, fWidth, h)) { // DOWN  
            moveType[idx] = T_A0;
            moveDir[idx] = 1;
          } else if (DataTableLoader.inRect(x0, y0, 
              x - fOffset - h, y - fOffset, h, fWidth)) {
            moveType[idx] = T_A0;
            moveDir[idx] = 2;
          } else if (DataTableLoader.inRect(x0, y0,
              x + fOffset, y - fOffset, h, fWidth)) { 
            moveType[idx] = T_A0;
            moveDir[idx] = 3;
          } else if (DataTableLoader.inRect(x0, y0,
                  x - fOffset, y1, fWidth, (h1 >> 1) - heightPx)) {
            moveType[idx] = T_H0;
            moveDir[idx] = 0;       
          } else if (DataTableLoader.inRect(x0, y0, 
              x - fOffset, y, fWidth, h1 >> 1)) {
            moveType[idx] = T_H0;
            moveDir[idx] = 1;    
          } else if (DataTableLoader.inRect(x0, y0,
              x1, y - fOffset, (w1 >> 1) - fOffset, fWidth)) {
            moveType[idx] = T_H0;
            moveDir[idx] = 2;
          } else if (DataTableLoader.inRect(x0, y0,
              x + fOffset, y - fOffset, (w1 >> 1) - fOffset, fWidth)) {
            moveType[idx] = T_H0;
            moveDir[idx] = 3;    
          } else if (DataTableLoader.inRect(x0, y0,
                  x1, y1, w1 >> 1, h1 >> 1)) { // top-left
            moveType[idx] = T_H0;
            t1 = 2;
            t2 = 0;
        
            moveDir[idx] = chooseRandom(60, t1, t2);
          } else if (DataTableLoader.inRect(x0, y0, x, y1, w1 >> 1, h1 >> 1)) {
              // top-right
            moveType[idx] = T_H0;
            t1 = 3;
            t2 = 0;
        
            moveDir[idx] = chooseRandom(60, t1, t2);    
          } else if (DataTableLoader.inRect(x0, y0, x, y, w1 >> 1, h1 >> 1)) {
              //  bottom-right
            moveType[idx] = T_H0;
            t1 = 3;
            t2 = 1;
        
            moveDir[idx] = chooseRandom(60, t1, t2);    
          } else if (DataTableLoader.inRect(x0, y0, x1, y, w1 >> 1, h1 >> 1)) {
              // bottom-left
            moveType[idx] = T_H0;
            t1 = 2;
            t2 = 1;
        
            moveDir[idx] = chooseRandom(60, t1, t2);    
          }
          
          // May replace the chosen direction if a blocking tile lies 16 pixels ahead.
          tryAim(idx, moveDir[idx]);      
        } else {
        // Reached when the player is outside the detection square, so the unit wanders in a
        // direction from SpriteMath.approach(0, 4).
        moveType[idx] = T_H0;
        moveDir[idx] = SpriteMath.approach(0, 4);
      }
    }
  }
    
    public void updateUnit(int idx) {

        short kind = getKind(idx);

        int x = getX(idx);
        int y = getY(idx);
        int dx = getDeltaX(idx);
        int dy = getDeltaY(idx);

        // The collision box edges are captured before any hit handling, and moveAndResolve uses
        // them later.
        int s0 = x + getBoxX(idx);
        int s1 = y + getBoxY(idx);
        int s2 = getBoxWidth(idx) + s0;
        int s3 = getBoxHeight(idx) + s1;

        Camera.followX(x);
        Camera.followY(y);
        getKind(idx);

        if (GameMenu2.ENEMY_TILE == game.turret.getKind(idx)) {

        setSelected(idx);

        // Both hit checks run before facing, so a hidden state set here already blocks this
        // frame's move.
        handleAction(1, idx, (byte) 0, kind);
        handleAction(1, idx, (byte) 1, kind);

        if (game.playScreen.hasFlag((short) 2) == 0) {

            updateFacing(idx);
        
            if (unitState[idx] != STATE_HIDDEN
                  && unitState[idx] != STATE_ARMED
                  && unitState[idx] != STATE_FIRING
                  && unitState[idx] != STATE_LOCKED
                  && unitState[idx] != STATE_DONE) {
            // Because the counter is post-incremented, a move is applied on the 18th call after a
            // reset. It is applied at once when cell (1,idx,0) is 1 and the unit is aiming.
            if (idleTicks[idx]++ > 16
                || (DataTableLoader.getCellValue(1, idx, 0) == 1
                && moveType[idx] == T_A0)) {
            DataTableLoader.applyStateTo(this, 1, idx,
                    (byte) moveType[idx], (byte) moveDir[idx]);
            idleTicks[idx] = 0;
            }
            }
        }
        } else if (game.turret.getKind(idx) == 3) {
          if (DataTableLoader.inRect(
            game.player.getX(0), game.player.getY(0), x - 10, y - 10, 20, 20)) {
            linkTarget = getLink(idx);
            if (!GameMenu2.messageShown) {
              GameMenu2.showMessage(1);
            }
          }
        }

        // movement
          
        if (game.playScreen.hasFlag((short) 2) == 0) {

            SpriteMath.moveAndResolve(this, idx, s0, s1, s2, s3,
                    dx, dy, 1);
        }

        animate(idx);
    }

    public void refresh(int idx) {

        int action = DataTableLoader.getCellValue(1, idx, 0);

        if (GameMenu2.ENEMY_TILE == game.turret.getKind(idx)) {
            // Action 7 is the hit reaction set in handleAction. Clearing it to 0 also un-hides the
            // unit, while action 1 is left running.
            if (action == 7) {
                DataTableLoader.applyStateDefault(this, 1,
                        idx, (byte) 0);
                if (unitState[idx] == STATE_HIDDEN) {
                unitState[idx] = STATE_IDLE;
                }
            } else if (action != 1) {
                DataTableLoader.applyStateDefault(this, 1,
                        idx, (byte) 0);
            }
        }
    }

    public void paintHealthBar(Graphics g) {

        int actualOffset = 20;
    
        getSelected();

        int health = 0;

        // Loops over all 30 slots and skips non-enemy units and dead ones.
        for (int idx = 0; idx < 30; idx++) {

            if (GameMenu2.ENEMY_TILE ==
            game.turret.getKind(idx)) {
            if (game.turret.isDead(
                idx)) continue;

            int x = game.turret.getX(idx);
            int y = game.turret.getY(idx);
            g.setColor(0, 0, 0);
            // A black 40-by-5 background sits 60 pixels above the unit, converted to screen space
            // by subtracting the camera scroll.
            g.fillRect(x - actualOffset
                - Camera.getScrollX(), y - 60
                - Camera.getScrollY(), 40, 5);

            health = DataTableLoader.getStateValue(1,
                idx, 0);

            g.setColor(173, 35, 7);
            // The fill width is 40 times health divided by the maximum, multiplied first so that
            // integer division keeps precision. For example, 250 of 500 health gives a 20-pixel
            // fill.
            g.fillRect(x - actualOffset
                - Camera.getScrollX(), y - 60
                - Camera.getScrollY(), 40
                * health / statValue(
                    getLevel(idx), 0),
                5);

            g.setColor(255, 255, 255);
            g.drawRect(x - actualOffset
                - Camera.getScrollX(), y - 60
                - Camera.getScrollY(), 40, 5);
          }
        }
    }

    public void tryAim(int idx, int p) {
      // Probes the tile 16 pixels beyond the unit's edge in direction p. A tile value of 1 turns
      // the unit onto the other axis, each way at chance 50.
      if (p == 0) {
          if (Camera.tileAt(
                  getX(idx), getY(idx) - getBoxHeight(idx) - 16) == 1) {
            moveDir[idx] = chooseRandom(50, 2, 3);
          }
      } else if (p == 1) {
          if (Camera.tileAt(
                  getX(idx), getY(idx) + 16) == 1) {
            moveDir[idx] = chooseRandom(50, 2, 3);
          }
      } else if (p == 2) {
          if (Camera.tileAt(getX(idx)
                  - (getBoxWidth(idx) >> 1) - 16, getY(idx)) == 1) {
            moveDir[idx] = chooseRandom(50, 0, 1);
          }
      } else if (p == 3) {
          if (Camera.tileAt(getX(idx)
                  + 16 + (getBoxWidth(idx) >> 1), getY(idx)) == 1) {
            moveDir[idx] = chooseRandom(50, 0, 1);
          }
      }
    }
}
