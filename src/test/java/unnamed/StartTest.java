package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash frames, the music prompt, loading, the main menu with its music. */
public class StartTest {
    @Test
    public void startReachesMainMenuWithItsMusic() {
        Harness.start();
        assertTrue(Harness.waitUntil(() -> MainCanvas.currentScreen instanceof SplashScreen, 5000));
        // toMenu goes on from the splash. The checks below expect music on and the bgm player
        // made.
        assertTrue(Harness.toMenu());
        assertTrue(MainCanvas.musicOn);
        assertNotNull(Harness.field(MainCanvas.class, "bgm"));
    }
}
