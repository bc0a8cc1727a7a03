/*
 * Carries one source bill and two draft id lists for LockDraftHelper.releaseOrLockDrafts: drafts
 * to lock to that source bill and drafts whose lock is cleared.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 票据锁定/释放信息：锁定来源单据，以及要锁定和要释放的票据
 */
public class DraftLockInfo {
    private Long sourceBillId;
    private String sourceBillType;
    /**
     * Replaceable through the setter; it starts empty, so an unset list loads nothing.
     */
    private List<Long> lockBillIdList = new ArrayList<>();
    /**
     * Has no setter; callers add release ids to the list the getter returns.
     */
    private final List<Long> releaseBillIdList = new ArrayList<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }
}
