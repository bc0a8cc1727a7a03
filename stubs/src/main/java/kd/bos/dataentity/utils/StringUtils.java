package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's API: string checks.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
