package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's API: the options an import runs with.
 */
public class ImportContext {
    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
