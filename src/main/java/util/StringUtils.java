package util;

public final class StringUtils {

    private StringUtils() {
    }

    /** A valid string holds more than white space. */
    public static boolean isValid(String text) {
        // Null, "" and white-space-only text such as " \t" are all invalid.
        return text != null && !text.trim().isEmpty();
    }
}
