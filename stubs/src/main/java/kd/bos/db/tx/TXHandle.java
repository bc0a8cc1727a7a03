package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's API: an open transaction. markRollback, then close, undoes what
 * the store saved or deleted inside it.
 */
public class TXHandle implements AutoCloseable {
    private final List<Runnable> undo = new ArrayList<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void onRollback(Runnable action) {
        undo.add(action);
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
    }
}
