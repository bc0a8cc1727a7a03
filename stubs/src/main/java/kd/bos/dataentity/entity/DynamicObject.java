package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's API: a record of an entity, its property values by name. Unset
 * values read as the host's typed fields would: 0, false, an empty entry.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * The values by property name, for the stand-in's store.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = values.get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + " is not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(new DynamicObjectType(key)));
    }
}
