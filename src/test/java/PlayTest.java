/*
 * Plays the shipped maps frame by frame through Game and checks positions, table values and screen
 * pixels after each step. Tests place the hero and units directly with setTarget, and they take
 * other units out of play with keepOnlyUnit so that no other unit can interfere. Values are read
 * through DataTableLoader: table 3 row 0 is the hero and table 1 is the units, as heroValue and
 * the unit assertions use them. The expected numbers come from the shipped map and table files, so
 * changing those data changes these assertions.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import engine.game.Camera;
import engine.game.Entity;

/**
 * Play's jobs, through GameMenu2, PlayerScreen, Turret and DataTableLoader as Game runs them each
 * frame, on the shipped maps and tables.
 */
public class PlayTest extends GameTestCase {
    /**
     * Pixel colours the tests expect: the hero's sprite and the red of the health bars.
     */
    static final int HERO_BODY = 0x2850c8;
    static final int BAR_RED = 0xad2307;

    /**
     * Counts units of kind 104 that are not dead. Other kinds, such as the kind-3 unit in the save
     * test, are left out.
     */
    private int liveUnits() {
        int count = 0;
        for (int i = 0; i < game.turret.getCount(); i++) {
            if (!game.turret.isDead(i) && game.turret.getKind(i) == 104) {
                count++;
            }
        }
        return count;
    }

    /**
     * Holds a key for the given number of frames, counting the press's own frame.
     */
    private void hold(int key, int count) {
        // press runs the first frame and release runs one more frame after the key is up, so the
        // key is down for count updates.
        press(key);
        frames(count - 1);
        release(key);
    }

    /**
     * Loads the map and waits out its reveal.
     */
    private void goToMap(int map) {
        // Selects the map and reopens play screen 3. The 35 frames cover the map's reveal.
        game.playScreen.setSelectedItem((short) map);
        Game.setScreen((byte) 3);
        frames(35);
    }

    /**
     * After 4 frames play is loading, and the bar at row 295 is light at x 100 and dark at x 140.
     * Seven more frames reach the story screen 6. After SOFT_LEFT and 25 frames, the first map
     * shows the hero at (164, 765), his bar, the bottom-right text and 12 live kind-104 units.
     */
    @Test
    public void newGameLoadsShowsTheStoryThenTheFirstMap() {
        tap(Canvas.KEY_NUM5);
        frames(4);
        assertEquals(3, Game.state);
        assertEquals(0xe3dcca, pixel(100, 295));
        assertEquals(0x2c2318, pixel(140, 295));
        frames(7);
        assertEquals(6, GameMenu2.screenId);
        tap(SOFT_LEFT);
        assertEquals(0, GameMenu2.screenId);
        frames(25);
        assertEquals(0, game.playScreen.mode);
        assertEquals(164, game.player.getX(0));
        assertEquals(765, game.player.getY(0));
        assertEquals(HERO_BODY, pixel(118, 233));
        assertTrue(drawn(6, Game.SCREEN_HEIGHT - 34, 106, Game.SCREEN_HEIGHT - 28, BAR_RED));
        assertTrue(textIn(200, Game.SCREEN_HEIGHT - 25, 240, Game.SCREEN_HEIGHT));
        assertEquals(12, liveUnits());
    }

    /**
     * The hero steps 3 px a frame: five frames left give 15 px, and three frames down give 9 px.
     * Facing left sets halted and direction 2. From y 680, ten frames up would reach 650, but he
     * stops at 665, where the camera puts him at mid-screen. From (78, 680), thirty frames of NUM2
     * also move him left of x 74.
     */
    @Test
    public void theHeroWalksFacesHisWayAndWallsStopHim() {
        playNewGame();
        keepOnlyUnit(-1);
        hold(key(Canvas.LEFT), 5);
        assertEquals(164 - 15, game.player.getX(0));
        assertTrue(game.player.isHalted(0));
        assertEquals(2, game.player.getDirection(0));
        hold(Canvas.KEY_NUM6, 5);
        assertEquals(164, game.player.getX(0));
        assertFalse(game.player.isHalted(0));
        hold(Canvas.KEY_NUM8, 3);
        assertEquals(765 + 9, game.player.getY(0));
        game.player.setTarget(0, 160, 680);
        hold(key(Canvas.UP), 10);
        assertEquals(665, game.player.getY(0));
        assertEquals(665 - Game.SCREEN_HEIGHT / 2, Camera.getScrollY());
        game.player.setTarget(0, 78, 680);
        hold(Canvas.KEY_NUM2, 30);
        assertTrue(game.player.getX(0) < 74);
        assertTrue(game.player.getY(0) < 640);
    }

    /**
     * faceHeldUnit places unit 9 at (230, 700) facing the hero. Eleven frames into the swing, the
     * unit's value 0 is 460, hero cell 0 reads 5, and the unit's bar over it is red at x 140 but
     * empty at x 160. The kill then counts once, gives ammo and levelIndex 2, shows message 0 and
     * raises hero values 3, 0 and 4.
     */
    @Test
    public void aSwingHurtsAUnitAndAKillGivesExperience() {
        playNewGame();
        faceHeldUnit(9, 200, 700);
        press(Canvas.KEY_NUM5);
        frames(11);
        assertEquals(460, DataTableLoader.getStateValue(1, 9, 0));
        assertEquals(5, DataTableLoader.getCellValue(3, 0, 0));
        assertEquals(BAR_RED, pixel(140, 130));
        assertEquals(0, pixel(160, 130));
        frames(12);
        release(Canvas.KEY_NUM5);
        assertTrue(game.turret.isDead(9));
        assertEquals(1, Turret.killCount);
        assertEquals(1, PlayerScreen.ammo);
        assertEquals(2, PlayerScreen.levelIndex);
        assertTrue(GameMenu2.messageVisible);
        assertEquals(0, GameMenu2.messageIndex);
        assertEquals(116, heroValue(3));
        assertEquals(806, heroValue(0));
        assertEquals(10, heroValue(4));
    }

    /**
     * Unit 0 stands 30 px right of the hero and is not held, so it turns (halted) and strikes
     * within 60 frames. The hero's bar then no longer reaches x 105. Setting hero value 0 to 0
     * leads to screen 8, and SOFT_LEFT from there returns to the main menu.
     */
    @Test
    public void aUnitTurnsToTheHeroStrikesAndEndsTheGame() throws Exception {
        playNewGame();
        keepOnlyUnit(0);
        game.turret.setTarget(0, 220, 700);
        game.player.setTarget(0, 190, 700);
        for (int i = 0; i < 60 && heroValue(0) == 800; i++) {
            frames(1);
        }
        assertTrue(heroValue(0) < 800);
        assertTrue(game.turret.isHalted(0));
        assertNotEquals(BAR_RED, pixel(105, Game.SCREEN_HEIGHT - 32));
        DataTableLoader.setStateValue(3, 0, 0, 0);
        for (int i = 0; i < 60 && GameMenu2.screenId != 8; i++) {
            frames(1);
        }
        assertEquals(8, GameMenu2.screenId);
        tap(SOFT_LEFT);
        frames(12);
        assertEquals(2, Game.state);
        assertEquals(MainMenuTest.MAIN_MENU, menuState());
    }

    /**
     * At the top of the map the door stays shut for 30 frames with fewer than ten kills. Setting
     * killCount to 10 moves the hero to map mode 2 at (160, 447) and resets the count, with his
     * value 3 unchanged. Walking down from there returns him to mode 0 at (240, 47) without any
     * kills.
     */
    @Test
    public void tenKillsOpenTheDoorToTheNextMapAndItsDoorIsAlwaysOpen() {
        playNewGame();
        keepOnlyUnit(-1);
        int attack = heroValue(3);
        game.player.setTarget(0, 232, 40);
        hold(key(Canvas.UP), 12);
        assertTrue(game.player.getY(0) < Game.TILE_SIZE);
        frames(30);
        assertEquals(0, game.playScreen.mode);
        Turret.killCount = 10;
        frames(25);
        assertEquals(2, game.playScreen.mode);
        assertEquals(160, game.player.getX(0));
        assertEquals(447, game.player.getY(0));
        assertEquals(attack, heroValue(3));
        assertEquals(0, Turret.killCount);
        keepOnlyUnit(-1);
        frames(25);
        hold(key(Canvas.DOWN), 12);
        frames(25);
        assertEquals(0, game.playScreen.mode);
        assertEquals(240, game.player.getX(0));
        assertEquals(47, game.player.getY(0));
    }

    /**
     * Unit 12 is of kind 3. Standing at its spot shows message 1, and NUM5 there shows message 4
     * with no swing (cell 0 stays 0), while NUM5 elsewhere swings (cell 4). The values set before
     * saving return on continue in a new Game: the position, 123, the difficulty as levelIndex 4
     * and ammo 3. Ammo is zeroed first, so the 3 comes from the save.
     */
    @Test
    public void theSavePointSavesAndContinueResumesThere() throws Exception {
        playNewGame();
        keepOnlyUnit(12);
        assertEquals(3, game.turret.getKind(12));
        game.player.setTarget(0, 222, 792);
        frames(2);
        assertTrue(GameMenu2.messageVisible);
        assertEquals(1, GameMenu2.messageIndex);
        PlayerScreen.ammo = 3;
        game.turret.setDifficulty((byte) 4);
        DataTableLoader.setStateValue(3, 0, 3, 123);
        tap(Canvas.KEY_NUM5);
        assertEquals(4, GameMenu2.messageIndex);
        assertEquals(0, DataTableLoader.getCellValue(3, 0, 0));
        game.player.setTarget(0, 100, 700);
        frames(2);
        press(Canvas.KEY_NUM5);
        assertEquals(4, DataTableLoader.getCellValue(3, 0, 0));
        release(Canvas.KEY_NUM5);
        PlayerScreen.ammo = 0;
        game = new Game(midlet);
        tap(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM5);
        frames(12);
        assertEquals(0, GameMenu2.screenId);
        assertEquals(0, game.playScreen.mode);
        assertEquals(222, game.player.getX(0));
        assertEquals(792, game.player.getY(0));
        assertEquals(123, heroValue(3));
        assertEquals(4, PlayerScreen.levelIndex);
        assertEquals(3, PlayerScreen.ammo);
    }

    /**
     * Map 2's unit 0 is level 30. With its value 0 set to 1, one swing defeats it and opens screen
     * 9 without counting a kill. SOFT_LEFT and 12 frames then lead to Game.state 2.
     */
    @Test
    public void defeatingTheLevelThirtyUnitShowsTheClosingText() throws Exception {
        playNewGame();
        goToMap(2);
        assertEquals(30, game.turret.getLevel(0));
        faceHeldUnit(0, 130, 120);
        DataTableLoader.setStateValue(1, 0, 0, 1);
        hold(Canvas.KEY_NUM5, 8);
        assertEquals(9, GameMenu2.screenId);
        assertEquals(0, Turret.killCount);
        frames(1);
        assertFalse(game.menu.isReady());
        tap(SOFT_LEFT);
        frames(12);
        assertEquals(2, Game.state);
    }

    /**
     * Builds four entities by hand on fresh tables and checks what refreshStates gives each one.
     * Entity 0 gets 800 and 100 in its state, and entity 1 gets cell 1. Level-30 entity 2 gets
     * record value 10000, and the id-9 entity gets cell -1. applyStateTo sets animation 8 and
     * halts entity 1. After map 0 loads, entity 2's cell is 2. Loading a file with no records
     * leaves the earlier record values in place.
     */
    @Test
    public void theTablesGiveHeroAndUnitsTheirRecordsAndRows() throws Exception {
        DataTableLoader.init(5);
        DataTableLoader.setStateSize(1, 4);
        Entity set = new Entity(true);
        set.setup(4, (byte) 3);
        set.spawnEntity(0, 0, 0, 0, 0, 0, false, "", 0, 0, 0, (short) 100);
        set.spawnEntity(1, 0, 0, 1, 104, 1, false, "", 0, 1, 0, (short) 100);
        set.spawnEntity(2, 0, 0, 2, 104, 2, false, "", 0, 30, 0, (short) 100);
        set.spawnEntity(3, 0, 0, 1, 104, 9, false, "", 0, 1, 0, (short) 100);
        DataTableLoader.refreshStates(set, 1);
        assertEquals(0, DataTableLoader.getCellValue(1, 0, 3));
        assertEquals(800, DataTableLoader.getStateValue(1, 0, 0));
        assertEquals(100, DataTableLoader.getStateValue(1, 0, 3));
        assertEquals(1, DataTableLoader.getCellValue(1, 1, 3));
        assertEquals(10000, DataTableLoader.getRecordValue(1, 2, 0));
        assertEquals(-1, DataTableLoader.getCellValue(1, 3, 3));
        assertEquals(1, set.getAnimation(1));
        DataTableLoader.applyStateTo(set, 1, 1, (byte) 2, (byte) 2);
        assertEquals(8, set.getAnimation(1));
        assertTrue(set.isHalted(1));
        DataTableLoader.load("/map/0.bin");
        DataTableLoader.refreshState(set, 1, 2);
        assertEquals(2, DataTableLoader.getCellValue(1, 2, 3));
        DataTableLoader.load("/zero-records.bin");
        assertEquals(10000, DataTableLoader.getRecordValue(1, 2, 0));
        assertEquals(8, DataTableLoader.getSlotEntry(1, 2, 0, 1));
    }
}
