/*
 * Collects the drafts referenced by trade bill entries, either as a lookup from draft id to the
 * trade bill holding it or reloaded in full from their own entities. Both public methods go
 * through getDrafts, which skips entries without a draft.
 */
package kd.tmc.cdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 票据交易单
 */
public class TradeBillHelper {
    /**
     * 票据id到所在交易单
     */
    public static Map<Object, DynamicObject> getDraftId2TradeBillMap(DynamicObject[] tradeBills) {
        Map<Object, DynamicObject> draftId2TradeBill = new HashMap<>();
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject draft : getDrafts(tradeBill)) {
                // A draft found in several bills maps to the last one in array order.
                draftId2TradeBill.put(draft.getPkValue(), tradeBill);
            }
        }
        return draftId2TradeBill;
    }

    /**
     * 交易单分录的票据，按各自的实体重新加载
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBills) {
        // Drafts are grouped by entity name, because receivable and payable drafts are separate
        // entities and each load takes a single entity type.
        Map<String, List<Object>> draftIdsByEntity = Arrays.stream(tradeBills).flatMap(tradeBill -> getDrafts(tradeBill).stream())
                .collect(Collectors.groupingBy(draft -> draft.getDataEntityType().getName(),
                        Collectors.mapping(DynamicObject::getPkValue, Collectors.toList())));
        // One load per entity; the result order follows the grouping map, not the order of the
        // bills.
        return draftIdsByEntity.entrySet().stream()
                .flatMap(entry -> Arrays.stream(TmcDataServiceHelper.load(entry.getValue().toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()))))
                .toArray(DynamicObject[]::new);
    }

    private static List<DynamicObject> getDrafts(DynamicObject tradeBill) {
        // Entries with no draft are dropped here, so neither caller sees a null draft.
        return tradeBill.getDynamicObjectCollection("entrys").stream().map(entry -> entry.getDynamicObject("draftbill"))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
