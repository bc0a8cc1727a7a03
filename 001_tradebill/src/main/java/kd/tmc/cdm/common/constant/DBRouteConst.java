/*
 * Holds a single database route key constant, cas.
 */
package kd.tmc.cdm.common.constant;

/**
 * 数据库路由
 */
public class DBRouteConst {
    public static final String cas = "cas";
}
