package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.CreditLimitInfo;

/**
 * Stand-in for the treasury base module's credit-line service, which is outside the transaction:
 * it keeps the amount returned to each credit limit, and a cancel takes that amount back.
 */
public class CreditLimitServiceHelper {
    private static final Map<Object, BigDecimal> RETURNED = new HashMap<>();

    public static CreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject useBill, boolean isAll,
                                                    BigDecimal amount, long billId) {
        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        if (creditLimit == null) {
            return new CreditLimitInfo(false, "bill " + billId + " uses no credit limit");
        }
        RETURNED.merge(creditLimit.getPkValue(), amount, BigDecimal::add);
        return new CreditLimitInfo(true, null);
    }

    public static CreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject useBill, boolean isAll,
                                                          BigDecimal amount, long billId) {
        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        BigDecimal returned = creditLimit == null ? null : RETURNED.get(creditLimit.getPkValue());
        if (returned == null || returned.compareTo(amount) < 0) {
            return new CreditLimitInfo(false, "bill " + billId + " has no such return to cancel");
        }
        RETURNED.put(creditLimit.getPkValue(), returned.subtract(amount));
        return new CreditLimitInfo(true, null);
    }

    /**
     * The amount returned to each credit limit, by its id.
     */
    public static Map<Object, BigDecimal> getReturned() {
        return RETURNED;
    }
}
