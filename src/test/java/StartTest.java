import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashThenLogin() throws Exception {
        AppHarness.start();
        assertTrue(AppHarness.screen() instanceof LoginForm);
        assertTrue(((MenuItem2) MIDlet.inputField).visible);
        assertTrue(((MenuItem2) MIDlet.rememberPinToggle).visible);
    }

    /** A loading canvas started while an earlier loop still runs takes over: one loop thread ticks, not two. */
    @Test
    public void aNewLoadingLoopEndsTheOldOne() throws Exception {
        AppHarness.start();
        GameLoopCanvas canvas = new GameLoopCanvas(ResponseHandler.midlet, (BaseView) staticField(GameLoopCanvas.class, "renderer").get(null));
        canvas.startLoop();
        Thread.sleep(300); // the first loop runs
        canvas.startLoop();
        Thread.sleep(400);
        try {
            assertEquals(1, loopThreads());
        } finally {
            staticField(GameLoopCanvas.class, "loopThread").set(null, null);
        }
        AppHarness.waitUntil("the loops end", 2000, () -> loopThreads() == 0);
    }

    /** Text that turns bold part way is laid out with the caller's font on both passes, so the lines fit the array. */
    @Test
    public void boldTagsDoNotChangeTheLineCountBetweenPasses() throws Exception {
        AppHarness.start();
        Graphics g = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics();
        g.setFont(GameMidlet.bodyFont);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 12; i++) {
            text.append("Plain words that wrap in a narrow box ");
        }
        text.append("/|Band then bold words");
        for (int width = 40; width <= GameMidlet.screenWidth; width++) { // bold is a little wider: some width wraps apart
            GameMidlet.drawScrollingText(g, text.toString(), 0, 0, width, 5000, 0, false, Graphics.LEFT, 0);
            g.setFont(GameMidlet.bodyFont);
        }
    }

    /** The history of a navigation stack is there from the first navigate on. */
    @Test
    public void navigatingShowsTheScreenNamed() throws Exception {
        AppHarness.start();
        BaseView view = new BaseView() {
            public void paintContent(Graphics graphics, int x, int y) {
            }

            public void onAction(int keyCode, int action) {
            }
        };
        view.initOptions(new String[] {"note"}, new String[] {"Note"});
        NavigationStack stack = new NavigationStack();
        stack.screens = new BaseView[] {view};
        try {
            stack.navigate("note");
            assertSame(view, AppHarness.screen());
        } finally {
            MIDlet.gameCanvas.startScreen(MIDlet.loginScreen, false);
        }
    }

    private static int loopThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameLoopCanvas") && frame.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
