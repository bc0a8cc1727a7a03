/*
 * Holds the three per-entry transaction results; TradeBillAmountHelper sums only entries equal to
 * the success value.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    SUCCESS("success"),
    FAILING("failing"),
    PORSUCCESS("porsuccess");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
