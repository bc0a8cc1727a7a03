/*
 * Writes a trade bill's per-draft transaction status back onto the allocation bill named by the
 * trade bill's sourcebillid, matching rows by draft primary key. It builds a map from draft id to
 * status out of the trade entries, then walks the allocation entries and stamps the matching ones
 * with the status and the trade bill id before one save.
 */
package kd.tmc.cdm.business.pool.sync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 交易单结果回写票据调拨申请单
 */
public class TradeBillSyncTransBillService {
    /**
     * The trade bill is read only; the only record this class saves is the allocation.
     */
    private final DynamicObject tradeBill;

    public TradeBillSyncTransBillService(DynamicObject tradeBill) {
        this.tradeBill = tradeBill;
    }

    /**
     * 按票据把交易单分录的交易状态写回调拨申请单分录，找不到调拨申请单时返回false
     */
    public boolean sync() {
        // The trade bill's sourcebillid is taken as the allocation's id; a missing allocation ends
        // with false and nothing is saved.
        DynamicObject allocation = TmcDataServiceHelper.loadSingle(tradeBill.getLong("sourcebillid"), "cdm_draftallocation");
        if (allocation == null) {
            return false;
        }
        // Keyed by draft primary key; if two trade rows hold the same draft, the later row's
        // status wins.
        Map<Object, String> draftTranStatus = new HashMap<>();
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            draftTranStatus.put(entry.getDynamicObject("draftbill").getPkValue(), entry.getString("transtatus"));
        }
        for (DynamicObject entry : allocation.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            // Allocation rows without a draft, or whose draft is not on the trade bill, are left
            // untouched.
            if (draft != null && draftTranStatus.containsKey(draft.getPkValue())) {
                entry.set("transtatus", draftTranStatus.get(draft.getPkValue()));
                entry.set("tradebillid", tradeBill.getPkValue());
            }
        }
        // The allocation is saved even when no row matched.
        TmcDataServiceHelper.save(new DynamicObject[]{allocation});
        return true;
    }
}
