/*
 * Passes operations straight to the platform operation service, by ids or by loaded bills, and
 * hands back the OperationResult so the caller decides what a failure means.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行操作，失败时不抛异常，由调用方判断结果
 */
public class OperateServiceHelper {
    public static OperationResult execOperate(String key, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    public static OperationResult execOperate(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entity, bills, option);
    }

    /**
     * Returns the result's message text as it stands.
     */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessage();
    }
}
