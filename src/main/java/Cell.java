/*
 * Draws one grid cell on an MIDP Graphics and answers geometry questions about it. paint stores
 * the rectangle it is given, then draws an optional coloured fill, a border that is dotted grey
 * when selected, a double frame when active, and content picked by state: the text or one of four
 * disc shapes. contains hit-tests points against the last painted rectangle, and isValidMove
 * checks whether a step from this cell's row and column stays inside a grid of the given size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Cell {

    
    protected int row;
    protected int col;
    /**
     * Set only by paint, so contains answers false for every point until paint has run once,
     * because w and h start at zero.
     */
    protected int x;
    protected int y;
    protected int w;
    protected int h;
    protected String text;
    protected boolean selected = false;
    protected boolean active = false;
    
    private boolean isColor = false;
    
    // state:
    // 0 - text
    // 1 - large disc
    // 2 - medium disc
    // 3 - small disc
    // 4 - circle outline
    protected int state = 0;
    
    public Cell (int row, int col, String text, boolean isColor) {
        this.row = row;
        this.col = col;
        this.text = text;
        this.isColor = isColor;
    }
    
    public void paint(Graphics g, int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;

        if (isColor) {
            if (selected) {
                g.setColor(0xff, 0x80, 0xc0);
            }
            else {
                g.setColor(0xe6, 0xe6, 0x64);
            }
            // The fill is inset by two pixels so that the border drawn next stays visible around
            // it.
            g.fillRect(x + 2, y + 2, w - 3, h -3);            
        }

        if (selected) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0x80, 0x80, 0x80);            
        }

        g.drawRect(x, y, w, h);
        
        // Resets stroke and colour so the dotted grey of a selected border does not carry into the
        // active frame or the content.
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0);                
        
        if (active) {
            if (isColor) {
                g.setColor(0xff, 0xff, 0xff);
            }
            // Two rectangles just outside the border form a frame two pixels thick, white in
            // colour mode and black otherwise.
            g.drawRect(x - 1, y - 1, w + 2, h + 2);
            g.drawRect(x - 2, y - 2, w + 4, h + 4);
        }
        
        if (state == 0) {
            if (isColor) {
                g.setColor(0x2c, 0x0, 0x0);
            }
            else {
                g.setColor(0x0);
            }
            // The text's top is raised by half the font height to centre it vertically, e.g. h 20
            // and font 12 give a top at y + 5.
            g.drawString(text, x + w / 2, y + h / 2 - g.getFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            if (isColor) {
                g.setColor(0xff, 0x0, 0x0);
            }
            else {
                g.setColor(0x0);
            }
            if (state == 1) {                
                // The disc sizes shrink by state, e.g. w 32 gives width 24 at x + 5 for state 1,
                // width 16 at x + 9 for state 2, and width 8 at x + 13 for state 3.
                g.fillArc(x + w / 8 + 1, y + h / 8 + 1, w - w / 4, h - h / 4, 0, 360);
            }
            else if (state == 2) {
                g.fillArc(x + w / 4 + 1, y + h / 4 + 1, w / 2, h / 2, 0, 360);                
            }
            else if (state == 3) {
                g.fillArc(x + 3 * w / 8 + 1, y + 3 * h / 8 + 1, w / 4, h / 4, 0, 360);                
            }
            else if (state == 4) {
                g.drawArc(x + w / 4 + 1, y + h / 4 + 1, w / 2, h / 2, 0, 360);                
            }
        }
    }

    /**
     * Returns false only when the step would leave the grid; any direction other than the four
     * arrows returns true.
     */
    public boolean isValidMove(int dir, int rows, int cols) {
        switch (dir)  {
            case Canvas.LEFT:
                if (col == 0) {
                    return false;
                }
                break;
            case Canvas.RIGHT:
                if (col + 1 == cols) {
                    return false;
                }
                break;
            case Canvas.UP:
                if (row == 0) {
                    return false;
                }
                break;
            case Canvas.DOWN:
                if (row + 1 == rows) {
                    return false;
                }
                break;
        }
        return true;
    }

    public boolean contains(int x, int y) {
        // Half-open bounds: a point on the right or bottom edge, x equal to this.x + w, is
        // outside.
        return (x >= this.x && x - this.x < this.w &&
                y >= this.y && y - this.y < this.h);
    }
}
