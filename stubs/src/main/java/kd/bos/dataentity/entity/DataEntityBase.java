package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's API: the base of every data entity.
 */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
