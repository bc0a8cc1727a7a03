package kd.tmc.cdm.example;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

/**
 * Plays the host of the draft trade bill completion over the stand-in store: seeds the store from
 * the file's "store", then for each of its "runs" completes the trade bills "complete" with the
 * operation "variables" as the host does, and prints what the run changed in the store, the
 * operations and service calls it recorded and the credit returned.
 * Arguments: FILE.
 */
public class TradeBillExample {
    public static void main(String[] args) throws IOException {
        JSONObject file = ImportExample.read(args[0]);
        DataStore.seed(file.getJSONObject("store"));
        for (Object item : file.getJSONArray("runs")) {
            JSONObject run = (JSONObject) item;
            // Records and calls accumulate across runs. These counts let only this run's entries
            // print.
            int operations = OperationServiceHelper.getRecords().size();
            int calls = DispatchServiceHelper.getCalls().size();
            // Snapshot taken before the run, for the change listing.
            JSONObject before = DataStore.toJson();
            Map<String, String> variables = new HashMap<>();
            // Every variable value becomes a string, for example true becomes "true".
            run.getJSONObject("variables").forEach((name, value) -> variables.put(name, String.valueOf(value)));
            System.out.println("== complete " + run.getJSONArray("complete") + " " + variables);
            String failure = complete(run.getJSONArray("complete").toArray(), variables);
            if (failure != null) {
                System.out.println("failed, rolled back: " + failure);
            }
            printChanges(before, DataStore.toJson());
            OperationServiceHelper.getRecords().stream().skip(operations).forEach(op -> System.out.println("operation " + op));
            DispatchServiceHelper.getCalls().stream().skip(calls).forEach(call -> System.out.println("service call " + call));
            System.out.println("credit returned " + CreditLimitServiceHelper.getReturned());
        }
    }

    /**
     * Runs the service as the host does: loads the bills with its selector's fields, runs process in
     * a transaction, on an exception handlerException and the rollback, else afterProcess. Answers
     * the exception's message, or null.
     */
    public static String complete(Object[] tradeBillIds, Map<String, String> variables) {
        TradeBillDrawBillService service = new TradeBillDrawBillService();
        service.setOperationVariable(variables);
        // Loads with the service's own selector, so process sees only the fields it declares.
        DynamicObject[] tradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", String.join(",", service.getSelector()),
                new QFilter[]{new QFilter("id", QCP.in, tradeBillIds)});
        // On an exception, handlerException runs before markRollback, inside the transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                service.process(tradeBills);
            } catch (RuntimeException e) {
                service.handlerException(tradeBills);
                tx.markRollback();
                return e.getMessage();
            }
        }
        // Reached only after the transaction closes without rollback.
        service.afterProcess(tradeBills);
        return null;
    }

    private static void printChanges(JSONObject before, JSONObject after) {
        after.forEach((entity, records) -> ((JSONObject) records).forEach((id, record) -> {
            JSONObject old = before.containsKey(entity) ? before.getJSONObject(entity).getJSONObject(id) : null;
            // A record absent before the run prints whole as new.
            if (old == null) {
                System.out.println("new " + entity + " " + id + " " + SerializationUtils.toJsonString(record));
                return;
            }
            ((JSONObject) record).forEach((field, value) -> {
                // Compared as serialized JSON, so values compare by content.
                if (!Objects.equals(SerializationUtils.toJsonString(value), SerializationUtils.toJsonString(old.get(field)))) {
                    System.out.println(entity + " " + id + " " + field + ": " + SerializationUtils.toJsonString(old.get(field))
                            + " -> " + SerializationUtils.toJsonString(value));
                }
            });
        }));
        // Ids present before and gone after print as deleted.
        before.forEach((entity, records) -> ((JSONObject) records).keySet().stream()
                .filter(id -> !after.getJSONObject(entity).containsKey(id))
                .forEach(id -> System.out.println("deleted " + entity + " " + id)));
    }
}
