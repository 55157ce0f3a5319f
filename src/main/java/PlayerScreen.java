/*
 * A player entity that turns key presses and releases into animation-state changes for cell 0 of
 * state 3 in DataTableLoader. It adjusts that cell's values on reset, hit and collect actions, and
 * saves or restores them through RecordStore. Key handling runs in two stages: handleNumericKey
 * and handleKeyRelease translate raw codes to small positive or negative numbers, and
 * handleKeyPress acts on those numbers. Flags such as crouching and pauseRequested are static and
 * shared with handleStateKey. State 3 must be sized and its cell 0 refreshed in DataTableLoader
 * before any of these calls.
 */
import engine.game.Camera;
import engine.game.Entity;

public class PlayerScreen extends Entity {
    private Game engine;
    public static boolean facingLeft;
    private byte pendingState;
    public static boolean onGround;
    private byte[] keyCodes = new byte[] {2, 3, 11, 12};
    private final byte spriteWidth;
    private final byte spriteHeight;
    private final byte maxX;
    private final byte maxY;
    private short speed;
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static int shotTimer;
    public static int lastKey;
    public boolean visible;
    public int frameIndex;
    public static byte levelIndex;
    public static byte lives;
    public static int score;
    public static byte ACTION_RESET = 0;
    public static byte ACTION_SPAWN = 1;
    public static byte ACTION_HIT = 2;
    public static byte ACTION_COLLECT = 3;
    public static byte ACTION_CLEAR = 4;
    public static byte animCounter;
    public static byte animFrame;
    public static byte spawnPhase;
    public static short timeLimit = 40;
    public static final short MAX_HEALTH = 10;
    public static int ammo = 0;
    public byte currentState;
    public static boolean crouching;
    public static boolean dying;
    public static boolean invincible;
    public static boolean pauseRequested;

    public PlayerScreen(Game engine) {
        super(true);
        this.spriteWidth = 4;
        this.spriteHeight = 20;
        this.maxX = 40;
        this.maxY = 40;
        this.engine = engine;
        setup(1, (byte)3);
    }

    public void update() {
    }

    public void onEnter() {
    }

    /**
     * Clears the held-key flags, the last key and the shot timer, so none of them survives
     * leaving.
     */
    public void onExit() {
        lastKey = -1;
        jumpHeld = false;
        fireHeld = false;
        shotTimer = 0;
    }

    public void setScore(int value) {
        score = value;
    }

    int getScore() {
        return score;
    }

    int getLinkTarget() {
        return Turret.linkTarget;
    }

    void clearLinkTarget() {
        Turret.linkTarget = -1;
    }

    public static int getAmmo() {
        return ammo;
    }

    public static void setAmmo(int value) {
        ammo = value;
    }

    int stepsFor(int amount, int level) {
        // Points needed per step at level 3: difficulty 4 needs 40. Any other level needs 0.
        if (level == 3) {
            return amount * 10;
        }
        return 0;
    }

    public int getDirection() {
        return 1;
    }

    /**
     * Stores one byte, currentState, in store 2 under key 1 from getDirection; the shared buffer
     * is reset both before and after the write.
     */
    public boolean saveState() {
        RecordStore.reset();
        RecordStore.begin(this.getDirection());
        RecordStore.writeByte(this.currentState);
        RecordStore.save(RecordStore.getBuffer(), (byte)2);
        RecordStore.reset();
        return true;
    }

    public boolean loadState() {
        // A first byte of -1 in entry 1 counts as no saved state.
        if (RecordStore.load((byte)2, 1)[0] == -1) {
            return false;
        }
        Object delta = null;
        int index = 0;
        int direction = getDirection();
        // getDirection is also 1, so this reads the same entry checked above.
        this.currentState = RecordStore.load((byte)2, direction)[index++];
        return true;
    }

    public void handleAction(byte action, int amount) {
        if (action == ACTION_RESET) {
            // Restores value slots 0 to 6 from the record's loaded copy; slot 7 is left as it is.
            for (int i = 0; i < 7; i++) {
                DataTableLoader.setStateValue(3, 0, i, DataTableLoader.getRecordValue(3, 0, i));
            }
            return;
        }
        if (action == ACTION_HIT) {
            // A hit always costs at least 1, so zero or negative damage still lowers value 0.
            if (amount < 1) {
                amount = 1;
            }
            int hp = DataTableLoader.getStateValue(3, 0, 0);
            DataTableLoader.setStateValue(3, 0, 0, hp -= amount);
            animCounter += 1;
            animFrame %= timeLimit;
            hp = DataTableLoader.getStateValue(3, 0, 0);
            // Only a result below zero ends the game: value 0 is clamped to 0, the cell returns to
            // column 0 and the menu switches to game over. A result of exactly 0 does not end it.
            if (hp < 0) {
                DataTableLoader.setStateValue(3, 0, 0, 0);
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)0);
                GameMenu2.screenId = GameMenu2.SCREEN_GAME_OVER;
            }
            return;
        }
        // Collecting does nothing once difficulty equals 99. Value 4 holds the leftover points
        // toward the next step.
        if (action == ACTION_COLLECT && this.engine.turret.getDifficulty() != 99) {
            int step = stepsFor(this.engine.turret.getDifficulty(), 3);
            amount += DataTableLoader.getStateValue(3, 0, 4);
            if (amount >= step) {
                // The threshold is recomputed on each pass because difficulty rises. Example:
                // difficulty 2, value 4 at 15 and amount 10 give 25, which meets 20. Then 20 is
                // spent, difficulty becomes 3, value 1 gains 6, value 3 gains 8 and value 2 gains
                // 3; 5 is below 30, so the loop ends.
                while (amount >= stepsFor(this.engine.turret.getDifficulty(), 3)) {
                    if (this.engine.turret.getDifficulty() >= 99) {
                        GameMenu2.showMessage(3);
                        break;
                    }
                    GameMenu2.showMessage(0);
                    amount -= stepsFor(this.engine.turret.getDifficulty(), 3);
                    this.engine.turret.setDifficulty((byte)(this.engine.turret.getDifficulty() + 1));
                    DataTableLoader.setStateValue(3, 0, 1, DataTableLoader.getStateValue(3, 0, 1) + (this.engine.turret.getDifficulty() << 1));
                    DataTableLoader.setStateValue(3, 0, 3, DataTableLoader.getStateValue(3, 0, 3) + 8);
                    DataTableLoader.setStateValue(3, 0, 2, DataTableLoader.getStateValue(3, 0, 2) + 3);
                }
                DataTableLoader.setStateValue(3, 0, 4, amount);
                // After any step up, value 0 is refilled from value 1.
                DataTableLoader.setStateValue(3, 0, 0, DataTableLoader.getStateValue(3, 0, 1));
            } else {
                DataTableLoader.setStateValue(3, 0, 4, amount);
            }
        }
    }

    public void moveBy(int i) {
        getDeltaX(i);
        getDeltaY(i);
        int baseX = getX(i);
        int baseY = getY(i);
        int x = baseX + getBoxX(i);
        int y = baseY + getBoxY(i);
        int w = getBoxWidth(i);
        int h = getBoxHeight(i);
        int x2 = w + x;
        int y2 = h + y;
        int dx = getDeltaX(i);
        int dy = getDeltaY(i);
        // The camera is given the position from before this move.
        Camera.focusX(baseX);
        Camera.focusY(baseY);
        // Passes the top-left and bottom-right corners of the box. animate must follow the
        // move.
        SpriteMath.moveAndResolve(this, i, x, y, x2, y2, dx, dy, 1);
        animate(i);
    }

    public void handleStateKey(int key) {
        // Field 0 is the column last applied to the cell.
        int current = DataTableLoader.getCellValue(3, 0, 0);
        if (current == 4) {
            // From column 4, a pending pause or a held crouch moves to column 5, otherwise back to
            // 0; the pause request is consumed either way.
            if (pauseRequested || crouching) {
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)5);
            } else {
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)0);
            }
            pauseRequested = false;
        } else if (current == 5) {
            if (crouching) {
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)4);
            } else {
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)0);
            }
        } else if (current == 7) {
            DataTableLoader.applyStateDefault(this, 3, 0, (byte)0);
        }
    }

    public void handleKeyPress(int key) {
        int current = DataTableLoader.getCellValue(3, 0, 0);
        if (key == 1) {
            // Keys 1 to 4 all select column 1, with actions 0 to 3, forcing the animation.
            DataTableLoader.applyStateTo(this, 3, 0, (byte)1, (byte)0);
        } else if (key == 2) {
            DataTableLoader.applyStateTo(this, 3, 0, (byte)1, (byte)1);
        } else if (key == 3) {
            DataTableLoader.applyStateTo(this, 3, 0, (byte)1, (byte)2);
        } else if (key == 4) {
            DataTableLoader.applyStateTo(this, 3, 0, (byte)1, (byte)3);
        } else if (key == 5) {
            // Key 5 checks the turret link target first: 199 shows message 4 and saves the game
            // instead of changing state.
            if (this.getLinkTarget() == 199) {
                GameMenu2.messageShown = true;
                GameMenu2.showMessage(4);
                this.writeState();
            } else if (current == 0) {
                DataTableLoader.applyStateDefault(this, 3, 0, (byte)4);
                crouching = true;
            } else if (current == 4) {
                pauseRequested = true;
            }
        } else if (key == -1 || key == -2 || key == -3 || key == -4) {
            DataTableLoader.applyStateDefault(this, 3, 0, (byte)0);
        } else if (key == -5) {
            crouching = false;
        }
    }

    public void handleKeyRelease(int key) {
        // Each raw code maps to the negative of the number handleNumericKey gives it, so
        // handleKeyPress can tell a release from a press; 50 or 1 (SpriteMath KEY_2 or ALT_KEY_1)
        // gives -1.
        if (key == 50 || key == 1) {
            this.handleKeyPress(-1);
        } else if (key == 56 || key == 6) {
            this.handleKeyPress(-2);
        } else if (key == 52 || key == 2) {
            this.handleKeyPress(-3);
        } else if (key == 54 || key == 5) {
            this.handleKeyPress(-4);
        } else if (key == 53 || key == 8) {
            this.handleKeyPress(-5);
        } else if (key == 48) {
            this.handleKeyPress(-6);
        } else if (key == 49) {
            this.handleKeyPress(-7);
        } else if (key == 51) {
            this.handleKeyPress(-8);
        } else if (key == 55) {
            this.handleKeyPress(-9);
        } else if (key == 57) {
            this.handleKeyPress(-10);
        } else if (key == 42) {
            this.handleKeyPress(-11);
        } else if (key == 35) {
            this.handleKeyPress(-12);
        }
    }

    public void handleNumericKey(int key) {
        // A digit code and its ALT_ partner from SpriteMath map to the same number; codes not
        // listed are ignored.
        if (key == 50 || key == 1) {
            this.handleKeyPress(1);
            return;
        }
        if (key == 56 || key == 6) {
            this.handleKeyPress(2);
            return;
        }
        if (key == 52 || key == 2) {
            this.handleKeyPress(3);
            return;
        }
        if (key == 54 || key == 5) {
            this.handleKeyPress(4);
            return;
        }
        if (key == 53 || key == 8) {
            this.handleKeyPress(5);
            return;
        }
        if (key == 48) {
            this.handleKeyPress(6);
            return;
        }
        if (key == 49) {
            this.handleKeyPress(7);
            return;
        }
        if (key == 51) {
            this.handleKeyPress(8);
            return;
        }
        if (key == 55) {
            this.handleKeyPress(9);
            return;
        }
        if (key == 57) {
            this.handleKeyPress(10);
            return;
        }
        if (key == 42) {
            this.handleKeyPress(11);
            return;
        }
        if (key == 35) {
            this.handleKeyPress(12);
            return;
        }
    }

    public static int toTileIndex(int pixel) {
        // Tiles are 50 pixels wide, and the division rounds toward zero: 120 gives 2 and -30 gives
        // 0.
        return pixel / 50;
    }

    public static int tileOffset(int base, int index) {
        // Index 1 maps to base, and each further index adds 5: index 3 gives base + 10.
        return base + (index - 1) * 5;
    }

    int getStateId() {
        return 49;
    }

    public void writeState() {
        // Record layout: eight ints of state values, then mode, x and y as ints, the difficulty as
        // one byte and the ammo as an int, 49 bytes in store 1; readState must read them in this
        // same order.
        RecordStore.reset();
        RecordStore.begin(this.getStateId());
        int i = 0;
        while (i < 8) {
            RecordStore.writeInt(DataTableLoader.getStateValue(3, 0, i));
            ++i;
        }
        RecordStore.writeInt(this.engine.playScreen.mode);
        RecordStore.writeInt(this.getX(0));
        RecordStore.writeInt(this.getY(0));
        RecordStore.writeByte((byte)this.engine.turret.getDifficulty());
        RecordStore.writeInt(PlayerScreen.getAmmo());
        RecordStore.save(RecordStore.getBuffer(), (byte)1);
    }

    public void readState() {
        RecordStore.load((byte)1, 1);
        int currentIndex = 0;
        byte[] data = RecordStore.load((byte)1, this.getStateId());
        int i = 0;
        while (i < 8) {
            // Each int is rebuilt from four bytes, taken in the order writeState wrote them;
            // currentIndex advances by one per byte.
            DataTableLoader.setStateValue(3, 0, i, RecordStore.toInt(data[currentIndex++], data[currentIndex++], data[currentIndex++], data[currentIndex++]));
            ++i;
        }
        this.engine.playScreen.mode = RecordStore.toInt(data[currentIndex++], data[currentIndex++], data[currentIndex++], data[currentIndex++]);
        this.setX(0, RecordStore.toInt(data[currentIndex++], data[currentIndex++], data[currentIndex++], data[currentIndex++]));
        this.setY(0, RecordStore.toInt(data[currentIndex++], data[currentIndex++], data[currentIndex++], data[currentIndex++]));
        this.engine.turret.setDifficulty(data[currentIndex++]);
        PlayerScreen.setAmmo(RecordStore.toInt(data[currentIndex++], data[currentIndex++], data[currentIndex++], data[currentIndex++]));
    }
}
