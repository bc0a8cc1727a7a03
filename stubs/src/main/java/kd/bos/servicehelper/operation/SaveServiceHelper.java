package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's API: saves to the stand-in store.
 */
public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        DataStore.save(records);
    }
}
