import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashThenLogin() throws Exception {
        AppHarness.start();
        assertTrue(AppHarness.screen() instanceof LoginForm);
        assertTrue(((MenuItem2) MIDlet.pinsA).visible);
        assertTrue(((MenuItem2) MIDlet.settings2).visible);
    }
}
