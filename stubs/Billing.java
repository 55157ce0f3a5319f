import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the carrier's billing SDK behind GameMenu2's purchase screen, which is not
 * available here. There is no billing service, so a purchase is never paid: accepting reaches
 * the no-network page (1), which retries (OK) or gives up on the not-paid page (5). Nothing here
 * ever reaches STATE_END, the paid state.
 */
public class Billing {
    public static final int STATE_START = 0;
    public static final int STATE_END = 4;
    public static final int OK = 0;
    public static final int CANCEL = 1;
    private static final String[] ITEMS = {
        "\u8ba1\u8d39\u9879\u76ee\u4e00\uff1a\u5f00\u542f\u540e\u7eed\u5173\u5361\u3002#r\u6309\u5de6\u8f6f\u952e\u8d2d\u4e70\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002",
        "\u8ba1\u8d39\u9879\u76ee\u4e8c\uff1a\u6ee1\u8840\u590d\u6d3b\u3002#r\u6309\u5de6\u8f6f\u952e\u8d2d\u4e70\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002"
    };

    /**
     * 0 idle; 3 the confirm page; 1 the no-network page; 5 the not-paid page.
     */
    public int state = STATE_START;
    public int previousState;
    public int pendingAction;
    public int selection = OK;

    /**
     * The item's text.
     */
    public String getImage(int item) {
        return ITEMS[item];
    }

    /**
     * Opens the confirm page for item; mode is the SDK's billing mode, of which this has one.
     */
    public void open(int item, int mode) {
        pendingAction = item;
        selection = OK;
        state = 3;
    }

    /**
     * Sends the purchase: with no network it fails and the no-network page shows.
     */
    public void accept() {
        previousState = state;
        selection = OK;
        state = 1;
    }

    public void confirm() {
        selection = OK;
    }

    /**
     * Moves the choice to cancel; with cancel already chosen, gives up: the not-paid page shows.
     */
    public void dismiss() {
        if (selection == CANCEL) {
            state = 5;
        }
        selection = CANCEL;
    }

    /**
     * Closes the no-network page's choice, back at OK.
     */
    public void hide() {
        selection = OK;
    }

    public void reset() {
        state = STATE_START;
    }

    public void draw(Graphics g) {
        g.setColor(0xffffff);
        String text = "";
        String left = "\u786e\u5b9a";
        if (state == 3) {
            text = "\u786e\u8ba4\u8d2d\u4e70\uff1f";
        } else if (state == 1) {
            text = selection == OK ? "\u65e0\u7f51\u7edc\uff1a> \u91cd\u8bd5  \u53d6\u6d88" : "\u65e0\u7f51\u7edc\uff1a  \u91cd\u8bd5 > \u53d6\u6d88";
        } else if (state == 5) {
            text = "\u8d2d\u4e70\u672a\u5b8c\u6210";
        }
        g.drawString(text, Game.SCREEN_WIDTH / 2, Game.SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(left, 2, Game.SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", Game.SCREEN_WIDTH - 2, Game.SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
