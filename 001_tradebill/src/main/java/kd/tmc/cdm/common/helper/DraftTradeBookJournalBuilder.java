/*
 * Turns payoff trade bills into the entries to book in a bank journal, one JournalInfo for each
 * payoff bill.
 */
package kd.tmc.cdm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 票据付款交易单登记银行日记账
 */
public class DraftTradeBookJournalBuilder {
    /**
     * 每张付款交易单一条日记账
     */
    public static List<JournalInfo> doJournalInfoList(List<DynamicObject> tradeBills) {
        // Bills of any other trade type are dropped, so the result can be shorter than the input;
        // company, id, bizdate, currency and amount are copied unchanged.
        return tradeBills.stream()
                .filter(bill -> DraftTradeTypeEnum.PAYOFF.getValue().equals(bill.getString("tradetype")))
                .map(bill -> new JournalInfo(bill.getDynamicObject("company").getLong("id"), bill.getLong("id"),
                        bill.getDate("bizdate"), bill.getDynamicObject("currency").getLong("id"), bill.getBigDecimal("amount")))
                .collect(Collectors.toList());
    }
}
