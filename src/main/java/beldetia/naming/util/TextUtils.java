package beldetia.naming.util;

/** Text helpers for messages. */
public class TextUtils {
    private TextUtils() {
    }

    /** @return "" for 1, else "s" */
    public static String plural(int n) {
        return n == 1 ? "" : "s";
    }
}
