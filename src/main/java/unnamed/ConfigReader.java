/*
 * Parses the text config into static arrays and a billing-point table, which the rest of the
 * program reads after load has run. load fills each splash array only when its key exists, so a
 * missing key keeps that array's earlier value. It then collects point entries until the first
 * index without a chargeCode. getPoint guards against load not having run and against out-of-range
 * indices.
 */
package unnamed;

import java.util.Vector;

/**
 * 读取 /bin/sms.txt（"键=值"文本，见 TextFile）：
 * 启动画面 imagePaths / frameDelays(毫秒) / backgroundColors(十六进制RGB)，逗号分隔，每帧一项；
 * 计费点 pointN.freeCode / freeText / chargeCode / chargeText / chargeCount / unitPrice / chargeTip，N 从 0 连续编号。
 */
public class ConfigReader {
    public static String[] imagePaths;
    public static short[] frameDelays;
    public static int[] backgroundColors;
    // 计费点设置，下标为计费点编号
    public static ServiceInfo[] points;

    public static final void load(String path) {
        TextFile file = TextFile.open(path);
        String value = file.getValue("imagePaths");
        if (value != null) {
            imagePaths = split(value);
        }
        value = file.getValue("frameDelays");
        if (value != null) {
            String[] items = split(value);
            frameDelays = new short[items.length];
            for (int i = 0; i < items.length; i++) {
                // An item that is not a number, or is outside the short range, makes parseShort
                // throw, and load does not catch that.
                frameDelays[i] = Short.parseShort(items[i]);
            }
        }
        value = file.getValue("backgroundColors");
        if (value != null) {
            String[] items = split(value);
            backgroundColors = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                // Items are parsed as base 16 with no prefix, so "FF0000" gives 0xFF0000, while
                // "#FF0000" would throw here.
                backgroundColors[i] = Integer.parseInt(items[i], 16);
            }
        }
        Vector list = new Vector();
        // Numbering must be contiguous: if point2 has no chargeCode, point3 and every later point
        // are never read.
        for (int i = 0; file.getValue("point" + i + ".chargeCode") != null; i++) {
            String key = "point" + i + ".";
            ServiceInfo info = new ServiceInfo();
            info.freeCode = text(file, key + "freeCode");
            info.freeText = text(file, key + "freeText");
            info.chargeCode = text(file, key + "chargeCode");
            info.chargeText = text(file, key + "chargeText");
            info.chargeTip = text(file, key + "chargeTip");
            info.chargeCount = file.getInt(key + "chargeCount");
            info.unitPrice = file.getInt(key + "unitPrice");
            list.addElement(info);
        }
        // points is replaced on every load, and it becomes an empty array rather than null when no
        // point is set.
        points = new ServiceInfo[list.size()];
        list.copyInto(points);
        file.close();
    }

    /**
     * 没有设置的计费点返回 null。
     */
    public static final ServiceInfo getPoint(int point) {
        if (points == null || point < 0 || point >= points.length) {
            return null;
        }
        return points[point];
    }

    /**
     * Missing text keys become empty strings, so the point's string fields are never null.
     */
    private static final String text(TextFile file, String key) {
        String value = file.getValue(key);
        return value == null ? "" : value;
    }

    /**
     * Splits on every comma and trims each piece. Empty pieces are kept, so "a,,b" gives three
     * items and a trailing comma adds an empty last item.
     */
    private static final String[] split(String value) {
        Vector items = new Vector();
        int start = 0;
        while (true) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                items.addElement(value.substring(start).trim());
                break;
            }
            items.addElement(value.substring(start, end).trim());
            start = end + 1;
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }
}
