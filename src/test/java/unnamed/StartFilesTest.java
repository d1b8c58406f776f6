package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The text files the start reads: key=value lines with a missing key, sections, the splash and paying points;
 * the expressions it evaluates and the arrays the data and the save are read with.
 */
public class StartFilesTest {
    @Test
    public void expressionsNegateABracketAndASignedNegativeValue() {
        Harness.start(); // the evaluator splits with DrawUtil, which needs the device's font
        // With g = 20: 1 + 40 + 10 + 6 + 340 + 20 = 417.
        assertEquals(417, ExpressionEvaluator.evaluateWithValue("1+2*g+g/2+6+g*(8+9)+g", 20));
        // -(5) * 4 = -20.
        assertEquals(-20, ExpressionEvaluator.evaluate("-(2+3)*4"));
        // 8 / -(2) = -4, then -1 gives -5.
        assertEquals(-5, ExpressionEvaluator.evaluate("8/-(1+1)-1"));
        assertEquals(5, ExpressionEvaluator.evaluateWithValue("-g", -5));
        // 2 * -(-5) + 5 = 15.
        assertEquals(15, ExpressionEvaluator.evaluateWithValue("2*-g+5", -5));
    }

    @Test
    public void arraysAreReadWholeFromAStreamThatDeliversAByteAtATime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StreamUtil.writeBooleans(out, new boolean[] {true, false, true});
        StreamUtil.writeInts(out, new int[] {7, -8});
        // The null element must come back as null, not as an empty string.
        StreamUtil.writeStrings(out, new String[] {"水灵", null});
        StreamUtil.writeMatrix(out, new int[][] {{1, 2}, {3}});
        // The trailing int is read last, so each array reader must stop exactly at its own end.
        out.writeInt(99);
        // As a resource inside a jar can be: each read gives what has been unpacked so far.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                // At most one byte per read. A reader that takes a single read call for the whole
                // array gets short data.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertArrayEquals(new boolean[] {true, false, true}, StreamUtil.readBooleans(in));
        assertArrayEquals(new int[] {7, -8}, StreamUtil.readInts(in));
        assertArrayEquals(new String[] {"水灵", null}, StreamUtil.readStrings(in));
        assertArrayEquals(new int[][] {{1, 2}, {3}}, StreamUtil.readMatrix(in));
        assertEquals(99, in.readInt());
    }

    @Test
    public void textFileTellsAMissingKeyFromAPresentOne() {
        TextFile f = TextFile.open("/res/aaa.txt");
        assertEquals(9, f.getInt("darling")); // not darlingG, whose name begins alike
        assertEquals(1, f.getInt("darlingG"));
        // A missing key gives null from getValue and 0 from getInt.
        assertNull(f.getValue("addGoods"));
        assertEquals(0, f.getInt("addGoods"));
        // A file that does not exist reads like a file with no keys.
        TextFile none = TextFile.open("/res/none.txt");
        assertNull(none.getValue("map"));
        assertEquals(0, none.getInt("map"));
    }

    @Test
    public void textFileCutsTheSectionBetweenTagLines() {
        String text = TextFile.open("/res/data/help.txt").content.toString();
        String help = TextFile.extractSection(text, "help", "endHelp");
        // The section begins on the line after the tag and keeps that line's CRLF.
        assertTrue(help.startsWith("【操作说明】\r\n"));
        // The last line before the end tag loses its line break.
        assertTrue(help.endsWith("进入休息小屋时会自动存档。"));
        assertTrue(TextFile.extractSection(text, "about", "endAbout").startsWith("【关于】"));
        // An end tag that is absent gives null, not the rest of the text.
        assertNull(TextFile.extractSection(text, "help", "endNone"));
    }

    @Test
    public void configReaderReadsSplashAndPointsUpToTheFirstMissingOne() {
        ConfigReader.load("/bin/sms.txt");
        assertArrayEquals(new String[] {"/res/logo/1.png", "/res/logo/2.png"}, ConfigReader.imagePaths);
        assertArrayEquals(new short[] {1500, 1500}, ConfigReader.frameDelays);
        assertArrayEquals(new int[] {0xFFFFFF, 0}, ConfigReader.backgroundColors);
        // Points 0 to 4. Asking for index 5, past the end, gives null.
        assertEquals(5, ConfigReader.points.length);
        ServiceInfo revive = ConfigReader.getPoint(4);
        assertEquals("100860001 PAY4 1 1", revive.chargeCode + " " + revive.chargeText + " " + revive.chargeCount + " " + revive.unitPrice);
        assertNull(ConfigReader.getPoint(5));
        // A file without those keys keeps the splash read before and has no paying points.
        ConfigReader.load("/res/aaa.txt");
        // The splash paths from the earlier load are kept, not cleared.
        assertEquals(2, ConfigReader.imagePaths.length);
        assertEquals(0, ConfigReader.points.length);
        assertNull(ConfigReader.getPoint(0));
    }
}
