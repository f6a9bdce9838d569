package beldetia.naming.document.html;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads what an HTML document says of itself. */
public class HtmlParser {
    /** The charset of a meta tag or of the XML declaration */
    private static final Pattern CHARSET = Pattern.compile(
            "<meta[^>]*?charset\\s*=\\s*[\"']?([\\w.:-]+)|<\\?xml[^>]*?encoding\\s*=\\s*[\"']([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    private HtmlParser() {
    }

    /**
     * @param html Must support mark; it is reset to where it was
     * @return the charset named by a byte order mark, a meta tag or the XML declaration in the first KB, or null
     */
    public static String getEncoding(InputStream html) throws IOException {
        html.mark(1024);
        byte[] head = html.readNBytes(1024);
        html.reset();
        String start = new String(head, StandardCharsets.ISO_8859_1);
        if (start.startsWith("\u00ef\u00bb\u00bf")) {
            return "UTF-8";
        } else if (start.startsWith("\u00fe\u00ff")) {
            return "UTF-16BE";
        } else if (start.startsWith("\u00ff\u00fe")) {
            return "UTF-16LE";
        }
        Matcher m = CHARSET.matcher(start);
        if (m.find()) {
            return m.group(1) != null ? m.group(1) : m.group(2);
        }
        return null;
    }
}
