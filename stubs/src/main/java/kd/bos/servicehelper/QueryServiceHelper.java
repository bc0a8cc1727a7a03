package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's API: a query over the stand-in store, answered as rows.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        rows.addAll(Arrays.asList(DataStore.load(entity, filters, null)));
        return rows;
    }
}
