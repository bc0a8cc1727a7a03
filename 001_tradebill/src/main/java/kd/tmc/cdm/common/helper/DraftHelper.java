/*
 * Shared draft queries: reading one boolean flag from an org's cdm_parameter record, and listing
 * the ids of bills of a given entity that reference a draft, by a single or a multi-select draft
 * field.
 */
package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据公共方法
 */
public class DraftHelper {
    /**
     * 组织的票据参数（cdm_parameter），未设置时为false
     */
    public static boolean getCdmParameterBoolean(Long orgId, String key) {
        // Loads only the requested field, filtered by org.
        DynamicObject[] parameters = TmcDataServiceHelper.load("cdm_parameter", key,
                new QFilter[]{new QFilter("org", QCP.equals, orgId)});
        // No parameter row gives false; with several rows only the first counts.
        return parameters.length > 0 && parameters[0].getBoolean(key);
    }

    /**
     * 引用该票据的单据id；isMulDraft为真时票据字段为多选（draftbill分录的fbasedataid）
     */
    public static List<Long> getBillIds(Long draftId, boolean isMulDraft, String entity) {
        // A multi-select field keeps each value in a sub-row, so the filter targets its
        // fbasedataid; draftbill.fbasedataid = 104 matches a bill whose draft list includes 104.
        String draftField = isMulDraft ? "draftbill.fbasedataid" : "draftbill";
        DynamicObject[] bills = TmcDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(draftField, QCP.equals, draftId)});
        // An empty list when no bill references the draft.
        return Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
    }
}
