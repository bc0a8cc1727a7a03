/*
 * Creates conversion target bills and writes source-to-target relation records. pushByRule returns
 * one unsaved target in status A with a fresh id and a link back to its source. saveRelation then
 * stores one botp_billrelation record per target id, which lets the relation be found by
 * targetbillid.
 */
package kd.tmc.cdm.common.helper;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 单据转换：下推生成目标单，保存单据关联关系
 */
public class BotpHelper {
    /**
     * 按规则下推，目标单未保存，以sourcebilltype、sourcebillid指向源单
     */
    public static DynamicObject[] pushByRule(DynamicObject source, String targetEntity, String ruleId) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
        // The id exists before any save, so it can be handed to saveRelation right away.
        target.set("id", ID.genLongId());
        target.set("billstatus", "A");
        // The source's entity name, for example cdm_drafttradebill for a trade bill source.
        target.set("sourcebilltype", source.getDataEntityType().getName());
        target.set("sourcebillid", source.getPkValue());
        return new DynamicObject[]{target};
    }

    /**
     * Delegates with a null route.
     */
    public static void saveRelation(String srcEntity, Long srcId, String targetEntity, Set<Long> targetIds) {
        saveRelation(null, srcEntity, srcId, targetEntity, targetIds);
    }

    /**
     * 保存源单到目标单的关联，route为空时为本模块的路由
     */
    public static void saveRelation(String route, String srcEntity, Long srcId, String targetEntity, Collection<Long> targetIds) {
        // One relation per target id; an empty collection saves an empty array.
        DynamicObject[] relations = targetIds.stream().map(targetId -> {
            DynamicObject relation = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_billrelation"));
            relation.set("route", route);
            relation.set("srcentity", srcEntity);
            relation.set("srcbillid", srcId);
            relation.set("targetentity", targetEntity);
            relation.set("targetbillid", targetId);
            return relation;
        }).toArray(DynamicObject[]::new);
        TmcDataServiceHelper.save(relations);
    }
}
