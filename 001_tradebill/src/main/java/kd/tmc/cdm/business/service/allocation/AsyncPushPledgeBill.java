/*
 * Loads the given trade bills and builds one new pledge bill per entry, then saves all of them in
 * a single call. Each pledge bill starts in status A, records cdm_drafttradebill as its source and
 * takes the entry draft's draftbillno as its pledge name. No tradetype is checked here, so callers
 * pass only the bills that should produce pledges.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 质押交易单生成暂存状态的质押单，每张票据一张
 */
public class AsyncPushPledgeBill implements Runnable {
    private final Object[] tradeBillIds;

    public AsyncPushPledgeBill(Object[] tradeBillIds) {
        this.tradeBillIds = tradeBillIds;
    }

    @Override
    public void run() {
        List<DynamicObject> pledgeBills = new ArrayList<>();
        DynamicObject[] tradeBills = TmcDataServiceHelper.load(tradeBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                // A bill with three entries yields three pledge bills.
                DynamicObject pledgeBill = new DynamicObject(EntityMetadataCache.getDataEntityType("gm_pledgebill"));
                pledgeBill.set("billstatus", "A");
                pledgeBill.set("billsource", "cdm_drafttradebill");
                pledgeBill.set("pledgename", entry.getDynamicObject("draftbill").getString("draftbillno"));
                pledgeBills.add(pledgeBill);
            }
        }
        // Nothing is saved per bill; all pledge bills go in one save after both loops.
        TmcDataServiceHelper.save(pledgeBills.toArray(new DynamicObject[0]));
    }
}
