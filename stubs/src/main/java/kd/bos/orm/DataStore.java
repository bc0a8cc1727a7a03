/*
 * Keeps every record in static in-memory maps instead of a database, so the data lasts only while
 * the JVM runs, and clear empties it and restarts the id counter at zero.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: records in memory, by entity name. A save keeps a
 * copy, with each reference kept as the referenced record's entity and id; every load gives fresh
 * copies, in which a reference reads as that record's state at the time of the load.
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId;

    /**
     * A kept reference: the referenced record's entity and id, and what it held when that record is
     * not in the store.
     */
    private static final class Ref {
        private final String entity;
        private final Object id;
        private final DynamicObject held;

        private Ref(String entity, Object id, DynamicObject held) {
            this.entity = entity;
            this.id = id;
            this.held = held;
        }
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    public static void clear() {
        TABLES.clear();
        lastId = 0;
    }

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (isNew(record.getPkValue())) {
                record.set("id", nextId());
            }
            put(record.getDataEntityType().getName(), record.getPkValue(), keep(record));
        }
    }

    public static void delete(String entity, Object[] ids) {
        for (Object id : ids) {
            put(entity, id, null);
        }
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject kept = table(entity).get(id);
        return kept == null ? null : restore(kept, new HashMap<>());
    }

    /**
     * The records of an entity that pass every filter, in the order "field [desc]" when given.
     */
    public static DynamicObject[] load(String entity, QFilter[] filters, String order) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject kept : table(entity).values()) {
            DynamicObject record = restore(kept, new HashMap<>());
            if (filters == null || Arrays.stream(filters).filter(Objects::nonNull).allMatch(filter -> filter.test(record))) {
                found.add(record);
            }
        }
        if (order != null && !order.trim().isEmpty()) {
            String[] parts = order.trim().split("\\s+");
            // Compares values as text, so 10 sorts before 9 here, unlike a database ordering a
            // numeric column by value.
            Comparator<DynamicObject> comparator = Comparator.comparing(record -> String.valueOf(record.get(parts[0])));
            found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? comparator.reversed() : comparator);
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, String entity) {
        return Arrays.stream(ids).map(id -> loadSingle(id, entity)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    private static boolean isNew(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static void put(String entity, Object id, DynamicObject kept) {
        Map<Object, DynamicObject> table = table(entity);
        DynamicObject before = kept == null ? table.remove(id) : table.put(id, kept);
        TXHandle tx = TX.current();
        if (tx != null) {
            tx.onRollback(() -> {
                if (before == null) {
                    table.remove(id);
                } else {
                    table.put(id, before);
                }
            });
        }
    }

    private static DynamicObject keep(DynamicObject record) {
        DynamicObject kept = new DynamicObject(record.getDataEntityType());
        record.getValues().forEach((name, value) -> kept.set(name, keepValue(value)));
        return kept;
    }

    private static Object keepValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            String entity = reference.getDataEntityType().getName();
            if (isNew(reference.getPkValue())) {
                return keep(reference);
            }
            return new Ref(entity, reference.getPkValue(), table(entity).containsKey(reference.getPkValue()) ? null : keep(reference));
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                if (isNew(row.getPkValue())) {
                    row.set("id", nextId());
                }
                kept.add(keep(row));
            }
            return kept;
        }
        return value;
    }

    private static DynamicObject restore(DynamicObject kept, Map<String, DynamicObject> loaded) {
        DynamicObject record = new DynamicObject(kept.getDataEntityType());
        kept.getValues().forEach((name, value) -> record.set(name, restoreValue(value, loaded)));
        return record;
    }

    private static Object restoreValue(Object value, Map<String, DynamicObject> loaded) {
        if (value instanceof Ref) {
            Ref ref = (Ref) value;
            String key = ref.entity + "#" + ref.id;
            DynamicObject record = loaded.get(key);
            DynamicObject kept = table(ref.entity).getOrDefault(ref.id, ref.held);
            if (record == null && kept != null) {
                record = new DynamicObject(new DynamicObjectType(ref.entity));
                loaded.put(key, record);
                restore(kept, loaded).getValues().forEach(record::set);
            }
            return record;
        }
        if (value instanceof DynamicObject) {
            return restore((DynamicObject) value, loaded);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection restored = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> restored.add(restore(row, loaded)));
            return restored;
        }
        return value;
    }

    /**
     * Seeds the store from a data set: entity name to a list of records. In a record a nested array
     * is an entry, a nested object that names its "_entity" is a reference to that record, and
     * whole numbers are taken as Long.
     */
    public static void seed(JSONObject data) {
        Map<String, DynamicObject[]> seeded = new LinkedHashMap<>();
        for (String entity : data.keySet()) {
            DynamicObject[] records = data.getJSONArray(entity).stream()
                    .map(json -> fromJson(entity, (JSONObject) json)).toArray(DynamicObject[]::new);
            for (DynamicObject record : records) {
                lastId = Math.max(lastId, record.getLong("id"));
            }
            seeded.put(entity, records);
        }
        seeded.values().forEach(DataStore::save);
    }

    private static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject record = new DynamicObject(new DynamicObjectType(entity));
        json.forEach((name, value) -> {
            if (!"_entity".equals(name)) {
                record.set(name, fromJsonValue(name, value));
            }
        });
        return record;
    }

    private static Object fromJsonValue(String name, Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            return fromJson(json.containsKey("_entity") ? json.getString("_entity") : name, json);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            ((JSONArray) value).forEach(row -> rows.add(fromJson(name, (JSONObject) row)));
            return rows;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /**
     * The whole store as JSON, entity to id to record, references given as entity and id.
     */
    public static JSONObject toJson() {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        TABLES.forEach((entity, table) -> {
            JSONObject records = new JSONObject(new LinkedHashMap<>());
            table.forEach((id, kept) -> records.put(String.valueOf(id), toJson(kept)));
            json.put(entity, records);
        });
        return json;
    }

    private static JSONObject toJson(DynamicObject kept) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        kept.getValues().forEach((name, value) -> {
            if (value instanceof Ref) {
                json.put(name, ((Ref) value).entity + "#" + ((Ref) value).id);
            } else if (value instanceof DynamicObject) {
                json.put(name, toJson((DynamicObject) value));
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                json.put(name, rows);
            } else {
                json.put(name, value instanceof BigDecimal ? plain((BigDecimal) value) : value);
            }
        });
        return json;
    }

    private static Object plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() <= 0 ? (Object) stripped.longValue() : stripped;
    }
}
