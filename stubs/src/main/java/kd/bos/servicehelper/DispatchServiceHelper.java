package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host platform's API: calls to other clouds' services. There are none here, so
 * each call is recorded and answered with null.
 */
public class DispatchServiceHelper {
    private static final List<String> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        CALLS.add(String.join(".", cloud, app, service, method) + Arrays.toString(args));
        return null;
    }

    public static List<String> getCalls() {
        return CALLS;
    }
}
