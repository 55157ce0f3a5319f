import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier's menu SDK, which is not available here. It shows the sound prompt,
 * the more-games page and the two exit steps the way GameMenu calls them, and answers their keys.
 */
public class Scene {
    /**
     * 0 shows the exit question; 1 the exit step that closes the game.
     */
    public static int confirmStep;
    public boolean finished;

    /**
     * Yes (the yes key, fire or the other yes key) or no (the no key) ends the prompt; the answer
     * is returned. Other keys keep the current answer.
     */
    public boolean handleSoundKey(int key, int yesKey, int noKey, int fireKey, int otherYesKey, boolean current) {
        if (key == yesKey || key == fireKey || key == otherYesKey) {
            finished = true;
            return true;
        }
        if (key == noKey) {
            finished = true;
            return false;
        }
        return current;
    }

    public void draw(Graphics g) {
        page(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", null, "\u662f", "\u5426");
    }

    /**
     * Nothing is held between prompts.
     */
    public void release() {
        finished = false;
    }

    public static void drawMoreGames(Graphics g) {
        page(g, "\u66f4\u591a\u6e38\u620f", Game.infoTexts[1], "\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * The ok key hands the more-games address to the platform.
     */
    public static void handleMoreGamesKey(int key, int okKey, int backKey, int fireKey, int otherOkKey, MIDlet midlet) {
        if (key == okKey || key == fireKey || key == otherOkKey) {
            try {
                midlet.platformRequest(Game.infoTexts[1]);
            } catch (ConnectionNotFoundException ex) {
                System.out.println("more games: " + ex);
            }
        }
    }

    public static void drawExitConfirm(Graphics g) {
        if (confirmStep == 0) {
            page(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", null, "\u662f", "\u5426");
        } else {
            page(g, "\u8c22\u8c22\u4f7f\u7528", null, "\u9000\u51fa", null);
        }
    }

    /**
     * Returns 1 when the exit step is confirmed and the game may close, else 0.
     */
    public static int handleExitKey(int key, int okKey, int backKey, int otherOkKey, int fireKey, MIDlet midlet) {
        if (confirmStep == 1 && (key == okKey || key == otherOkKey || key == fireKey)) {
            confirmStep = 0;
            return 1;
        }
        return 0;
    }

    private static void page(Graphics g, String title, String text, String left, String right) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(title, width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        if (text != null) {
            g.drawString(text, width / 2, height / 2 + 4, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(left, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        if (right != null) {
            g.drawString(right, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
