/*
 * Loads a UTF-8 text resource into a buffer and answers lookups on it. open reads the whole
 * resource, drops a leading BOM and returns an empty file when the resource is missing or fails to
 * read. getValue scans the buffer one line at a time for the first uncommented "key=value" line,
 * and getInt parses that value. extractSection is independent of the buffer and cuts the text
 * between two tag lines. getValue and getInt read content, so they must not follow close.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * UTF-8 文本资源。配置文件每行一项 "键=值"（# 开头为注释）；帮助文本按标记行分段。
 */
public class TextFile {
    public StringBuffer content;

    /**
     * 资源缺失或读取失败时内容为空：getValue 返回 null，getInt 返回 0。
     */
    public static final TextFile open(String path) {
        TextFile file = new TextFile();
        // Starting with an empty buffer means a missing resource gives an empty file rather than a
        // null content.
        file.content = new StringBuffer();
        InputStream in = null;
        try {
            in = file.getClass().getResourceAsStream(path);
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                // The loop stops at -1 (end of stream); a read of 0 bytes also ends it.
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                // Decoding all bytes at once keeps a multi-byte character whole even if it was
                // split across two 512-byte reads.
                String text = new String(bytes.toByteArray(), "UTF-8");
                // 跳过 UTF-8 BOM
                if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                    text = text.substring(1);
                }
                file.content.append(text);
            }
        } catch (Exception e) {
            // Decoding happens before the append, so a failure leaves content empty.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return file;
    }

    /**
     * 返回 "key=" 开头那一行等号后的文字（去掉首尾空白），没有该键时返回 null。
     */
    public final String getValue(String key) {
        String text = content.toString();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Trimming also drops the '\r' of CRLF lines, so values never end in a carriage
            // return.
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            // eq > 0 rejects lines with an empty key; the first match wins. Example: "  hp = 30 "
            // gives key "hp" and value "30".
            if (!line.startsWith("#") && eq > 0 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
            start = end + 1;
        }
        return null;
    }

    public final int getInt(String key) {
        String value = getValue(key);
        if (value == null || value.length() == 0) {
            return 0;
        }
        // A value that is not a plain integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(value);
    }

    public final void close() {
        content = null;
    }

    /**
     * 取出独占一行的 startTag 与 endTag 之间的文字，不含两个标记行；找不到时返回 null。
     */
    public static final String extractSection(String text, String startTag, String endTag) {
        int start = findTagLine(text, startTag, 0);
        if (start < 0) {
            return null;
        }
        start = text.indexOf('\n', start);
        if (start < 0) {
            return null;
        }
        start++;
        int end = findTagLine(text, endTag, start);
        if (end < 0) {
            return null;
        }
        // The section runs from the line after the start tag to the start of the end tag line, so
        // it still ends with that line's break.
        String section = text.substring(start, end);
        // 去掉最后一行的换行，使按 CRLF 拆分时不留空行
        if (section.endsWith("\r\n")) {
            section = section.substring(0, section.length() - 2);
        } else if (section.endsWith("\n")) {
            section = section.substring(0, section.length() - 1);
        }
        return section;
    }

    private static final int findTagLine(String text, String tag, int from) {
        int pos = from;
        while ((pos = text.indexOf(tag, pos)) >= 0) {
            int after = pos + tag.length();
            boolean lineStart = pos == 0 || text.charAt(pos - 1) == '\n';
            // '\r' counts as a line end so tags in CRLF files match; "x[a]" on a line does not
            // match tag "[a]" because it is not at the line start.
            boolean lineEnd = after == text.length() || text.charAt(after) == '\r' || text.charAt(after) == '\n';
            if (lineStart && lineEnd) {
                return pos;
            }
            // Continuing after this occurrence skips tag text embedded inside longer lines.
            pos = after;
        }
        return -1;
    }
}
