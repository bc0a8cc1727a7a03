package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's API: the resource lookup, which here gives the default text.
 */
public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... params) {
        return text;
    }
}
