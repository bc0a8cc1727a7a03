/*
 * Maps a completed trade type to the status a draft takes afterwards, and lists registered as its
 * single constant.
 */
package kd.tmc.cdm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 票据状态
 */
public enum DraftBillStatusEnum {
    REGISTERED("registered");

    /**
     * Filled once in the static block from DraftTradeTypeEnum values; rlspledge, retrieve and
     * payinterest have no entry.
     */
    private static final Map<String, String> TRADE_STATUS = new HashMap<>();

    static {
        TRADE_STATUS.put(DraftTradeTypeEnum.ENDORSE.getValue(), "endorsed");
        TRADE_STATUS.put(DraftTradeTypeEnum.DISCOUNT.getValue(), "discounted");
        TRADE_STATUS.put(DraftTradeTypeEnum.COLLECT.getValue(), "collected");
        TRADE_STATUS.put(DraftTradeTypeEnum.PAYOFF.getValue(), "payoffed");
        TRADE_STATUS.put(DraftTradeTypeEnum.REFUND.getValue(), "refunded");
        TRADE_STATUS.put(DraftTradeTypeEnum.PLEDGE.getValue(), "pledged");
        TRADE_STATUS.put(DraftTradeTypeEnum.BILLSPLIT.getValue(), "split");
    }

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 交易类型完成后票据的状态，没有对应状态时为null
     */
    public static String getValue(String tradeType) {
        // Example: getValue("discount") gives "discounted", getValue("retrieve") gives null. This
        // static overload sits beside the instance getter.
        return TRADE_STATUS.get(tradeType);
    }
}
