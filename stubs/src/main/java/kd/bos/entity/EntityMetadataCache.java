package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's API: entity metadata, known here by the entity's name alone.
 */
public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        return new DynamicObjectType(entity);
    }
}
