/*
 * Sets or clears the lock source fields on drafts, and tells whether cash pay or receipt bills
 * reference a draft. releaseOrLockDrafts handles each DraftLockInfo in turn: it loads the lock ids
 * and the release ids from both draft entities, stamps or clears locksourcebillid and
 * locksourcebilltype, and saves them in one save per info. The two query methods look for
 * referencing bills through DraftHelper.getBillIds with the multi-select draft field.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据锁定与释放
 */
public class LockDraftHelper {
    /**
     * A draft id may belong to either entity, so every id list is loaded from both.
     */
    private static final String[] DRAFT_ENTITIES = {"cdm_receivablebill", "cdm_payablebill"};

    /**
     * 锁定列表中的票据记录锁定来源单据，释放列表中的票据清空锁定来源
     */
    public static void releaseOrLockDrafts(List<DraftLockInfo> lockInfos) {
        for (DraftLockInfo lockInfo : lockInfos) {
            List<DynamicObject> drafts = new ArrayList<>();
            for (DynamicObject draft : loadDrafts(lockInfo.getLockBillIdList())) {
                draft.set("locksourcebillid", lockInfo.getSourceBillId());
                draft.set("locksourcebilltype", lockInfo.getSourceBillType());
                drafts.add(draft);
            }
            for (DynamicObject draft : loadDrafts(lockInfo.getReleaseBillIdList())) {
                draft.set("locksourcebillid", null);
                draft.set("locksourcebilltype", null);
                drafts.add(draft);
            }
            // One save per info, even when both of its lists are empty.
            TmcDataServiceHelper.save(drafts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 票据是否被出纳付款单引用
     */
    public static boolean draftIsQuoteCas(Long draftId) {
        // True once at least one cas_paybill lists the draft in its multi-select draftbill field.
        return !DraftHelper.getBillIds(draftId, true, "cas_paybill").isEmpty();
    }

    /**
     * 票据是否被出纳收款单引用
     */
    public static boolean draftIsQuoteRec(Long draftId) {
        return !DraftHelper.getBillIds(draftId, true, "cas_recbill").isEmpty();
    }

    private static List<DynamicObject> loadDrafts(List<Long> draftIds) {
        List<DynamicObject> drafts = new ArrayList<>();
        // A null or empty list returns an empty list without any load.
        if (draftIds != null && !draftIds.isEmpty()) {
            for (String entity : DRAFT_ENTITIES) {
                drafts.addAll(Arrays.asList(TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType(entity))));
            }
        }
        return drafts;
    }
}
