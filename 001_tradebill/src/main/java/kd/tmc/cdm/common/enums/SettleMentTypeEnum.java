/*
 * Lists the four draft settlement types by stored value: business, bank, promissory note and
 * check.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据结算类型
 */
public enum SettleMentTypeEnum {
    BUSINESS("business"),
    BANK("bank"),
    PROMISSORY("promissory"),
    CHECK("check");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
