import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the carrier's score-upload SDK screen, which is not available here. There is no
 * network, so it answers that the score could not be uploaded; leaving it (either soft key) goes
 * on at the play-screen page nextMode names.
 */
public class ScoreUpload {
    public int nextMode;

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.drawString("\u4e0a\u4f20\u79ef\u5206", Game.SCREEN_WIDTH / 2, 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc\uff0c\u4e0a\u4f20\u5931\u8d25", Game.SCREEN_WIDTH / 2, Game.SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
        Game.drawFrame(g, (byte) -1, (byte) 1, 0xffffff);
    }

    public void handleKey(int key) {
        if (key == -6 || key == -7) {
            GameMenu2.screenId = (byte) nextMode;
        }
    }
}
