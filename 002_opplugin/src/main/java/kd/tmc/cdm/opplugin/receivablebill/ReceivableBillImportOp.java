/*
 * Validates and normalizes the rows of a receivable draft bill import before they are saved, for
 * the new, override and override-new import types. beforeSave reads the import type from the
 * context options and hands the rows to dealData, which runs three passes in a fixed order over
 * the same list. checkParams fills defaults and resolves the drawer bank,
 * checkImportRepeatDraftBillNo compares the remaining rows pairwise, and checkDBRepeatDraftBillNo
 * compares each remaining row with registered receivable bills. Each pass logs a failing row
 * through the ImportLogger at its start index and removes it, so later passes only see rows that
 * passed earlier ones and can rely on fields checkParams wrote, such as issplit, subbillrange and
 * the drawer bank number.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 应收票据导入插件
 */
public class ReceivableBillImportOp extends BatchImportPlugin {
    /**
     * Import type values accepted by dealData; they are matched against String.valueOf of the
     * option value, so a missing option becomes "null" and matches none of them.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";//覆盖导入
    private static final String OVERRIDE_NEW = "overridenew";
    private static final int  MAX_IMPORT_SIZE =10000; //一次导入上限
    /**
     * Key under which the import type is read from the context options in beforeSave.
     */
    private static final String importtype = "importtype";

    /**
     * Reports MAX_IMPORT_SIZE, 10000, as this plugin's batch import size.
     */
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Runs the base class handling first, then this plugin's checks, which may remove rows
        // from billdatas before they are saved.
        super.beforeSave(billdatas, logger);
        // 处理参数
        Map<String, Object> option = this.ctx.getOption();
        //获取导入类型
        Object importType = option.get(importtype);
        // Rows are validated in place: the passes remove failing rows from billdatas, the same
        // list that was passed in here.
        this.dealData(billdatas, logger, importType);
    }

    /**
     * 处理导入的数据
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Object importType) {
        // The checks run only when there are rows and the import type is one of the three known
        // values; any other type leaves rows unchecked. The order matters: checkParams sets
        // issplit, subbillrange and the resolved drawer bank that the two duplicate checks read,
        // and it removes rows without a valid bill type, so the later lookups of that type find a
        // record.
        if (EmptyUtil.isNoEmpty(billdatas)
                && (NEW.equals(String.valueOf(importType)) || OVERRIDE.equals(String.valueOf(importType)) || OVERRIDE_NEW.equals(String.valueOf(importType)))) {
            //记录导入数据字段不为空校验
            billdatas = this.checkParams(billdatas, logger);
            //记录导入重复票号校验
            billdatas = this.checkImportRepeatDraftBillNo(billdatas, logger);
            //记录与单据表数据重复票号校验
            this.checkDBRepeatDraftBillNo(billdatas, logger);
        }
    }


    /**
     * 校验字段相关空值校验 若进行拆分 子票包数量、子票包开始标识、子票包结束标识均不能为空
     * 票据号码 票据类型 票面金额
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas,ImportLogger logger) {
        // An explicit iterator is used so failing rows can be removed while looping; the finally
        // block removes a row only when errormessage was set.
        Iterator<ImportBillData> it = billdatas.iterator();
        while(it.hasNext()){
            // A row counts as failed when errormessage is set: the exception's message, or its
            // type when it has none.
            String errormessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                //开票银行处理
                this.setDrawerbank(data);

                //票面金额（子票包金额）不能为空
                if (EmptyUtil.isEmpty(data.getString("amount"))) {
                    // amount is required for every row, split or not.
                    throw new KDBizException(ResManager.loadKDString("引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空", "CdmBizResource_134", "tmc-cdm-common", new Object[0]));
                }

                //能否拆分为 是时 子票包数量、子票包开始标识、子票包结束标识 不能为空
                Boolean issplit = data.getBoolean("issplit");
                BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
                BigDecimal amount = data.getBigDecimal("amount");
                String subbillquantity = data.getString("subbillquantity");
                String subbillstartflag = data.getString("subbillstartflag");
                String subbillendflag = data.getString("subbillendflag");
                // A missing issplit is treated as false and written back, so later passes can
                // unbox it without a null check.
                if(issplit == null){
                    issplit = false;
                    data.put("issplit", false);
                }
                if(issplit && (EmptyUtil.isEmpty(subbillquantity)
                        || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag))){
                    throw new KDBizException(ResManager.loadKDString("能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填", "CdmBizResource_135", "tmc-cdm-common", new Object[0]));
                }
                //若进行拆分 则生成子票包范围 子票包数量*0.01 = 提交金额 子票包数量 = 子票包结束标识-子票包开始标识+1
                if(issplit){
                    //拼接子票包范围
                    data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
                    //计算出来的子票包金额(子票包数量*子票包面额) 和提交的子票包金额需要一致
                    if(data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, RoundingMode.HALF_UP))
                            .compareTo(amount) != 0){
                        // Each sub-bill unit is 0.01, so quantity times 0.01 must equal amount;
                        // compareTo ignores scale, e.g. quantity 10000 gives 100.00, which matches
                        // an amount of 100 or 100.00, while 9999 gives 99.99 and fails. A
                        // non-numeric quantity throws while parsing and is caught as a row
                        // failure.
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系", "CdmBizResource_137",
                                "tmc-cdm-common", new Object[0]));
                    }
                    // The quantity must equal the inclusive count of the flag range: start 1 and
                    // end 10000 give 10000, so quantity 10000 passes and 9999 fails.
                    long calQuantity = data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1;
                    long quantity = data.getLong("subbillquantity");
                    if(calQuantity != quantity){
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系", "CdmBizResource_138",
                                "tmc-cdm-common", new Object[0]));
                    }
                }

                // When a parent amount is given for a split row, amount may equal it but not
                // exceed it, e.g. amount 50 with parent 100 passes and amount 150 fails.
                if (Boolean.FALSE.equals(issplit) || EmptyUtil.isEmpty(data.getString("supperbillamount"))){ // 不拆分或母票金额为空时，母票金额取票面金额
                    data.put("supperbillamount",data.getBigDecimal("amount"));
                }else if (issplit && amount.compareTo(supperBillAmount) > 0 ){
                    //能否拆分为 是时 票面金额不能超过母票包金额
                    throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额", "CdmBizResource_136", "tmc-cdm-common", new Object[0]));
                }

                // Non-split rows get zero sub-bill fields, which is why the duplicate checks only
                // parse subbillrange for split rows.
                if(issplit == false){//如果不拆分 则传默认值【标准票包金额】0.01  子票包数量 0 子票包范围 0 子票包开始标识 0 子票包结束标识 0
                    data.put("standardbillamount", 0.01);
                    data.put("subbillquantity", 0);
                    data.put("subbillrange", 0);
                    data.put("subbillstartflag", 0);
                    data.put("subbillendflag", 0);
                }

                //票据类型不能为空
                JSONObject draftbilltype =  data.getJSONObject("draftbilltype");
                // A missing draftbilltype object and an empty type number fail with the same
                // message.
                if (draftbilltype == null) { // 票据类型 未填写
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                                    ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
                }
                String draftbilltypenumber = data.getJSONObject("draftbilltype").getString("number");
                if (StringUtils.isEmpty(draftbilltypenumber)) { // 票据类型 未填写
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                                    ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
                }

                //根据编码查询票据类型
                QFilter filter = new QFilter("number", "=", draftbilltypenumber);
                // The bill type is looked up by number; no match fails the row, and the first
                // match supplies the settlement type used for the split check.
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[] {filter});
                if (draftBillTypes.length < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0]),
                            draftbilltypenumber));
                }

                //校验能否拆分的票据类型 只有承兑汇票才能拆分
                String settlementtype = draftBillTypes[0].getString("settlementtype");
                // Only business and bank acceptance types allow splitting; the same pair is
                // treated as one category in both duplicate checks.
                boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
                if(issplit && !isSupportSplit){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("票据类型.编码【%s】能否拆分的值不合法，只有承兑汇票才支持票据拆分", "CdmBizResource_133", "tmc-cdm-common", new Object[0]),
                                    draftbilltypenumber));
                }

                //票据号码不能为空
                String draftbillno = data.getString("draftbillno");
                // draftbillno is checked after the bank lookup and type checks, and the first
                // thrown exception ends the row, so a row missing several values reports only the
                // first failure found.
                if (StringUtils.isEmpty(draftbillno)) { // 票据号码 未填写
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                                    ResManager.loadKDString("票据号码", "CdmBizResource_132", "tmc-cdm-common", new Object[0])));
                }
            } catch (Exception exc) {
                // Any exception, including lookup and parse errors, is logged as the row's failure
                // message, or by its type when it has none.
                errormessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errormessage)) {
                    // The failure is logged at the row's start index, and the row is removed so
                    // the duplicate checks never see it.
                    logger.log(rowData.getStartIndex(), errormessage).fail();
                    it.remove();
                }
            }
        }

        // Returns the same list it was given, now without the failed rows.
        return billdatas;
    }

    /**
     * 设置开票银行必录项
     * @param data
     */
    private void setDrawerbank(JSONObject data){
        // Resolves the drawer bank against bd_bebank, trying the bank number first, then the
        // unified row number in drawerbankno, then the bank name, and fills in the fields it did
        // not start from. When no lookup matches, the row keeps what was entered; a lookup miss
        // raises no error here.
        JSONObject drawerbank = data.getJSONObject("drawerbank");
        String drawerbankno = data.getString("drawerbankno");
        if((drawerbank == null) && EmptyUtil.isEmpty(drawerbankno)){//开票银行相关字段都为空直接返回
            return;
        }else if(null != drawerbank){//填写了开票银行
            String drawerbanknumber = drawerbank.getString("number");
            if (EmptyUtil.isNotEmpty(drawerbanknumber)) { // 有填写开票银行数据
                QFilter numberFilter = new QFilter("number", "=", drawerbanknumber);
                DynamicObject[] bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number", new QFilter[] { numberFilter });
                if (bebankObjs.length > 0) {//通过编号能查到开票银行
                    // A match by number overwrites drawerbankno with the bank's union number, so a
                    // differing entered value is replaced.
                    data.getJSONObject("drawerbank").put("name", bebankObjs[0].getString("name"));
                    data.put("drawerbankno", bebankObjs[0].getString("union_number"));
                }else if(EmptyUtil.isNotEmpty(drawerbankno)){//通过编号找不到开票银行且填写了银行统一Eas行号，通过银行统一Eas行号查询开票银行编码
                    QFilter unionNumberFilter = new QFilter("union_number", "=", drawerbankno);
                    bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number", new QFilter[] { unionNumberFilter });
                    if(bebankObjs.length > 0){//通过银行统一Eas行号找到开户银行
                        data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                        data.getJSONObject("drawerbank").put("name", bebankObjs[0].getString("name"));
                    }else{//通过编号和银行统一Eas行号都找不到开票银行，并且填写了开票银行名称就取开票银行名称来查询银行编码
                        // Last fallback by name; on a match the number and drawerbankno are both
                        // replaced, while the name stays as entered.
                        String drawerbankname =  drawerbank.getString("name");
                        if(EmptyUtil.isNotEmpty(drawerbankname)){
                            QFilter nameFilter = new QFilter("name", "=", drawerbankname);
                            bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[] { nameFilter });
                            if(bebankObjs.length > 0){//通过银行名称查询到开户银行
                                data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                                data.put("drawerbankno", bebankObjs[0].getString("union_number"));
                            }
                        }
                    }
                }else if(EmptyUtil.isNotEmpty(drawerbank.getString("name"))){//根据银行编码没有查到开票银行，若填写了开票银行名称则取银行名称查询银行编码
                    QFilter nameFilter = new QFilter("name", "=", drawerbank.getString("name"));
                    bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[] { nameFilter });
                    if(bebankObjs.length > 0){//通过银行名称查询到开户银行
                        data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                        data.put("drawerbankno", bebankObjs[0].getString("union_number"));
                    }
                }
            }else if(EmptyUtil.isNotEmpty(drawerbankno)){ // 开票银行编码未填写 查询银行统一Eas行号
                QFilter unionNumberFilter = new QFilter("union_number", "=", drawerbankno);
                DynamicObject[] bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number", new QFilter[] { unionNumberFilter });
                if(bebankObjs.length > 0){//通过银行统一Eas行号找到开户银行
                    // data.getJSONObject("drawerbank") is non-null here because this branch lies
                    // inside the drawerbank != null case.
                    data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                    data.getJSONObject("drawerbank").put("name", bebankObjs[0].getString("name"));
                }else{
                    String drawerbankname =  drawerbank.getString("name");
                    if(EmptyUtil.isNotEmpty(drawerbankname)){
                        QFilter nameFilter = new QFilter("name", "=", drawerbankname);
                        bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[] { nameFilter });
                        if(bebankObjs.length > 0){//通过银行名称查询到开户银行
                            data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                            data.put("drawerbankno", bebankObjs[0].getString("union_number"));
                        }
                    }
                }
            }else if(EmptyUtil.isNotEmpty(drawerbank.getString("name"))){//若填写了开票银行名称，银行编码和银行统一Eas行号都未填写 则以开票银行名称取开票银行
                QFilter nameFilter = new QFilter("name", "=", drawerbank.getString("name"));
                DynamicObject[] bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[] { nameFilter });
                if(bebankObjs.length > 0){//通过银行名称查询到开户银行
                    data.getJSONObject("drawerbank").put("number", bebankObjs[0].getString("number"));
                    data.put("drawerbankno", bebankObjs[0].getString("union_number"));
                }
            }
        }else if(EmptyUtil.isNotEmpty(drawerbankno)){//仅填写了银行统一Eas行号
            QFilter unionNumberFilter = new QFilter("union_number", "=", drawerbankno);
            DynamicObject[] bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number", new QFilter[] { unionNumberFilter });
            if(bebankObjs.length > 0){//通过银行统一Eas行号找到开户银行
                JSONObject drawerbankJSON = new JSONObject();
                drawerbankJSON.put("number", bebankObjs[0].getString("number"));
                drawerbankJSON.put("name", bebankObjs[0].getString("name"));
                data.put("drawerbank", drawerbankJSON);
            }
        }
    }


    /**
     * 导入的记录之间进行重复票号校验
     * @param before
     * @param after
     * @return
     */
    private boolean isRepeatImportData(ImportBillData before,ImportBillData after){
        //前后记录为空则判定不重复
        if(before == null || after == null){
            // Null rows never count as duplicates.
            return false;
        }
        // Two rows are duplicates only when all four flags below end up true: same settlement
        // category, same drawer bank, same bill number, and overlapping or both-absent sub-bill
        // ranges.
        JSONObject beforedata = before.getData();
        JSONObject afterdata = after.getData();
        boolean settlementtypesame = false;
        boolean drawerbanknumbersame = false;
        boolean draftbillnosame = false;
        boolean subrangesame = false;
        //判定票据类型结算方式是否一致
        String beforeDraftbilltypenumber = beforedata.getJSONObject("draftbilltype").getString("number");
        QFilter beforeTypeFilter = new QFilter("number", "=", beforeDraftbilltypenumber);
        // The [0] lookups rely on checkParams having already removed rows whose bill type number
        // matches no cdm_billtype record.
        DynamicObject[] beforeDraftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[] {beforeTypeFilter});
        String beforesettlementtype = beforeDraftBillTypes[0].getString("settlementtype");
        String afterDraftbilltypenumber = afterdata.getJSONObject("draftbilltype").getString("number");
        QFilter afterTypeFilter = new QFilter("number", "=", afterDraftbilltypenumber);
        DynamicObject[] afterDraftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[] {afterTypeFilter});
        String aftersettlementtype = afterDraftBillTypes[0].getString("settlementtype");
        //商票和银票不用判定结算类型是否相同
        if( (beforesettlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue()) || beforesettlementtype.equals(SettleMentTypeEnum.BANK.getValue()))
                && (aftersettlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue()) || aftersettlementtype.equals(SettleMentTypeEnum.BANK.getValue())) ){
            settlementtypesame = true;
        }else if(beforesettlementtype.equals(aftersettlementtype)){
            settlementtypesame = true;
        }

        JSONObject beforeDrawerBank = beforedata.getJSONObject("drawerbank");
        JSONObject afterDrawerBank = afterdata.getJSONObject("drawerbank");
        // Two rows with no drawer bank count as the same bank; a row with a bank and a row without
        // one never do.
        if(beforeDrawerBank == null && afterDrawerBank == null){//都为空判定开户银行重复
            drawerbanknumbersame = true;
        }
        if((beforeDrawerBank != null) && (afterDrawerBank != null) ){
            String beforeDrawerbanknumber = beforeDrawerBank.getString("number");
            String afterDrawerbanknumber = afterDrawerBank.getString("number");
            // Both numbers must be non-empty and equal; two bank objects with empty numbers do not
            // match.
            if(EmptyUtil.isNotEmpty(beforeDrawerbanknumber) && EmptyUtil.isNotEmpty(afterDrawerbanknumber)
                    && beforeDrawerbanknumber.equals(afterDrawerbanknumber)){
                drawerbanknumbersame = true;
            }
        }

        String beforeDraftbillno = beforedata.getString("draftbillno");
        String afterDraftbillno = afterdata.getString("draftbillno");
        // Bill numbers are compared exactly, case and spaces included; checkParams has already
        // rejected empty numbers.
        if(beforeDraftbillno.equals(afterDraftbillno)){
            draftbillnosame = true;
        }

        // issplit was filled by checkParams, so these unboxings see a value for every row that
        // reached this pass.
        boolean beforeIssplit = beforedata.getBoolean("issplit");
        boolean afterIssplit = afterdata.getBoolean("issplit");
        if(beforeIssplit && afterIssplit){
            String beforeRangeStr = beforedata.getString("subbillrange");
            String afterRangeStr = afterdata.getString("subbillrange");
            // The later row's range is parsed into bounds and checked against the earlier row's
            // range string, which checkParams built as start-end, e.g. "1-100" and "50-150"
            // overlap.
            Long startflag = Long.valueOf(afterRangeStr.split("-")[0]);
            Long endflag = Long.valueOf(afterRangeStr.split("-")[1]);
            if(this.isRepeatDraftBillNo(beforeRangeStr, startflag, endflag)){
                subrangesame = true;
            }
        }else if(!beforeIssplit && !afterIssplit){
            subrangesame = true;
        }else{
            subrangesame = false;
        }

        if(settlementtypesame && drawerbanknumbersame && draftbillnosame && subrangesame){
            return true;
        }else{
            return false;
        }
    }


    /**
     * 检验重复票据号码
     * 若票号、开票银行、票据类型都相同，拆分时存在重复的子票包范围
     */
    private void checkDBRepeatDraftBillNo(List<ImportBillData> billdatas,ImportLogger logger) {
        // Same remove-on-failure iterator pattern as checkParams, applied to the rows that
        // survived the in-file duplicate check.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errormessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // Each row is checked against registered receivable bills with the same bill
                // number; rows skipped below by continue still pass through the finally block with
                // no message, so they stay in the list.
                String draftbilltypenumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter draftBillTypeFilter = new QFilter("number", "=", draftbilltypenumber);
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[] {draftBillTypeFilter});
                String settlementtype = draftBillTypes[0].getString("settlementtype");
                boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
                String draftbillno = data.getString("draftbillno");
                String subbillrange = data.getString("subbillrange");
                boolean issplit = data.getBoolean("issplit");
                // Rows without a drawer bank number, or whose number matches no bd_bebank record,
                // are kept without a database check.
                if(EmptyUtil.isEmpty(data.getJSONObject("drawerbank")) || EmptyUtil.isEmpty(data.getJSONObject("drawerbank").getString("number"))){
                    //当前记录开户银行为空，则过滤数据
                    continue;
                }
                String drawerbanknumber = data.getJSONObject("drawerbank").getString("number");
                QFilter drawerBankFilter = new QFilter("number", "=", drawerbanknumber);
                DynamicObject[]  bebankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number", new QFilter[] {drawerBankFilter});
                if(EmptyUtil.isEmpty(bebankObjs)){
                    //银行编码在系统中找不到
                    continue;
                }
                QFilter billFilter = new QFilter("draftbillno", "=", draftbillno);
                // Matching bills must share the settlement category: business and bank acceptance
                // together, any other type only itself.
                if(SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype) || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)){//查询出来的票据可以是商业汇票或银行汇票
                    String[] type = new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()};
                    billFilter.and(new QFilter("draftbilltype.settlementtype", "in", type));
                }else{
                    billFilter.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
                }
                // Only bills in registered status and of the receive type take part, so bills in
                // other states do not block an import.
                billFilter.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
                billFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));

                DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,issplit,drawerbank,subbillrange", new QFilter[] { billFilter });
                // Three cases fail on any match: a type that cannot split, a splittable type
                // imported unsplit, and a split row when any matching bill is unsplit; only split
                // rows against all-split bills go on to the range check.
                if(!isSupportSplit && bills.length > 0){ //当前记录不支持拆分时，存在相同票号即判定重复
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                    draftbillno));
                }
                //当前记录支持拆分但未拆分时，存在相同票号即判定重复
                if(isSupportSplit && !issplit && bills.length > 0){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                    draftbillno));
                }
                //若当前票据支持拆分,且存在未进行拆分的票据
                boolean isExistNoSplit = false;
                // Looks for any existing unsplit bill among the matches.
                for (DynamicObject bill : bills) {
                    boolean isSplitDb = bill.getBoolean("issplit");
                    if(isSplitDb == false){
                        isExistNoSplit = true;
                        break;
                    }
                }
                if(isSupportSplit && issplit && isExistNoSplit){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                    draftbillno));
                }

                //若票号、收票类型都相同，拆分时存在重复的子票包范围 拆分范围的校验仅考虑开票银行属于同一银行类别的情况
                if(isSupportSplit && issplit){
                    // Ranges are only compared when the row has a range string, which checkParams
                    // built for every split row.
                    if (StringUtils.isNotEmpty(subbillrange)) {
                        Long startflag = Long.valueOf(subbillrange.split("-")[0]);
                        Long endflag = Long.valueOf(subbillrange.split("-")[1]);
                        // 查询当前开票银行的金融机构信息 以取得银行类别
                        for (DynamicObject bill : bills) {
                            // Loads the financial institution record of the current row's bank to
                            // get its bank category; whether one exists decides which of the two
                            // same-bank rules applies.
                            DynamicObject[] finOrgInfos = BusinessDataServiceHelper.load("bd_finorginfo","id,bank_cate", new QFilter[] {new QFilter("bebank", "=", bebankObjs[0].getPkValue())});
                            String subbillrangedb = bill.getString("subbillrange");
                            boolean isRangeRepeat = this.isRepeatDraftBillNo(subbillrangedb, startflag, endflag);
                            if(finOrgInfos.length == 0){
                                //未查到金融机构信息时，判断数据库中的开票银行编码是否以本条开票银行编码的前三位开头
                                String bebankstring = bebankObjs[0].getString("number");
                                //取银行编码前三位
                                bebankstring = bebankstring.substring(0, Math.min(bebankstring.length(), 3));
                                //数据库中的这条只要前三位相同，且子票范围有交集，就可以判定为重复数据
                                DynamicObject billdrawerbank = bill.getDynamicObject("drawerbank");
                                if(null != billdrawerbank && null != billdrawerbank.getString("number")
                                        && billdrawerbank.getString("number").startsWith(bebankstring)){
                                    if(isRangeRepeat){//子票范围有交集，且银行编码相同
                                        throw new KDBizException(
                                                String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                                        draftbillno));
                                    }
                                }
                            }else{
                                // 当前开票银行未设置银行类别时不校验
                                DynamicObject bank_cate = finOrgInfos[0].getDynamicObject("bank_cate");
                                // continue moves to the next existing bill, not the next row;
                                // without a category on the current bank, no bill can match
                                // through this rule.
                                if(EmptyUtil.isEmpty(bank_cate)){
                                    continue;
                                }
                                Long id = bank_cate.getLong("id");
                                // 若开户银行属于同一银行类别，并且子票区间有交集，则判定为重复
                                DynamicObject drawerbank = bill.getDynamicObject("drawerbank");
                                if(drawerbank == null){
                                    continue;
                                }
                                // The existing bill's bank category comes from its own financial
                                // institution record; if that record or its category is missing,
                                // the bill is not treated as a duplicate.
                                DynamicObject[] billFinOrgInfos = BusinessDataServiceHelper.load("bd_finorginfo","id,bank_cate", new QFilter[] {new QFilter("bebank", "=", drawerbank.getPkValue())});
                                DynamicObject bank_cate_db = null;
                                if(billFinOrgInfos != null && billFinOrgInfos.length > 0){
                                    bank_cate_db = billFinOrgInfos[0].getDynamicObject("bank_cate");
                                }
                                if(bank_cate_db != null){
                                    Long id_db = bank_cate_db.getLong("id");
                                    // Same category and overlapping ranges fail the row, e.g.
                                    // importing 1-100 when 80-200 is already registered.
                                    if(id.compareTo(id_db) == 0){// 同一银行类别
                                        if(isRangeRepeat){//子票范围有交集
                                            throw new KDBizException(
                                                    String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                                            draftbillno));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                errormessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errormessage)) {
                    logger.log(rowData.getStartIndex(), errormessage).fail();
                    it.remove();
                }
            }
        }

    }

    /**
     * 检验两个票据号码的子票范围是否冲突
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb,Long startFlag,Long endFlag){
        //数据库中的票区间
        if(StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-") ){
            // An empty stored range or one without "-" never conflicts, which covers bills that
            // were not split.
            return false;
        }
        Long startflagdb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endflagdb = Long.valueOf(subBillRangeDb.split("-")[1]);
        // Inclusive overlap test: true when the new start or end lies inside the stored range, or
        // the new range covers it. With stored 10-20, 15-30 overlaps by start, 5-12 by end, 5-25
        // by covering, and 21-30 does not overlap.
        boolean isRepeat =
                (startFlag >= startflagdb && startFlag <= endflagdb)
                        || (endFlag >= startflagdb && endFlag <= endflagdb)
                        || (startFlag <= startflagdb && endFlag >= endflagdb);
        return isRepeat;
    }

    /**
     * 同一次提交列表项中票号相同，拆分时存在重复的子票包范围
     *
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> billdatas, ImportLogger logger){
        // An empty list is returned unchanged.
        if(EmptyUtil.isNoEmpty(billdatas)){
            //记录两两比较
            ImportBillData[] array = billdatas.toArray(new ImportBillData[billdatas.size()]);
            int length = array.length;
            for (int i = 0; i < length; i++) {
                // after is array[i+1+j], so each later row is paired once with row i; with three
                // rows the pairs are (0,1), (0,2) and (1,2).
                for (int j = 0; j < length-1 - i; j++) {
                    String errormessage = null;
                    ImportBillData before = null;
                    ImportBillData after = null;
                    try {
                        before = array[i];
                        after = array[j+i+1];
                        boolean isRepeatImportData = this.isRepeatImportData(before, after);
                        if(isRepeatImportData){
                            throw new KDBizException(
                                    String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                            after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        errormessage = exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errormessage)) {
                            // The later row of a duplicate pair is the one logged and removed, and
                            // the earlier row is kept; an exception thrown while comparing is also
                            // logged against the later row.
                            logger.log(after.getStartIndex(), errormessage).fail();
                            billdatas.remove(after);
                        }
                    }
                }
            }
        }

        return billdatas;
    }


    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity) || (EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag));
    }


}
