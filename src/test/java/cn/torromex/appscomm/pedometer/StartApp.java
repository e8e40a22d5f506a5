package cn.torromex.appscomm.pedometer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp [-Dsteps=id,id,id=text]` runs MainActivity
 * with TestApp's watch stand-in advertising (not bound: pair it by taps) and the server stand-in, prints
 * the screen's text and writes a screenshot, then taps each id (or types text into id=) in turn,
 * printing and writing a screenshot after each step. Screenshots go to target/start/ (-Dshots=dir).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestApp {

    @Test
    public void run() throws Exception {
        start();
        String steps = System.getProperty("steps", "");
        String[] list = steps.isEmpty() ? new String[0] : steps.split(",");
        show(0, "start");
        for (int i = 0; i < list.length; i++) {
            String step = list[i];
            int eq = step.indexOf('=');
            if (eq < 0) {
                tap(step);
            } else {
                type(step.substring(0, eq), step.substring(eq + 1));
            }
            show(i + 1, step);
        }
    }

    /** A user looks for a moment: 3 s of the app's clock (0.3 s real, for network answers), then print and picture. */
    private void show(int n, String step) throws Exception {
        settle(30);
        File png = screenshot(new File(System.getProperty("shots", "target/start"), "screen" + n + ".png"));
        System.out.println("== " + n + " " + step + ": " + screenText());
        System.out.println("   screenshot: " + png.getAbsolutePath());
    }
}
