/*
 * Splits a body on the content type's boundary and reads each part's header: a part with a
 * filename sets file and fileName, the last one winning; other named parts go to fields, which get
 * reads with "" for a missing key.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A lenient multipart/form-data reader for the stub server: the app ends its body without the
 * closing "--" and adds a line break to each value, so parts are split on the boundary alone and
 * text values are trimmed.
 */
class Multipart {
    final Map<String, String> fields = new HashMap<>();
    byte[] file;
    String fileName = "";

    static Multipart parse(byte[] body, String contentType) {
        Multipart m = new Multipart();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, sep, 0);
        while (start >= 0) {
            int from = start + sep.length;
            int next = indexOf(body, sep, from);
            int end = next < 0 ? body.length : next;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headEnd > 0 && headEnd < end) {
                String head = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
                int contentEnd = end;
                if (contentEnd - 2 >= headEnd + 4 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                    contentEnd -= 2;
                }
                String name = attr(head, "name");
                if (head.contains("filename=")) {
                    m.fileName = attr(head, "filename");
                    m.file = java.util.Arrays.copyOfRange(body, headEnd + 4, contentEnd);
                } else if (name != null) {
                    m.fields.put(name, new String(body, headEnd + 4, contentEnd - headEnd - 4, StandardCharsets.UTF_8).trim());
                }
            }
            start = next;
        }
        return m;
    }

    String get(String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            return null;
        }
        i += key.length() + 3;
        return head.substring(i, head.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
