package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text files the start reads: key=value lines with a missing key, sections, the splash and paying points. */
public class StartFilesTest {
    @Test
    public void textFileTellsAMissingKeyFromAPresentOne() {
        TextFile f = TextFile.open("/res/aaa.txt");
        assertEquals(9, f.getInt("darling")); // not darlingG, whose name begins alike
        assertEquals(1, f.getInt("darlingG"));
        assertNull(f.getValue("addGoods"));
        assertEquals(0, f.getInt("addGoods"));
        TextFile none = TextFile.open("/res/none.txt");
        assertNull(none.getValue("map"));
        assertEquals(0, none.getInt("map"));
    }

    @Test
    public void textFileCutsTheSectionBetweenTagLines() {
        String text = TextFile.open("/res/data/help.txt").content.toString();
        String help = TextFile.extractSection(text, "help", "endHelp");
        assertTrue(help.startsWith("【操作说明】\r\n"));
        assertTrue(help.endsWith("进入休息小屋时会自动存档。"));
        assertTrue(TextFile.extractSection(text, "about", "endAbout").startsWith("【关于】"));
        assertNull(TextFile.extractSection(text, "help", "endNone"));
    }

    @Test
    public void configReaderReadsSplashAndPointsUpToTheFirstMissingOne() {
        ConfigReader.load("/bin/sms.txt");
        assertArrayEquals(new String[] {"/res/logo/1.png", "/res/logo/2.png"}, ConfigReader.imagePaths);
        assertArrayEquals(new short[] {1500, 1500}, ConfigReader.frameDelays);
        assertArrayEquals(new int[] {0xFFFFFF, 0}, ConfigReader.backgroundColors);
        assertEquals(5, ConfigReader.points.length);
        ServiceInfo revive = ConfigReader.getPoint(4);
        assertEquals("100860001 PAY4 1 1", revive.chargeCode + " " + revive.chargeText + " " + revive.chargeCount + " " + revive.unitPrice);
        assertNull(ConfigReader.getPoint(5));
        // A file without those keys keeps the splash read before and has no paying points.
        ConfigReader.load("/res/aaa.txt");
        assertEquals(2, ConfigReader.imagePaths.length);
        assertEquals(0, ConfigReader.points.length);
        assertNull(ConfigReader.getPoint(0));
    }
}
