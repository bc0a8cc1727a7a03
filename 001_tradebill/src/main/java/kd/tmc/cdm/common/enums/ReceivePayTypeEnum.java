/*
 * Pairs the receive and pay directions with their stored values, receivebill and paybill.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收付类型
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill"),
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
