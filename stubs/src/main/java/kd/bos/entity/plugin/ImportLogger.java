package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's API: the import log. log names a row and its message; fail
 * records that row as failed.
 */
public class ImportLogger {
    private final Map<Integer, String> failures = new LinkedHashMap<>();
    private Integer rowIndex;
    private String message;

    public ImportLogger log(Integer rowIndex, String message) {
        this.rowIndex = rowIndex;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failures.put(rowIndex, message);
        return this;
    }

    /**
     * The failed rows' numbers with their messages, in the order they failed.
     */
    public Map<Integer, String> getFailures() {
        return failures;
    }
}
