/*
 * Validates imported payable draft bills before the batch import saves them, pruning the caller's
 * row list in place. beforeSave reads the import type from the context options. For the new,
 * override and overridenew types it runs three passes in order: checkParams validates and
 * normalises each row's fields, checkImportRepeatDraftBillNo drops rows that repeat an earlier row
 * of the same batch, and checkDBRepeatDraftBillNo drops rows that clash with registered payable
 * bills already stored. A row that fails is logged as failed at its start index and removed, so
 * each pass sees only rows that survived the earlier ones and relies on fields checkParams filled
 * in.
 */
package kd.tmc.cdm.opplugin.payablebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * 应付票据-导入op
 */
public class PayableBillImportOp extends BatchImportPlugin {
    /**
     * Import type values for which the checks run; any other type, including a missing option
     * whose String.valueOf is "null", skips all validation.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    /**
     * Reported by getBatchImportSize; the duplicate check in checkImportRepeatDraftBillNo only
     * compares rows within the list passed to one beforeSave call.
     */
    private static final int MAX_IMPORT_SIZE = 10000;
    /**
     * Key under which the import type is read from the import context's option map.
     */
    private static final String IMPORT_TYPE = "importtype";

    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent's beforeSave runs first, so the checks below see the rows as it leaves them.
        super.beforeSave(billdatas, logger);
        Map<String, Object> options = this.ctx.getOption();
        Object importType = options.get(IMPORT_TYPE);
        dealData(billdatas, logger, importType);
    }

    /**
     * 保存前对导入数据进行校验
     * @param billdatas 根据模板字段导入的数据
     * @param logger   记录数据所在行及错误原因
     * @param importType 导入的类型
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Object importType) {
        // Nothing is checked for an empty row list.
        if (EmptyUtil.isNoEmpty(billdatas)) {
            if (NEW.equals(String.valueOf(importType)) || OVERRIDE.equals(String.valueOf(importType)) || OVERRIDE_NEW.equals(String.valueOf(importType))) {
                // The passes must run in this order: checkParams sets issplit, subbillrange and
                // supperbillamount, which the duplicate checks read, and it rejects rows whose
                // drawer account or bill type is missing, which the later passes look up without
                // guarding.
                List<ImportBillData> checkedBillDatas = checkParams(billdatas, logger);
                checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas, logger);
                // Its result is not reassigned because it removes rows from the same list object,
                // which is also the caller's billdatas.
                checkDBRepeatDraftBillNo(checkedBillDatas, logger);
            }
        }
    }

    /**
     * 对引入的数据进行简单的校验
     * @param billdatas billdatas
     * @param logger   定位错误信息在哪一行
     * @return billdatas
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit iterator is used so a failing row can be removed while looping.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            //存放错误信息
            String errorMessage = null;
            ImportBillData rowData = it.next();
            // Values are read from and written back into this JSON object, so the normalised
            // values set below travel with the row into the later passes.
            JSONObject data = rowData.getData();
            //可能查询为空会抛出异常
            try {
                /**
                 * 出票人账号.银行账号
                 */
                JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
                //1.校验此字段不能为空
                if (bankAccountNumberJSON == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0])));
                }
                String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
                if (StringUtils.isEmpty(bankAccountNumber)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0])));
                }
                //2.根据"出票人账号.银行账号"查询出是否在基础资料"银行账户"里面有数据维护
                QFilter bankAccountNumberFilter = new QFilter("bankaccountnumber", "=", bankAccountNumber);
                // The drawer account must match at least one bd_accountbanks record by account
                // number; checkDBRepeatDraftBillNo later reloads it and reads the first match.
                DynamicObject[] drawerAccounts = TmcDataServiceHelper.load("bd_accountbanks",
                        "id,bank", new QFilter[]{bankAccountNumberFilter});
                // An account number with no bd_accountbanks record is reported as an invalid
                // value, quoting the number.
                if (drawerAccounts.length < 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法","CdmBizResource_121","tmc-cdm-common",new Object[0]),
                            ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0]), bankAccountNumber));
                }
                /**
                 * 票面金额(子票包金额)
                 */
                //校验此字段不能为空
                if (EmptyUtil.isEmpty(data.getString("amount"))) {
                    throw new KDBizException(ResManager.loadKDString("引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空", "CdmBizResource_134_1", "tmc-cdm-common", new Object[0]));
                }
                Boolean issplit = data.getBoolean("issplit");
                BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
                BigDecimal amount = data.getBigDecimal("amount");
                String subbillquantity = data.getString("subbillquantity");
                String subbillstartflag = data.getString("subbillstartflag");
                String subbillendflag = data.getString("subbillendflag");
                // A missing issplit is treated and stored as false, so later passes can unbox it
                // without meeting a null.
                if (issplit == null) {
                    issplit = false;
                    data.put("issplit", false);
                }
                //能否拆分为是时,模板中填的这些字段(子票包数量、子票包开始标识、子票包结束标识)都不能为空
                if (issplit && (EmptyUtil.isEmpty(subbillquantity) || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag) )) {
                    // When splitting, all three sub-bill fields are required because the range and
                    // quantity checks below parse them.
                    throw new KDBizException(ResManager.loadKDString("能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填", "CdmBizResource_135_1", "tmc-cdm-common", new Object[0]));
                }
                // For a split bill, subbillrange is built as start-end, the format the duplicate
                // checks later split on the hyphen; start 1 and end 10000 give "1-10000".
                if (issplit){
                    //子票包范围拼接
                    data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
                    //子票包数量x0.01是否等于票面金额(子票包金额)
                    if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, BigDecimal.ROUND_HALF_UP)).compareTo(amount) != 0) {
                        // Each sub-bill counts as 0.01, so quantity times 0.01 must equal amount
                        // by compareTo, which ignores scale: quantity 10000 gives 100.00, matching
                        // an amount of 100 or 100.00, while an amount of 99 is rejected.
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系", "CdmBizResource_137_1","tmc-cdm-common", new Object[0]));
                    }
                    //判断子票包的数量和子票包结束标识-子票包开始标识+1是否相等
                    long calQuantity = data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1;
                    // The range is inclusive at both ends, so start 1 and end 10000 give 10000 - 1
                    // + 1 = 10000, which must equal the quantity; start 1, end 9999 with quantity
                    // 10000 fails.
                    long quantity = data.getLong("subbillquantity");
                    if (calQuantity != quantity) {
                        throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系", "CdmBizResource_138","tmc-cdm-common", new Object[0]));
                    }
                }
                /**
                 * 母票金额是否引入，如果引入，判断票面金额(子票包金额)是否大于母票金额，否则取票面金额
                 */
                if (Boolean.FALSE.equals(issplit) || EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
                    // Unsplit rows, and split rows without a parent amount, take the face amount
                    // as parent amount; only a split row with an explicit parent amount is
                    // compared, so amount 100 against parent 80 is rejected while 80 against 100
                    // passes.
                    data.put("supperbillamount", data.getBigDecimal("amount"));
                } else if (issplit && amount.compareTo(supperBillAmount) > 0) {
                    throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额",  "CdmBizResource_136_1","tmc-cdm-common", new Object[0]));
                }
                /**
                 * 标准子票包金额
                 */
                //不拆分，标准子票包金额为0.01，子票包相关字段为0
                if (!issplit) {
                    // Unsplit rows get standard amount 0.01 and all sub-bill fields set to 0,
                    // overwriting file values; their subbillrange thus holds 0, which the later
                    // passes never parse because they only read ranges of split rows.
                    data.put("standardbillamount", 0.01);
                    data.put("subbillquantity", 0);
                    data.put("subbillrange", 0);
                    data.put("subbillstartflag", 0);
                    data.put("subbillendflag", 0);
                }
                /**
                 * 能否拆分为是时,票据类型.编码只能为承兑汇票，其他类型报错
                 */
                JSONObject draftBillTypeJSON = data.getJSONObject("draftbilltype");
                // The bill type is required because its settlement type decides whether splitting
                // is allowed and how the duplicate checks filter stored bills.
                if (draftBillTypeJSON == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
                }
               String draftBillTypeNumber = draftBillTypeJSON.getString("number");
                if (StringUtils.isEmpty(draftBillTypeNumber)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%s】不能为空", "CdmBizResource_120", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
                }
                QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
                // Only the first matching cdm_billtype record's settlement type is used below.
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{settlementTypeFilter});
                if (draftBillTypes.length < 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法", "CdmBizResource_121", "tmc-cdm-common", new Object[0]),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_130", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }
                String settlementType = draftBillTypes[0].getString("settlementtype");
                //是否支持拆分
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                //能否拆分为是且票据类型不支持拆分
                if (issplit && !isSupportSplit) {
                    // Splitting is allowed only for the BUSINESS and BANK settlement types; a
                    // split row of any other type fails here.
                    throw new KDBizException(String.format(ResManager.loadKDString("票据类型.编码【%s】能否拆分的值不合法，只有承兑汇票才支持票据拆分", "CdmBizResource_133", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }


            } catch (Exception exc) {
                // Every failure, including lookups that find nothing, becomes this row's message;
                // one without a message is named by its type. The loop continues with the next row.
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                // Only a non-empty message fails the row; it is logged at its start index and
                // removed through the iterator, so the list shrinks without breaking the loop.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        // The same list object is returned, now holding only rows that passed.
        return billdatas;
    }

    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity)
                || EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag);
    }

    //校验重复票号情况
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        //引入的校验
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            // Rows are copied into an array so indices stay fixed while failing rows are removed
            // from the list.
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            for (int i = 0; i < length; i++) {
                // Each row i is compared with every later row i+j+1; for three rows the pairs are
                // (0,1), (0,2) and (1,2), and in each pair the later row is the one rejected.
                for (int j = 0; j < length - 1 - i; j++) {
                    //存放错误信息
                    String errorMessage = null;
                    ImportBillData after = null;
                    try {
                        ImportBillData before = importBillDatas[i];
                        after = importBillDatas[j + i + 1];
                        if (isRepeatImportData(before, after)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]),
                                    after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        // Exceptions from the comparison are caught so one bad pair does not stop
                        // the loop; the later row is failed only when the message is non-empty.
                        errorMessage = exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            logger.log(after.getStartIndex(), errorMessage).fail();
                            // The row is removed from the list only; it stays in the array and is
                            // still compared with the rows after it.
                            checkedBillDatas.remove(after);
                        }
                    }
                }
            }
        }
        return checkedBillDatas;
    }

    //判断待引入的数据是否存在重复
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after) {
        // Two rows are repeats only when all four tests pass: compatible settlement type, same
        // drawer bank account number, same draft bill number, and matching or overlapping sub-bill
        // ranges.
        if (before != null && after != null) {
            JSONObject beforeData = before.getData();
            JSONObject afterData = after.getData();
            //是否为同一结算类型
            boolean isSettlementTypeSame = false;
            //是否为同一银行账号
            boolean isBankAccountNumberSame = false;
            //是否为同一票据号码
            boolean isDraftBillNoSame = false;
            //是否为同一子票包范围
            boolean isSubBillRangeSame = false;
            //当前行的结算类型
            String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
            QFilter beforeSettlementTypeFilter = new QFilter("number", "=", beforeNumber);
            // Each call loads the bill type for both rows, so a batch of n rows costs n(n-1) such
            // loads; 100 rows give 9900.
            DynamicObject[] beforeDraftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{beforeSettlementTypeFilter});
            String beforeSettlementType = beforeDraftBillTypes[0].getString("settlementtype");
            //比较的结算类型
            String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
            QFilter afterSettlementTypeFilter = new QFilter("number", "=", afterNumber);
            DynamicObject[] afterDraftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{afterSettlementTypeFilter});
            String afterSettlementType = afterDraftBillTypes[0].getString("settlementtype");
            //若类型都为承兑汇票或者都为同一种类型
            if (((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue())) &&
                    (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue())))) {
                // BUSINESS and BANK count as one family, so a BUSINESS row and a BANK row can
                // clash; any other type must match exactly.
                isSettlementTypeSame = true;
            } else if (beforeSettlementType.equals(afterSettlementType)) {
                isSettlementTypeSame = true;
            }
            // 出票人账号.银行账号
            String beforeBankAccountNumber = beforeData.getJSONObject("draweraccount").getString("bankaccountnumber");
            String afterBankAccountNumber = afterData.getJSONObject("draweraccount").getString("bankaccountnumber");
            // Both account numbers are present because checkParams rejected rows without one.
            if (beforeBankAccountNumber.equals(afterBankAccountNumber)) {
                isBankAccountNumberSame = true;
            }
            //票据号码
            String beforeDraftBillNo = beforeData.getString("draftbillno");
            String afterDraftBillNo = afterData.getString("draftbillno");
            if (beforeDraftBillNo.equals(afterDraftBillNo)) {
                isDraftBillNoSame = true;
            }
            // issplit is non-null here because checkParams stores false when it is missing.
            boolean beforeIssplit = beforeData.getBoolean("issplit");
            boolean afterIssplit = afterData.getBoolean("issplit");
            if (beforeIssplit && afterIssplit) {
                String beforeSubBillRange = beforeData.getString("subbillrange");
                String afterSubBillRange = afterData.getString("subbillrange");
                // Only the later row's range is parsed here; the earlier row's string goes to
                // isRepeatDraftBillNo, which parses it itself. Ranges 1-100 and 100-200 share 100
                // and count as a repeat.
                Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
                Long  endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
                if (isRepeatDraftBillNo(beforeSubBillRange, startFlag, endFlag)) {
                    isSubBillRangeSame = true;
                }
            } else if (!beforeIssplit && !afterIssplit) {
                // Two unsplit rows that match on the other three tests are repeats, while an
                // unsplit row never clashes with a split row inside the batch.
                isSubBillRangeSame = true;
            } else {
                isSubBillRangeSame = false;
            }
            if (isSettlementTypeSame && isBankAccountNumberSame && isDraftBillNoSame && isSubBillRangeSame) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    //数据库里面存在的重复票号情况
    private void checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        // Each surviving row is compared with registered payable bills in the database, not with
        // other imported rows.
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        while (it.hasNext()) {
            //存放错误信息
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                //当前账户所属银行的银行类别
                String bankAccountNumber = data.getJSONObject("draweraccount").getString("bankaccountnumber");
                QFilter bankAccountNumberFilter = new QFilter("bankaccountnumber", "=", bankAccountNumber);
                DynamicObject[] drawerAccounts = TmcDataServiceHelper.load("bd_accountbanks",
                        "id,bank", new QFilter[]{bankAccountNumberFilter});
                // checkParams already rejected accounts with no bd_accountbanks match, so a first
                // record is expected; the bank category of that account's bank chooses between the
                // two ways of finding stored duplicates.
                DynamicObject bankCate = getBankProperty(drawerAccounts[0],"bank_cate");
                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = data.getBoolean("issplit");
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
                DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{settlementTypeFilter});
                String settlementType = draftBillTypes[0].getString("settlementtype");
                //是否支持拆分
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                // A row with no draft bill number skips the database check and is kept.
                if (StringUtils.isNotEmpty(draftBillNo)) {
                    //已维护银行类别时按银行类别查重，否则按开户行查重
                    if (!Objects.isNull(bankCate)) {
                        //判断结算类型是否是承汇/商汇
                        QFilter typeFilter = null;
                        // Non-acceptance types match stored bills of exactly the same settlement
                        // type, while BUSINESS and BANK rows match stored bills of either, as in
                        // isRepeatImportData.
                        if (!(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
                            //非承兑汇票按结算类型精确匹配
                            typeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
                        } else {
                            //是商汇银汇用in
                            typeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                        }
                        // Stored bills count only when their drawer account's bank has the same
                        // bank category, the draft number is the same, the status is REGISTERED
                        // and the receive-pay type is PAYBILL.
                        QFilter bankFilter = new QFilter("draweraccount.bank.bank_cate.id", "=", bankCate.getPkValue());
                        QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
                        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
                        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                                "id,issplit,subbillrange",
                                new QFilter[]{typeFilter, bankFilter, draftBillNoFilter, draftBillStatusFilter, payBillFilter});
                        //不支持拆分
                        if (!isSupportSplit && payableBills.length > 0) {
                            // A type that cannot be split clashes with any matching stored bill.
                            throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        //支持拆分但能否拆分为否
                        if (isSupportSplit && !issplit && payableBills.length > 0) {
                            // An unsplit row of a splittable type clashes with any matching stored
                            // bill, split or not.
                            throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119","tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        // A stored unsplit bill covers the whole draft, so a split row clashes
                        // with it whatever the ranges.
                        boolean isExistNoSplit = false;
                        for (DynamicObject payableBill : payableBills) {
                            boolean isSplitDb = payableBill.getBoolean("issplit");
                            if (!isSplitDb) {
                                isExistNoSplit = true;
                                break;
                            }
                        }
                        //不拆分的存在
                        if (isSupportSplit && issplit && isExistNoSplit) {
                            throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        //判断子票包范围
                        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                            // The row's own range is parsed once and tested against each stored
                            // bill: stored range 1-100 with row range 50-150 overlaps and fails
                            // the row, while 101-200 does not.
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long  endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject payableBill : payableBills) {
                                String subBillRangeDb = payableBill.getString("subbillrange");
                                if (isRepeatDraftBillNo(subBillRangeDb, startFlag, endFlag)) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                                }
                            }
                        }
                    } else {
                        //未维护银行类别时，按开户行编码前缀判断是否重复
                        if (isExist(drawerAccounts[0],data)) {
                            // Without a bank category the comparison falls back to isExist, which
                            // matches stored bills by the opening bank number prefix instead.
                            throw new KDBizException(String.format(ResManager.loadKDString("不能导入重复的票据号码【%s】", "CdmBizResource_119","tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                    }
                }
            } catch (Exception exc) {
                // A row whose exception has an empty message stays in the list; any other
                // exception fails and removes it.
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
    }

    /**
     * 获取银行信息的相关属性
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName){
        // Returns null when the account or its bank is missing.
        DynamicObject prop = null;
        if(Objects.isNull(drawerAccount)){
            return null;
        }
        DynamicObject bank = drawerAccount.getDynamicObject("bank");
        if(Objects.nonNull(bank)){
            // The bank is reloaded in full by primary key and entity name, so bank properties
            // beyond those loaded with the account can be read; each call costs one database load.
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName());
            prop = bank.getDynamicObject(propName);
        }
        return prop;
    }

    /**
     * 判断是否在数据库里面是否存在重复的情况
     */
    private boolean isExist(DynamicObject drawerAccount,JSONObject data){
        // The opening bank comes from the drawer account's bank; when it is missing the row's
        // drawerbankno is used instead, and with neither the row is not counted as a repeat.
        DynamicObject bebank = getBankProperty(drawerAccount,"bebank");
        //出票人开户行行号
        String drawerBankno = data.getString("drawerbankno");
        //子票包范围
        String subBillRange = data.getString("subbillrange");
        //能否拆分
        boolean isSplit = data.getBoolean("issplit");
        String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
        //票据类型的结算类型
        QFilter settlementTypeFilter = new QFilter("number", "=", draftBillTypeNumber);
        DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{settlementTypeFilter});
        String settlementType = draftBillTypes[0].getString("settlementtype");
        //是否支持拆分
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number = "";
        //开户行为空
        if (Objects.isNull(bebank)) {
            //出票人开户行行号为空
            if (Objects.isNull(drawerBankno)) {
                // With no opening bank and no drawer bank number, there is nothing to compare by, so
                // the row is not a repeat.
                return false;
            } else {
                number = drawerBankno;
            }
        } else {
            //开户行不为空
            number = bebank.getString("number");
        }
        // Only the first three characters are compared, or the whole number when shorter: "12345"
        // gives "123" and "12" stays "12".
        String bankNoPrefix = number.substring(0, Math.min(3, number.length()));
        //结算类型
        QFilter settleMentTypeFilter = null;
        //非承兑汇票按结算类型精确匹配
        if (!(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
            settleMentTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
        } else {//是商汇银汇用in
            settleMentTypeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
        }
        // Unlike the bank category path, the query has no bank filter; the bank match is applied
        // after loading.
        QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        // The drawer account is loaded as well, so that only stored bills whose opening bank
        // number starts with the same prefix are compared below.
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                "id,issplit,subbillrange,draweraccount",
                new QFilter[]{settleMentTypeFilter, draftBillNoFilter,draftBillStatusFilter, payBillFilter});
        // Stored bills are kept only when their drawer account's opening bank number starts with
        // the row's prefix; each bill's bank is reloaded through getBankProperty, one load per
        // bill.
        payableBills = Arrays.stream(payableBills).filter(bill -> {
            DynamicObject bebankFromDB = getBankProperty(bill.getDynamicObject("draweraccount"), "bebank");
            return Objects.nonNull(bebankFromDB) && bebankFromDB.getString("number").startsWith(bankNoPrefix);
        }).toArray(DynamicObject[]::new);
        //不支持拆分
        if (!isSupportSplit && payableBills.length > 0) {
            // The rules that follow match those in checkDBRepeatDraftBillNo, applied to the
            // prefix-filtered bills: any match for a non-splittable type, any match for an unsplit
            // row, any stored unsplit bill for a split row, then overlapping ranges.
            return true;
        }
        //支持拆分但能否拆分为否
        if (isSupportSplit && !isSplit && payableBills.length > 0) {
            return true;
        }
        boolean isExistNoSplit = false;
        for (DynamicObject payableBill : payableBills) {
            boolean isSplitDb = payableBill.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        //不拆分的存在
        if (isSupportSplit && isSplit && isExistNoSplit) {
            return true;
        }
        //判断子票包范围
        if (isSupportSplit && isSplit && StringUtils.isNotEmpty(subBillRange)) {
            // Split rows carry the start-end range built by checkParams; each stored bill is
            // tested for overlap, with its prefix checked again.
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long  endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for (DynamicObject payableBill : payableBills) {
                DynamicObject drawerAccountFromDB = payableBill.getDynamicObject("draweraccount");
                String subBillRangeFrombase = payableBill.getString("subbillrange");
                DynamicObject bebankFromDB = getBankProperty(drawerAccountFromDB,"bebank");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                if (Objects.nonNull(bebankFromDB) && bebankFromDB.getString("number").startsWith(bankNoPrefix) && isSameSubBillRange) {
                    return true;
                }
            }
        }
        // No rule matched, so the row is not a repeat.
        return false;
    }

    //判断子票包范围是否与已有范围重叠
    private boolean isRepeatDraftBillNo(String subBillRangeDb,Long startFlag, Long endFlag){
        // An empty stored range or one without a hyphen never overlaps.
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        } else {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long  endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            // Ranges are inclusive and overlap when the new start lies inside the stored range,
            // the new end lies inside it, or the new range covers it: stored 10-20 against 15-30,
            // 5-12 or 5-25 overlaps, against 21-30 it does not.
            if (!((startFlag >= startFlagDb && startFlag <= endFlagDb) || (endFlag >= startFlagDb && endFlag <= endFlagDb) || (startFlag <= startFlagDb && endFlag >= endFlagDb) )){
                return false;
            } else{
                return true;
            }
        }
    }
}
