import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text box: lays a text out in rows that fit a width ("#r" starts a new row), splits
 * the rows into pages that fit a height and draws the current page. Until drawText lays a text
 * out it is ready for one, and release makes it ready again.
 */
public class TextBox {
    private Vector rows;
    private int rowsPerPage = 1;
    private int page;
    private boolean centred;
    private int gap;
    private int width;
    private int colour;

    public boolean isReady() {
        return rows == null;
    }

    /**
     * centred draws each row centred in the width; gap adds pixels between rows.
     */
    public void drawText(String text, int width, int height, boolean centred, int gap, int colour) {
        this.width = width;
        this.centred = centred;
        this.gap = gap;
        this.colour = colour;
        rows = new Vector();
        page = 0;
        rowsPerPage = Math.max(1, height / getRowHeight());
        StringBuffer row = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("#r", i)) {
                rows.addElement(row.toString());
                row.setLength(0);
                i++;
            } else if (Game.font.stringWidth(row.toString()) + Game.font.charWidth(c) > width && row.length() > 0) {
                rows.addElement(row.toString());
                row.setLength(0);
                row.append(c);
            } else {
                row.append(c);
            }
        }
        if (row.length() > 0) {
            rows.addElement(row.toString());
        }
    }

    public void drawList(Graphics g, int x, int y) {
        if (rows == null) {
            return;
        }
        g.setColor(colour);
        g.setFont(Game.font);
        int end = Math.min(rows.size(), (page + 1) * rowsPerPage);
        for (int r = page * rowsPerPage; r < end; r++) {
            if (centred) {
                g.drawString((String) rows.elementAt(r), x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString((String) rows.elementAt(r), x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += getRowHeight();
        }
    }

    public int getPageCount() {
        return rows == null ? 0 : (rows.size() + rowsPerPage - 1) / rowsPerPage;
    }

    /**
     * The current page, counted from 1.
     */
    public int getPageIndex() {
        return page + 1;
    }

    /**
     * Turns back a page.
     */
    public void select() {
        if (page > 0) {
            page--;
        }
    }

    /**
     * Turns on a page, when there is one.
     */
    public void back() {
        if (canSelect()) {
            page++;
        }
    }

    public boolean canSelect() {
        return page + 1 < getPageCount();
    }

    public void release() {
        rows = null;
        page = 0;
    }

    public int getRowHeight() {
        return Game.font.getHeight() + gap;
    }

    /**
     * The width of one character cell of the box's font.
     */
    public int getTextWidth() {
        return Game.font.charWidth('\u5b57');
    }
}
