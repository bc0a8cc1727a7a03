package kd.bos.id;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's API: new record ids, from the stand-in store's sequence.
 */
public class ID {
    public static long genLongId() {
        return DataStore.nextId();
    }
}
