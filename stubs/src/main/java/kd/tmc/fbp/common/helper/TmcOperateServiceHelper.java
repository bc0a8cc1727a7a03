package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the treasury base module: operations on the host's operation service; execOperate
 * throws the decoded message when the operation fails.
 */
public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String key, String entity, Object[] ids, OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(key, entity, ids, option));
    }

    public static OperationResult execOperate(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(key, entity, bills, option));
    }

    /**
     * The stand-in runs the operation the same way whatever the flag.
     */
    public static OperationResult execOperate(String key, String entity, Object[] ids, OperateOption option, boolean flag) {
        return execOperate(key, entity, ids, option);
    }

    public static OperationResult execOperateWithoutThrow(String key, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(key, entity, ids, option);
    }

    public static String decodeErrorMsg(OperationResult result) {
        return result.getMessage();
    }

    private static OperationResult orThrow(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }
}
