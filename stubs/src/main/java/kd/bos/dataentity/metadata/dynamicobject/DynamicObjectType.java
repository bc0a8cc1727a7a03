package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the host platform's API: the entity type of a record, known by its name.
 */
public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
