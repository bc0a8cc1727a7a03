package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base module: bill statuses, here only paid.
 */
public enum BillStatusEnum {
    PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
