package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host platform's API: transactions over the stand-in's in-memory store. A new
 * transaction commits on its own when closed, whatever the one around it does later.
 */
public class TX {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.push(handle);
        return handle;
    }

    /**
     * The innermost open transaction, or null: the store records its changes there.
     */
    public static TXHandle current() {
        return OPEN.peek();
    }

    static void closed(TXHandle handle) {
        OPEN.remove(handle);
    }
}
