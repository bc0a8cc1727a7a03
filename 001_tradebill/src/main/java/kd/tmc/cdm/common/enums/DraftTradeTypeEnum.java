/*
 * Lists the ten trade types a draft trade bill can carry, each with the lowercase string compared
 * against tradetype fields.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse"),
    DISCOUNT("discount"),
    COLLECT("collect"),
    PAYOFF("payoff"),
    REFUND("refund"),
    PLEDGE("pledge"),
    RLSPLEDGE("rlspledge"),
    RETRIEVE("retrieve"),
    BILLSPLIT("billsplit"),
    PAYINTEREST("payinterest");

    private final String value;

    DraftTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
