package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: splash frames, the music prompt, loading, the main menu with its music. */
public class StartTest {
    @Test
    public void startReachesMainMenuWithItsMusic() {
        Harness.start();
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof SplashScreen, 5000));
        // The prompt takes keys only once the splash frames have run.
        assertTrue(Harness.waitUntil(() -> {
            Harness.press(Harness.SOFT_LEFT);
            return MainCanvas.currentScreen instanceof MenuScreen;
        }, 15000));
        assertTrue(MainCanvas.musicLoaded);
        assertNotNull(Harness.field(MainCanvas.class, "bgm"));
    }
}
