package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's API: loads from the stand-in store. The fields argument is not
 * needed there: a record comes whole.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return DataStore.load(ids, type.getName());
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String order) {
        return DataStore.load(entity, filters, order);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.loadSingle(pk, entity);
    }
}
