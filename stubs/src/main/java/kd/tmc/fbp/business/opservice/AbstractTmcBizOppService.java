package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * Stand-in for the treasury base module: the base of an operation service. The host loads the
 * bills with getSelector()'s fields, hands the operation variables to setOperationVariable, runs
 * process in a transaction (handlerException when it throws) and then afterProcess.
 */
public abstract class AbstractTmcBizOppService {
    protected Map<String, String> operationVariable = new HashMap<>();

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }
}
