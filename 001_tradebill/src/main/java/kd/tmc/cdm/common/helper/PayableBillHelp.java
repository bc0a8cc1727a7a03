/*
 * Returns the endorsee's id only when the endorsee is an organisation record; another endorsee
 * entity or an empty endorsee gives null.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付票据
 */
public class PayableBillHelp {
    /**
     * 被背书人是集团内组织（bos_org）时返回其组织id，否则返回null
     */
    public static Long getCompanyIdByBeen(DynamicObject tradeBill) {
        DynamicObject beendorsor = tradeBill.getDynamicObject("beendorsor");
        if (beendorsor != null && "bos_org".equals(beendorsor.getDataEntityType().getName())) {
            return beendorsor.getLong("id");
        }
        return null;
    }
}
