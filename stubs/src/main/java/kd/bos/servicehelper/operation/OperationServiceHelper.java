package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's API: the one operation service behind every operate helper.
 * save, delete, submit and audit act on the stand-in store; operations.properties names the other
 * operations that push (one target bill a source bill) or save; any other operation is only
 * recorded and succeeds. Every operation is recorded.
 */
public class OperationServiceHelper {
    private static final Properties SETTINGS = new Properties();
    private static final List<String> RECORDS = new ArrayList<>();
    private static String failing;

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("operations.properties cannot be read", e);
        }
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return execute(key, entity, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), bills, option);
    }

    public static OperationResult executeOperate(String key, String entity, Object[] ids, OperateOption option) {
        return execute(key, entity, ids, null, option);
    }

    /**
     * Makes the operation key on entity fail from now on, for a test to reach an error path; null
     * for none.
     */
    public static void setFailing(String entity, String key) {
        failing = entity == null ? null : entity + "." + key;
    }

    public static List<String> getRecords() {
        return RECORDS;
    }

    private static OperationResult execute(String key, String entity, Object[] ids, DynamicObject[] bills, OperateOption option) {
        RECORDS.add(key + " " + entity + " " + Arrays.toString(ids) + " " + option.getVariables());
        OperationResult result = new OperationResult();
        if ((entity + "." + key).equals(failing)) {
            result.setSuccess(false);
            result.setMessage(String.format("%s of %s failed", key, entity));
            return result;
        }
        String setting = SETTINGS.getProperty(entity + "." + key, key);
        if ("save".equals(setting) && bills != null) {
            DataStore.save(bills);
            ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        } else if ("delete".equals(setting)) {
            DataStore.delete(entity, ids);
        } else if ("submit".equals(setting) || "audit".equals(setting)) {
            DynamicObject[] loaded = DataStore.load(ids, entity);
            for (DynamicObject bill : loaded) {
                bill.set("billstatus", "submit".equals(setting) ? "B" : "C");
            }
            DataStore.save(loaded);
        } else if (setting.startsWith("push ")) {
            List<Object> targetIds = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(setting.substring(5)));
                target.set("billstatus", "A");
                target.set("sourcebilltype", entity);
                target.set("sourcebillid", id);
                DataStore.save(new DynamicObject[]{target});
                targetIds.add(target.getPkValue());
            }
            ids = targetIds.toArray();
        }
        result.getSuccessPkIds().addAll(Arrays.asList(ids));
        return result;
    }
}
