/*
 * Builds an unsaved negated copy of a paid cash pay bill. The copy is loaded fresh by the pay
 * bill's id, its ids and status are reset, and every listed head and entry amount is negated,
 * while its draft rows are kept with reset ids.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 出纳单据
 */
public class CasHelper {
    /**
     * Only these fields are negated; any other amount on the copy keeps its value.
     */
    private static final String[] HEAD_AMOUNTS = {"actpayamt", "fee", "localamt", "dpamt", "dplocalamt"};
    private static final String[] ENTRY_AMOUNTS = {"e_payableamt", "e_payablelocamt", "e_discountamt", "e_discountlocamt",
            "e_actamt", "e_localamt", "e_lockamt", "e_unlockamt", "e_unsettledamt"};

    /**
     * 已付款的付款单生成红字付款单（未保存），金额取反，票据行保留；付款单未付款时返回null
     */
    public static DynamicObject dealReverse(DynamicObject payBill) {
        // Any status other than paid returns null before loading.
        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
            return null;
        }
        DynamicObject reverse = TmcDataServiceHelper.loadSingle(payBill.getPkValue(), "cas_paybill");
        // Head, entry and draft-row ids are all set to 0 and status to A, so the copy no longer
        // carries the original's keys.
        reverse.set("id", 0L);
        reverse.set("billstatus", "A");
        for (String amount : HEAD_AMOUNTS) {
            // Example: actpayamt 100 becomes -100 and fee 0.99 becomes -0.99.
            reverse.set(amount, reverse.getBigDecimal(amount).negate());
        }
        for (DynamicObject entry : reverse.getDynamicObjectCollection("entry")) {
            entry.set("id", 0L);
            for (String amount : ENTRY_AMOUNTS) {
                entry.set(amount, entry.getBigDecimal(amount).negate());
            }
        }
        for (DynamicObject draftRow : reverse.getDynamicObjectCollection("draftbill")) {
            draftRow.set("id", 0L);
        }
        return reverse;
    }
}
