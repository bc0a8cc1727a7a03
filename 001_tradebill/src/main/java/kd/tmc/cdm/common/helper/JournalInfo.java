/*
 * Holds what a bank journal booking needs: company, source bill, booking date, currency and
 * amount, all set once in the constructor.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 银行日记账登记信息
 */
public class JournalInfo {
    private final Long companyId;
    private final Long billId;
    /**
     * The trade bill's bizdate when built by DraftTradeBookJournalBuilder.
     */
    private final Date bookDate;
    private final Long currencyId;
    /**
     * The trade bill's amount field as given, not recomputed.
     */
    private final BigDecimal amount;

    public JournalInfo(Long companyId, Long billId, Date bookDate, Long currencyId, BigDecimal amount) {
        this.companyId = companyId;
        this.billId = billId;
        this.bookDate = bookDate;
        this.currencyId = currencyId;
        this.amount = amount;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getBillId() {
        return billId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
