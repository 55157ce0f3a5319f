import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas, shows it and starts its loop. Pause and resume reach the
 * play screen while a game is being played.
 */
public class CMidlet extends MIDlet {
    Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else if (Game.isPlaying()) {
            game.playScreen.onResume();
        }
    }

    protected void pauseApp() {
        if (Game.isPlaying()) {
            game.playScreen.onPause();
        }
    }

    /**
     * Runs once, though exitApp and the host may both call it.
     */
    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.running = false;
            SoundManager.release();
            game = null;
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
