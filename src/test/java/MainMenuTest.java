/*
 * Drives GameMenu's states through the keys Game forwards to it, checking the private state byte,
 * the cursor, the saved-game branches and sound. Cursor moves are counted from item 0, where each
 * test starts. The menu has seven items: 0 new game, 1 continue, 2 more games, 3 settings, 4 help,
 * 5 about and 6 exit. The base class deletes both save stores before each test, so only tests that
 * call save see a saved game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The main menu's jobs, through GameMenu as Game hands it keys and paints it.
 */
public class MainMenuTest extends GameTestCase {
    /**
     * Values of GameMenu's private state byte, as menuState reads it.
     */
    static final byte TITLE = 2;
    static final byte MAIN_MENU = 3;
    static final byte SETTINGS = 4;
    static final byte HELP = 5;
    static final byte ABOUT = 6;
    static final byte MORE_GAMES = 7;
    static final byte NO_SAVE = 9;
    static final byte CONFIRM_RESTART = 10;
    static final byte CONFIRM_EXIT = 11;
    static final byte EXITING = 12;

    /**
     * Set only by the anonymous CMidlet in recordExit, which lets the exit tests observe exitApp
     * without closing the emulator.
     */
    private boolean exited;

    /**
     * The first GameMenu of a run opens on the sound prompt.
     */
    private void startAtSoundPrompt() throws Exception {
        // isStart is a static private flag, so reflection sets it on the class (null owner) before
        // the new Game creates its menu. One frame then lets the menu show the prompt.
        java.lang.reflect.Field isStart = GameMenu.class.getDeclaredField("isStart");
        isStart.setAccessible(true);
        isStart.setBoolean(null, true);
        game = new Game(midlet);
        frames(1);
    }

    /**
     * The main menu answers to a MIDlet that records exitApp instead of closing.
     */
    private void recordExit() throws Exception {
        // init receives a CMidlet subclass whose exitApp only records the call. The last argument
        // is passed as null, as in moreGamesIsListedOnlyWithAnAddress.
        midlet.game = null;
        mainMenu().init(game, new CMidlet() {
            public void exitApp() {
                exited = true;
            }
        }, null);
    }

    /**
     * Writes a one-byte record into save store 1 through the game's RecordStore buffer, which is
     * enough for the menu to count a saved game.
     */
    private void save() {
        RecordStore.begin(1);
        RecordStore.writeByte((byte) 0);
        RecordStore.save(RecordStore.getBuffer(), (byte) 1);
    }

    /**
     * SOFT_LEFT on the prompt means yes: sound goes on and the title follows. NUM1 on the title
     * leads to the main menu.
     */
    @Test
    public void soundPromptYesTurnsSoundOnAndTheTitleFollows() throws Exception {
        startAtSoundPrompt();
        tap(SOFT_LEFT);
        assertTrue(SoundManager.soundEnabled);
        assertEquals(TITLE, menuState());
        tap(Canvas.KEY_NUM1);
        assertEquals(MAIN_MENU, menuState());
    }

    /**
     * Sound is switched on first, so the test can see SOFT_RIGHT turn it off.
     */
    @Test
    public void soundPromptNoTurnsSoundOff() throws Exception {
        SoundManager.soundEnabled = true;
        startAtSoundPrompt();
        tap(SOFT_RIGHT);
        assertFalse(SoundManager.soundEnabled);
        assertEquals(TITLE, menuState());
    }

    /**
     * NUM9 leaves the title. The cursor then sits on item 0 without a save and on item 1
     * (continue) once save has written one, each time after a fresh sound prompt.
     */
    @Test
    public void titleCursorStartsOnContinueWhenASaveExists() throws Exception {
        startAtSoundPrompt();
        tap(SOFT_RIGHT);
        tap(Canvas.KEY_NUM9);
        assertEquals(0, mainMenu().selectedIndex);
        save();
        startAtSoundPrompt();
        tap(SOFT_RIGHT);
        tap(Canvas.KEY_NUM9);
        assertEquals(1, mainMenu().selectedIndex);
    }

    /**
     * LEFT from 0 wraps to 6 and NUM6 from 6 wraps to 0, while NUM4 followed by RIGHT undoes
     * itself. Pixels at row 290 change colour with the selected item, which shows the picture is
     * redrawn.
     */
    @Test
    public void cursorWrapsBothWaysAndThePictureFollowsIt() throws Exception {
        assertEquals(7, ((byte[]) field(mainMenu(), "menuItems")).length);
        tap(key(Canvas.LEFT));
        assertEquals(6, mainMenu().selectedIndex);
        assertEquals(0x8c8c8c, pixel(120, 290));
        tap(Canvas.KEY_NUM6);
        assertEquals(0, mainMenu().selectedIndex);
        assertEquals(0xc83c3c, pixel(120, 290));
        assertEquals(0xe6c828, pixel(70, 290));
        assertEquals(0xe6c828, pixel(170, 290));
        tap(Canvas.KEY_NUM4);
        tap(key(Canvas.RIGHT));
        assertEquals(0, mainMenu().selectedIndex);
    }

    /**
     * With hasMoreGames false, init builds six item ids instead of seven.
     */
    @Test
    public void moreGamesIsListedOnlyWithAnAddress() throws Exception {
        game.hasMoreGames = false;
        mainMenu().init(game, midlet, null);
        assertArrayEquals(new byte[] { 3, 4, 6, 7, 8, 9 }, (byte[]) field(mainMenu(), "menuItems"));
    }

    /**
     * Without a save, NUM5 on item 0 starts play straight away (nextState 3) with newGameRequested
     * left false.
     */
    @Test
    public void newGameWithoutASaveStartsPlay() throws Exception {
        tap(Canvas.KEY_NUM5);
        assertEquals(3, Game.nextState);
        assertFalse(game.playScreen.newGameRequested);
    }

    /**
     * With a save, item 0 asks before restarting. SOFT_RIGHT backs out, and two SOFT_LEFT taps
     * select the item and then confirm.
     */
    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        save();
        tap(key(Canvas.FIRE));
        assertEquals(CONFIRM_RESTART, menuState());
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals(3, Game.nextState);
        assertFalse(game.playScreen.newGameRequested);
    }

    /**
     * NUM6 moves to item 1. With no save, selecting it shows NO_SAVE, and SOFT_RIGHT returns to
     * the main menu.
     */
    @Test
    public void continueWithoutASaveShowsNoSave() throws Exception {
        tap(Canvas.KEY_NUM6);
        tap(SOFT_LEFT);
        assertEquals(NO_SAVE, menuState());
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
    }

    /**
     * Continue also sets nextState 3, but sets newGameRequested to true, unlike a new game.
     */
    @Test
    public void continueWithASaveResumesIt() throws Exception {
        save();
        tap(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM5);
        assertEquals(3, Game.nextState);
        assertTrue(game.playScreen.newGameRequested);
    }

    /**
     * Two NUM6 taps reach item 2. SOFT_RIGHT cancels, and two SOFT_LEFT taps select and confirm,
     * which calls exitApp.
     */
    @Test
    public void moreGamesHandsTheAddressOnAndExits() throws Exception {
        recordExit();
        tap(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM6);
        tap(Canvas.KEY_NUM5);
        assertEquals(MORE_GAMES, menuState());
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertTrue(exited);
    }

    /**
     * Three RIGHT taps reach item 3. Each SOFT_LEFT on settings flips the sound flag, starting
     * from off.
     */
    @Test
    public void settingsSwitchSound() throws Exception {
        tap(key(Canvas.RIGHT));
        tap(key(Canvas.RIGHT));
        tap(key(Canvas.RIGHT));
        tap(key(Canvas.FIRE));
        assertEquals(SETTINGS, menuState());
        tap(SOFT_LEFT);
        assertTrue(SoundManager.soundEnabled);
        tap(SOFT_LEFT);
        assertFalse(SoundManager.soundEnabled);
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
    }

    /**
     * Three NUM4 taps wrap from 0 to item 4, help. Laying out 80 "#r" pieces with drawText gives
     * the help more than one page, so NUM8 reaches page 2 and text shows in the bottom centre
     * band. Leaving and reopening help lays it out again at one page.
     */
    @Test
    public void helpTurnsPagesAndIsLaidOutAgainOnReturn() throws Exception {
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM4);
        tap(SOFT_LEFT);
        assertEquals(HELP, menuState());
        assertEquals(1, game.menu.getPageCount());
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            longText.append("#r").append(i);
        }
        game.menu.drawText(longText.toString(), 200, 100, false, 0, 0xffffff);
        tap(Canvas.KEY_NUM8);
        assertEquals(2, game.menu.getPageIndex());
        assertTrue(textIn(100, Game.SCREEN_HEIGHT - 25, 140, Game.SCREEN_HEIGHT - 10));
        tap(key(Canvas.UP));
        assertEquals(1, game.menu.getPageIndex());
        tap(SOFT_RIGHT);
        tap(SOFT_LEFT);
        assertEquals(1, game.menu.getPageCount());
    }

    /**
     * Two NUM4 taps reach item 5. About fits on one page and draws nothing in the bottom band that
     * help uses once it has more pages.
     */
    @Test
    public void aboutLaysItsTextOutInTheScreensWidth() throws Exception {
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM5);
        assertEquals(ABOUT, menuState());
        assertEquals(1, game.menu.getPageCount());
        assertFalse(textIn(100, Game.SCREEN_HEIGHT - 25, 140, Game.SCREEN_HEIGHT - 10));
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
    }

    /**
     * One NUM4 tap reaches item 6. After confirming, the menu waits in EXITING, and exitApp runs
     * only on the following SOFT_LEFT.
     */
    @Test
    public void exitConfirmsThenCloses() throws Exception {
        recordExit();
        tap(Canvas.KEY_NUM4);
        tap(Canvas.KEY_NUM5);
        assertEquals(CONFIRM_EXIT, menuState());
        tap(SOFT_RIGHT);
        assertEquals(MAIN_MENU, menuState());
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals(EXITING, menuState());
        assertFalse(exited);
        tap(SOFT_LEFT);
        assertTrue(exited);
    }
}
