/*
 * Recomputes a trade bill's amount from the draft amounts of its successful entries.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

/**
 * 交易单金额
 */
public class TradeBillAmountHelper {
    /**
     * 交易单金额取交易成功分录的票据金额合计
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        // Example: entries of 1000 success and 500 failing give 1000; porsuccess and failing
        // entries are skipped, and no success entry gives zero.
        BigDecimal amount = tradeBill.getDynamicObjectCollection("entrys").stream()
                .filter(entry -> DraftTranStatusEnum.SUCCESS.getValue().equals(entry.getString("transtatus")))
                .map(entry -> entry.getDynamicObject("draftbill").getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Only sets the field; the caller saves.
        tradeBill.set("amount", amount);
    }
}
