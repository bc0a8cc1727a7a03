package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the treasury base module: data access on the host's helpers.
 */
public class TmcDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String order) {
        return BusinessDataServiceHelper.load(entity, fields, filters, order);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(ids, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static void save(DynamicObject[] records) {
        SaveServiceHelper.save(records);
    }
}
