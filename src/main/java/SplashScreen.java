import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen canvas, dismissed after a delay or on any key or pointer press.
 **/

public class SplashScreen
    extends Canvas
    implements Runnable
{

    private Display display;
    private Displayable next;
    /**
     * May be null; then only the lines are painted on the black background.
     */
    private Image image;
    /**
     * A positive value is the delay in milliseconds; -1 marks the screen as dismissed so the timer
     * thread does nothing.
     */
    private int dismissTime = -1;
    private Terminator terminator;
    /**
     * May be null; otherwise painted centred, one under another, below the image if any.
     */
    private String[] lines;

    public SplashScreen(Display display, Displayable next, Image image, String[] lines, int dismissAfter, Terminator terminator)
    {
        this.display = display;
        this.next = next;
        this.image = image;
        this.lines = lines;
        this.dismissTime = dismissAfter;
        this.terminator = terminator;
    }

    private void clear(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void paint(Graphics g) {
        clear(g);
        int y = getHeight() / 2;
        if (image != null) {
            // Places the image so its centre sits at the screen centre, rounding half the height up by
            // one.
            int imageHalfHeight = (image.getHeight() + 2) / 2;
            g.drawImage(image, getWidth() / 2, getHeight() / 2 - imageHalfHeight, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() - imageHalfHeight + 2;
        }
        if (lines == null)
            return;
        int lineHeight = g.getFont().getHeight();
        // Without an image the block of lines is centred on the screen.
        if (image == null)
            y -= lineHeight * lines.length / 2;
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; ++i)
            g.drawString(lines[i], getWidth() / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A new timer thread starts each time the screen is shown while not yet dismissed.
     */
    protected void showNotify() {
        if (dismissTime > 0)
            new Thread(this).start();
    }

    /**
     * Clears the timer first so a later key press or sleeping thread does not switch screens a
     * second time.
     */
    private void dismiss() {
        dismissTime = -1;
        display.setCurrent(next);
        if (terminator != null)
            terminator.splashScreenShown();
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    public void run() {
        if (dismissTime <= 0)
            return;
        try { Thread.currentThread().sleep(dismissTime); }
        catch (Throwable t) { ; }
        // Skipped if a key or pointer press already dismissed the screen during the sleep.
        if (dismissTime > 0)
            dismiss();
    }

}
