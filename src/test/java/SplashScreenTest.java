/*
 * Paints the splash into an off-screen image and measures the box around its white pixels, then
 * checks that a key press ends the splash long before its own delay would.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The first screen that startApp builds.
 */
public class SplashScreenTest {

    @Test
    public void paintsItsLinesCentredOnBlack() throws Exception {
        SplashScreen splash = (SplashScreen) Phone.start().waitFor(SplashScreen.class);
        int w = splash.getWidth(), h = splash.getHeight();
        Image image = Image.createImage(w, h);
        splash.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // The bounds start inverted, so right stays -1 when no white pixel is found.
        int left = w, right = -1, top = h, bottom = -1;
        for (int i = 0; i < rgb.length; ++i) {
            // The mask drops the alpha byte, so only the colour decides whether a pixel counts as
            // text.
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
                top = Math.min(top, i / w);
                bottom = Math.max(bottom, i / w);
            }
        }
        assertTrue("no text painted", right >= 0);
        // left + right equals w when the text is centred; with w = 240, edges at 40 and 196 give
        // 236, which is within the 24-pixel tolerance.
        assertTrue("not centred", Math.abs(left + right - w) <= w / 10);
        // the suite's name and the bundle's two lines
        assertTrue("fewer than three lines", bottom - top > 2 * Font.getDefaultFont().getHeight());
    }

    @Test
    public void aKeyPressLeadsOnBeforeTheDelay() throws Exception {
        Phone phone = Phone.start();
        Canvas splash = (Canvas) phone.waitFor(SplashScreen.class);
        long shown = System.currentTimeMillis();
        phone.key(splash.getKeyCode(Canvas.FIRE));
        // the first run shows the help over the main menu
        phone.waitFor(Alert.class);
        assertTrue(System.currentTimeMillis() - shown < 2000);
        phone.dismissAlert();
        phone.waitFor(phone.midlet.mainList);
    }
}
