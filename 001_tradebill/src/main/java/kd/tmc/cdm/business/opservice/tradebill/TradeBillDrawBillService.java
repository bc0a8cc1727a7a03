/*
 * Completes a batch of draft trade bills by updating the draft bills they reference and then
 * creating, reversing or cleaning up downstream documents. process first moves each linked draft
 * to a status chosen by trade type and saves the drafts. It then derives each trade bill's header
 * transfer status from its entries, checks and pushes endorsement receipts, confirms a source
 * cashier pay bill, and saves the trade bills before running refund offsets, split pushes and
 * deposit deductions. afterProcess records each draft's status on the entries, adds endorsement or
 * discount registration rows, releases draft locks and pushes cashier, deposit, pool-out and
 * pledge documents. Payable bills whose credit was returned in process are kept in a field so that
 * handlerException can undo those returns if the operation fails.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.pool.sync.TradeBillSyncTransBillService;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.allocation.AsyncPushPledgeBill;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.DraftTradeBookJournalBuilder;
import kd.tmc.cdm.common.helper.JournalInfo;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>交易单领用单付款单收款单</p>
 */
public class TradeBillDrawBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TradeBillDrawBillService.class);

    /**
     * Operation keys run on cdm_drafttradebill through pushCasBill; when one fails, PUSHPAYBILL
     * and DEPOSITPUSH delete the cas_paybill records it created, and the other keys delete
     * cas_recbill records.
     */
    public static final String PUSHPAYBILL = "pushpaybill";
    public static final String PUSHRECBILL = "pushrecbill";
    public static final String PUSHPLEDGE = "pushpledge";
    public static final String DEPOSITPUSH = "depositpush";

    /**
     * Used only by pushPayInterestBill; when that push fails, the cas_paybill records it created
     * are deleted.
     */
    public static final String PAYINTERESTPUSH = "payinterestpush";

    /**
     * pushSplitBill picks one of these two keys from the rptype of the first entry's draft,
     * receivable or payable.
     */
    public static final String SPLITPUSHRECBILL = "splitpushrecbill";
    public static final String SPLITPUSHPAYCBILL = "splitpushpaycbill";
    /**
     * Payable bills whose credit limit was returned in process; returnCreditLimit is the only
     * writer, and cancelReturnCreditLimit reads it to undo those returns when the operation fails.
     */
    private List<DynamicObject> successReturnCreditLimitList = new ArrayList<>();


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("transtatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");
        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("collection");
        selector.add("electag");
        selector.add("transtatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("interestday");
        selector.add("discount_days");
        selector.add("rate");
        selector.add("sourcebilltype");
        selector.add("poundage");
        selector.add("refunddesc");
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        //保证金抵扣分录
        selector.add("depositentry");
        // Deposit deduction rows, read by pushGmDepositBill: the dpbillno reference supplies the
        // surety bill id and dpdeductamount the amount to release from it.
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("billno");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Maps each draft's primary key to the trade bill holding it, so the draft loop below can
        // find the trade type and texts to copy; every draft in draftArr is expected to have an
        // entry in this map.
        Map<Object, DynamicObject> draftId2TradeBillMap = TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // The variable is read as a string; only a value that Boolean.parseBoolean accepts as true
        // turns on electronic-update mode, and a missing variable counts as false.
        boolean fromEleUpdate = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        for (DynamicObject draft : draftArr) {
            boolean isSubmitEle = draft.getBoolean("electag");
            // In electronic mode only drafts whose transfer already reported SUCCESS are updated;
            // any other draft is skipped and keeps its status. Paper drafts are forced to SUCCESS
            // here.
            if (isSubmitEle || fromEleUpdate) {
                String transStatus = draft.getString("draftbilltranstatus");
                if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                    continue;
                }
            } else {
                draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
            }
            DynamicObject tradeBill = draftId2TradeBillMap.get(draft.getPkValue());
            String tradeType = tradeBill.getString("tradetype");
            // The new draft status depends on the trade type: release of pledge restores the
            // status held before the pledge, retrieve goes back to REGISTERED, and every other
            // type maps through DraftBillStatusEnum.getValue.
            String draftStatus = "";
            if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)) {
                //如果是解押，需要找到之前的交易单，以及曾经的票据状态
                DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "tradetype,entrys.oldstatus,entrys.draftbill,createtime", new QFilter[]{new QFilter("entrys.draftbill.id", "in", new Object[]{draft.getPkValue()}), new QFilter("tradetype", "!=", DraftTradeTypeEnum.RLSPLEDGE.getValue()), new QFilter("billstatus", QCP.equals, "C")}, "createtime desc");
                DynamicObjectCollection entrys = tradeBills[0].getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    if (draft.getPkValue().equals(entry.getDynamicObject("draftbill").getPkValue())) {
                        draftStatus = entry.getString("oldstatus");
                        break;
                    }
                }
                // Releasing a pledge clears the pledge end date. Drafts of medium "2", the value
                // the code elsewhere treats as electronic, also get their electronic status set to
                // pledge-released.
                draft.set("pledgeenddate", null);
                if("2".equals(draft.getDynamicObject("draftbilltype").getString("billmedium"))){
                    draft.set("eledraftstatus","relasepledgesigned");
                }
            } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)) {
                draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
            } else {
                draftStatus = DraftBillStatusEnum.getValue(tradeType);
            }
            // Pay-interest sets only the ispayinterest flag, so the draft keeps its current
            // draftbillstatus.
            if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
                //付息不用写票据状态
                draft.set("ispayinterest","1");
            }
            if(!DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
                draft.set("draftbillstatus", draftStatus);
            }
            //质押的时候要写入单据本身质押到期日期
            if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                draft.set("pledgeenddate", tradeBill.getDate("pledgeenddate"));
            }
            //背书人
            String beendorsor = tradeBill.getString("beendorsortext");
            if (!EmptyUtil.isEmpty(beendorsor)) {
                draft.set("beendorsor", beendorsor);
            }
            //领用对方
            String recBodyName = tradeBill.getString("recbodyname");
            if (EmptyUtil.isNotBlank(recBodyName)) {
                draft.set("recbody", recBodyName);
            }
            // The trade bill's description always overwrites the draft's use field, even when the
            // description is empty.
            draft.set("use", tradeBill.get("description"));

            // 清算类型【支付】，反写授信信息
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                // For payoff the draft's key is loaded as a cdm_payablebill. Credit is returned
                // only when the payable bill holds a credit limit, and a failed return throws and
                // aborts the whole batch.
                DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
                DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
                if (!Objects.isNull(creditLimit)) {
                    returnCreditLimit(payableBill);
                }
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                // Refund marks the draft as refunded and copies the reason; endorse clears the
                // refund flag so that a later refund can be told apart.
                draft.set("isrefund", "1");
                draft.set("refunddesc", tradeBill.getString("refunddesc"));
            } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                draft.set("isrefund", "0");
            }
        }
        // All drafts are saved in one call after the loop; drafts skipped in electronic mode are
        // saved unchanged.
        TmcDataServiceHelper.save(draftArr);

        for (DynamicObject data : dataEntities) {
            boolean isSubmitEle = data.getBoolean("electag");
            // Non-electronic trade bills always end with a SUCCESS header. In electronic mode the
            // header starts from its stored value and is then replaced from the entry statuses.
            String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
            if (isSubmitEle || fromEleUpdate) {
                headTransStatus = data.getString("draftbilltranstatus");
                boolean hasFailedRec = false;
                boolean hasSuccessRec = false;
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    String transStatus = entry.getString("transtatus");
                    if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                        hasSuccessRec = true;
                    } else if (DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                        hasFailedRec = true;
                    }
                }
                // Example: entries SUCCESS and FAILING give PORSUCCESS; only FAILING entries give
                // FAILING and clear electag; entries that are neither SUCCESS nor FAILING leave
                // the stored header status as it was.
                if (hasFailedRec && hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                } else if (hasFailedRec) {
                    headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                    data.set("electag", "0");
                } else if (hasSuccessRec) {
                    headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                }
                String sourceType = data.getString("sourcebilltype");
                // The allocation write-back runs only when at least partial success was reached,
                // so a wholly failed electronic transfer never syncs the allocation bill.
                if (!DraftTranStatusEnum.FAILING.getValue().equals(headTransStatus)) {
                    // 资金调度回写票据调拨申请单
                    if ("cdm_draftallocation".equals(sourceType)) {
                        // No allocation bill to write back to aborts the operation.
                        boolean isSuccess = new TradeBillSyncTransBillService(data).sync();
                        if (!isSuccess) {
                            throw new KDBizException(
                                    ResManager.loadKDString("票据调度单同步失败", "TradeBillDrawBillService_0", "tmc-cdm-business", new Object[0]));
                        }
                    }
                }
            } else {
                // In paper mode every entry is marked SUCCESS so that the entry and header
                // statuses agree.
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                }
            }
            data.set("draftbilltranstatus", headTransStatus);

            // 背书\贴现\托收时，电子票据重新计算拆分比例下金额
            String tradeType = data.getString("tradetype");
            boolean needReCalcAmount = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)
                    || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                    || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType);
            // Amounts are recalculated only in the electronic modes; paper endorse, discount and
            // collect keep the amounts already on the bill.
            if ((isSubmitEle || fromEleUpdate) && needReCalcAmount) {
                TradeBillAmountHelper.calcTradeBillAmount(data);
            }

            // The checks and pushes below run only for paper endorsements with a resolvable
            // company id; electronic submissions and electronic updates skip this block.
            Long companyId = PayableBillHelp.getCompanyIdByBeen(data);
            logger.info("companid is that:"+ SerializationUtils.toJsonString(companyId));
            if(EmptyUtil.isNoEmpty(companyId) && DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && !isSubmitEle && !fromEleUpdate) {
                // The duplicate check and the pushrece push run when the company's
                // isreceiveoppnote parameter is on or the operation variable autoallocation is
                // "true".
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isreceiveoppnote");
                String autoAllocationStr = (String) this.getOperationVariable().get("autoallocation");
                boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
                if (isReceiveOppNote || autoAllocation) {
                    DynamicObjectCollection selectedReceivableBills = data.getDynamicObjectCollection("entrys");
                    String selectFields = "id,subbillrange";
                    for (DynamicObject selectedReceivableBill : selectedReceivableBills) {
                        boolean isSplit = selectedReceivableBill.getDynamicObject("draftbill").getBoolean("issplit");
                        String draftBillNo = selectedReceivableBill.getDynamicObject("draftbill").getString("draftbillno");
                        QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter noteNoFilter = new QFilter("draftbillno", "=", draftBillNo);
                        DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill",
                                selectFields, new QFilter[] { statusFilter, noteNoFilter});
                        // An unsplit draft is rejected if any registered receivable bill has the
                        // same draft number. A split draft is rejected only when its subbillrange,
                        // in "start-end" form, overlaps one of theirs.
                        if(!isSplit && recBillColl.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s已存在相同票据号且状态为已登记的票据。", "TradeBillDrawBillService_1", "tmc-cdm-business", new Object[0]),
                                    data.getDynamicObject("company").getString("name")));
                        }else if(isSplit && recBillColl.size() > 0) {
                            String subBillRange = selectedReceivableBill.getDynamicObject("draftbill").getString("subbillrange");
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject receivableBill : recBillColl) {
                                String subBillRangeFrombase = receivableBill.getString("subbillrange");
                                if(isRepeatDraftBillNo(subBillRangeFrombase,startFlag,endFlag)){
                                    throw new KDBizException(String.format(ResManager.loadKDString("%s已存在相同票据号且状态为已登记的票据。", "TradeBillDrawBillService_1", "tmc-cdm-business", new Object[0]),
                                            data.getDynamicObject("company").getString("name")));
                                }
                            }
                        }
                    }
                    // Pushes receivable documents for this one trade bill, and only after every
                    // entry has passed the duplicate check.
                    TmcOperateServiceHelper.execOperate("pushrece", "cdm_drafttradebill"
                            , new DynamicObject[] { data }, OperateOption.create());
                }
                boolean isGenerateCasBill = DraftHelper.getCdmParameterBoolean(companyId, "isgeneratecasbill");
                String sourceStr = data.getString("source");
                // A cashier pay bill and receipt are generated only for trade bills created by
                // draft allocation, that is with a sourcebillid and source cdm-draftallocate, and
                // only when isgeneratecasbill is on for the company.
                boolean isFromBillSch = !EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cdm-draftallocate".equals(sourceStr);
                logger.info("isGenerateCasBill"+isGenerateCasBill+"and isFromBillSch :"+isFromBillSch);
                if (isGenerateCasBill && isFromBillSch) {
                    this.generateCasBill(data);
                }
            }
            //确认已付款，票据付款后更新付款单的状态为已付款
            String src = data.getString("source");
            String billno = data.getString("billno");
            logger.info("billno is:"+billno);
            // A trade bill raised from cashier (source cas) carries the cashier pay bill id in
            // sourcebillid, so that bill is paid here.
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src) ) {
                Date bizFinishDate = data.getDate("bizdate");
                boolean isEle = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                logger.info("isSubmitEle is:"+isSubmitEle+",isEle:"+isEle);
                // The finish date is set in both branches: electronic submissions of medium "2"
                // use the current time and store it on the trade bill, and all others use the
                // stored bizfinishdate. The bizdate read above is always overwritten.
                if (isSubmitEle && isEle){
                    bizFinishDate = new Date();
                    data.set("bizfinishdate", bizFinishDate);
                } else {
                    bizFinishDate = data.getDate("bizfinishdate");
                }
                logger.info("bizFinishDate is:"+bizFinishDate);
                // The trade bill id is passed as the draftbillno argument of genPurPay.
                genPurPay(data.getString("sourcebillid"),data.getString("id"),bizFinishDate);
            }
        }
        // Saves header statuses, entry statuses, recalculated amounts and any new bizfinishdate
        // before the follow-up pushes below.
        TmcDataServiceHelper.save(dataEntities);
        for (DynamicObject data : dataEntities) {
            boolean isRefund = DraftTradeTypeEnum.REFUND.getValue().equals(data.getString("tradetype"));
            boolean isBillSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(data.getString("tradetype"));
            boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            if (isRefund && entrys != null) {
                // 退款拆分到明细
                this.redOrderOffset(data.getLong("id"), entrys);
            }
            if (isBillSplit) {
                // 票据拆分下推单据
                String rpType = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getString("rptype");
                boolean isRec = rpType.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue());
                this.pushSplitBill(data, isRec);
            }
            if(isPayOff){
                // Deposit deduction documents are pushed only for payoff trade bills that have
                // depositdeduct set.
                boolean isDepositDeduct = data.getBoolean("depositdeduct");
                if(isDepositDeduct){
                   this.pushGmDepositBill(data);
                }
            }
        }
    }

    /**
     * 重票拆分单据号重复校验
     * @param subBillRangeDb
     * @param startFlag
     * @param endFlag
     * @return
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long  startFlag,long  endFlag) {
        // Returns true when the range stored on a receivable bill overlaps the range being
        // received. A stored value that is empty or has no dash never counts as overlapping.
        // Example: new 10-20 against stored 15-30 overlaps because 20 falls inside it, while new
        // 31-40 does not.
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
        boolean isRepeat;
        // The three tests cover the start inside the stored range, the end inside it, and the new
        // range enclosing it, which together cover every overlap of closed ranges.
        if ((startFlag>=startFlagDb && startFlag<=endFlagDb)
                ||(endFlag>=startFlagDb && endFlag<=endFlagDb)
                ||(startFlag<=startFlagDb && endFlag>=endFlagDb)) {
            isRepeat = true;
        }else {
            isRepeat = false;
        }
        return isRepeat;
    }

    /**
     * 退款冲抵，同时更新每一条付款单的实付金额
     *
     * @param draftTradeBillId
     * @param entrys
     */
    private void redOrderOffset(Long draftTradeBillId, DynamicObjectCollection entrys) {
        // paybillIdMap maps draft id to a map from pay bill id to actual paid amount, which starts
        // at zero; draftBillMap holds each draft's amount. Drafts with no linked cas_paybill are
        // left out of both maps.
        Map<Long, Map<Long, BigDecimal>> paybillIdMap = new HashMap<>(0);
        Map<Long, BigDecimal> draftBillMap = new HashMap<>(0);
        entrys.stream()
                .map(item -> item.getDynamicObject("draftbill"))
                .forEach(draftBill -> {
                    Long draftBillId = draftBill.getLong("id");
                    List<Long> draftPayBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    if (draftPayBillIds.size() > 0) {
                        paybillIdMap.put(draftBillId, draftPayBillIds.stream().collect(Collectors.toMap(key -> key, value -> BigDecimal.ZERO)));
                        draftBillMap.put(draftBillId, draftBill.getBigDecimal("amount"));
                    }
                });
        // Pay bill ids are collected across all drafts into a set, so a pay bill linked to several
        // drafts is loaded and reversed only once.
        Set<Long> paybillIds = paybillIdMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
        if (paybillIds.size() < 1) {
            return;
        }
        DynamicObject[] paybills = BusinessDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        if (paybills.length < 1) {
            return;
        }
        Map<Long, DynamicObject> newPayBillMap = new HashMap<>(0);
        for (DynamicObject oldPayBill : paybills) {
            //不管1对1，还是1对多，不管是新逻辑，还是老逻辑，统一认为是1对1
            DynamicObject newPayBill = CasHelper.dealReverse(oldPayBill);
            if(newPayBill != null){
                newPayBill.set("sourcebilltype", "cdm_drafttradebill");
                newPayBill.set("sourcebillid", draftTradeBillId);

                newPayBillMap.put(oldPayBill.getLong("id"), newPayBill);

                // The reversed bill's actpayamt is written into every draft map that lists it,
                // giving each draft the total paid through its pay bills.
                paybillIdMap.values()
                        .stream().forEach(item -> {
                            if (item.containsKey(oldPayBill.getLong("id"))) {
                                item.put(oldPayBill.getLong("id"), oldPayBill.getBigDecimal("actpayamt"));
                            }
                        });
            }

        }
        //1对1与1对多合并一起走
        for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
            // Each map holds at least one pay bill, so the reduce always has a value. When the
            // draft amount is at least the total, the reversal stays at full value; this also
            // avoids dividing by a zero total.
            BigDecimal draftBillAmount = draftBillMap.get(paybillMap.getKey());
            BigDecimal payBillAmount = paybillMap.getValue().values().stream().reduce(BigDecimal::add).get();
            if (draftBillAmount.compareTo(payBillAmount) >= 0) {
                //不是冲抵，而是全部退款红单，不需要拆分
                continue;
            }
            // Example: draft 100 against one pay bill paid 300 gives ratio 0.33, rounded down to
            // two places, and tail = -(100 - 300 × 0.33) = -1. The reversal's actpayamt, localamt,
            // dpamt and dplocalamt are each multiplied by 0.33 and then have -1 added.
            BigDecimal payBillAmountProportion = draftBillAmount.divide(payBillAmount, 2, BigDecimal.ROUND_DOWN);
            BigDecimal draftBillTail = draftBillAmount.subtract(payBillAmount.multiply(payBillAmountProportion)).negate();
            paybillMap.getValue().keySet().stream().forEach(item -> {
                DynamicObject newPayBill = newPayBillMap.get(item);
                if (newPayBill != null) {
                    DynamicObjectCollection draftBill = newPayBill.getDynamicObjectCollection("draftbill");
                    //一个付款单，只有退款的那个票据单号才是退款的
                    draftBill.removeIf(d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey());
                    newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").multiply(payBillAmountProportion).add(draftBillTail));
                    // The fee and all entry amounts are scaled by the ratio only, and the tail is
                    // not added to them.
                    newPayBill.set("fee", newPayBill.getBigDecimal("fee").multiply(payBillAmountProportion));
                    newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").multiply(payBillAmountProportion).add(draftBillTail));

                    DynamicObjectCollection newPayBillEntrys = newPayBill.getDynamicObjectCollection("entry");
                    newPayBillEntrys.forEach(entry -> {
                        entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").multiply(payBillAmountProportion));
                        entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").multiply(payBillAmountProportion));
                        entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").multiply(payBillAmountProportion));
                        entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").multiply(payBillAmountProportion));
                        entry.set("e_actamt", entry.getBigDecimal("e_actamt").multiply(payBillAmountProportion));
                        entry.set("e_localamt", entry.getBigDecimal("e_localamt").multiply(payBillAmountProportion));
                        entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").multiply(payBillAmountProportion));
                        entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").multiply(payBillAmountProportion));
                        // The unsettled amount is set to the scaled payable amount, so the entry
                        // shows nothing settled.
                        entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
                    });
                    // Rounding can leave the header and the entries apart. Example: header 33.00
                    // against entries 16.50 + 16.49 gives a 0.01 tail, which goes onto the first
                    // entry's payable and actual amounts. The bill needs at least one entry.
                    BigDecimal payBillTail = newPayBill.getBigDecimal("actpayamt").subtract(newPayBillEntrys.stream().map(entry -> entry.getBigDecimal("e_actamt")).reduce(BigDecimal::add).get());
                    if (BigDecimal.ZERO.compareTo(payBillTail) != 0) {
                        final DynamicObject entry = newPayBillEntrys.get(0);
                        entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").add(payBillTail));
                        entry.set("e_actamt", entry.getBigDecimal("e_actamt").add(payBillTail));
                        entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
                    }
                }
            });
        }
        if (newPayBillMap.size() > 0) {
            // The reversals and their links are saved in a separate transaction. Any failure rolls
            // that transaction back and is rethrown as a business exception, which aborts the
            // operation.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(newPayBillMap.values().toArray(new DynamicObject[0]));
                    List<Long> newPayBillIds = new ArrayList<>(0);
                    for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
                        paybillMap.getValue().keySet().stream().filter(item -> newPayBillMap.containsKey(item))
                                .forEach(item -> newPayBillIds.add(newPayBillMap.get(item).getLong("id")));
                    }
                    if (newPayBillIds.size() > 0) {
                        // The reversal pay bills are linked as downstream bills of this trade bill
                        // in the cas database route, so they can be traced back to the refund.
                        BotpHelper.saveRelation(DBRouteConst.cas,
                                "cdm_drafttradebill",
                                draftTradeBillId,
                                "cas_paybill",
                                newPayBillIds);
                    }
                } catch (Exception e) {
                    logger.error("Exception:", e);
                    handle.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    /**
     * 背书，出池
     */
    private void poolOut(DynamicObject data) {
        // Only drafts that belong to a bill pool are pushed out; if none of the entries has a
        // pool, nothing is done.
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        Object[] draftBillIds = entrys.stream().map(row -> row.getDynamicObject("draftbill")).filter(Objects::nonNull)
                .filter(draft -> Objects.nonNull(draft.getDynamicObject("billpool"))).map(DataEntityBase::getPkValue).toArray();
        if (draftBillIds.length == 0) {
            return;
        }
        // If the pushout operation fails, its decoded error is thrown. On success the pool
        // business bills are found by their sourcebillid matching the drafts.
        OperationResult pushResult = OperateServiceHelper.execOperate("pushout", "cdm_receivablebill", draftBillIds, OperateOption.create());
        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id", sourceBillFilter.toArray());
            if (outBills == null) {
                throw new KDBizException(ResManager.loadKDString("票据下推的出池申请单为空。", "TradeBillDrawBillService_2", "tmc-cdm-business", new Object[0]));
            }
            OperationResult result = null;
            try {
                OperateOption operateOption = OperateOption.create();
                Object[] outBillIds = Arrays.stream(outBills).map(DataEntityBase::getPkValue).toArray();
                // Submit and audit failures are only logged and do not stop the operation;
                // exceptions are logged and rethrown.
                result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
                if (result.isSuccess()) {
                    // All entry drafts are locked, including those without a pool, and the lock is
                    // held by the first pool business bill that submitted successfully; the audit
                    // runs after the lock is taken.
                    List<Long> needLockDrafts = entrys.stream().map(row -> row.getDynamicObject("draftbill")).filter(Objects::nonNull)
                            .map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
                    Long outBillId = (Long) result.getSuccessPkIds().get(0);
                    this.lockDrafts(needLockDrafts, outBillId);
                    result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                    if (!result.isSuccess()) {
                        logger.info("出池申请保存审核失败。");
                    }
                } else {
                    logger.info("出池申请保存提交失败。");
                }
            } catch (Exception e) {
                logger.error("出池申请保存提交审核异常。", e);
                throw e;
            }
        } else {
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(pushResult));
        }
    }

    /**
     * Builds one lock record that names the pool business bill as the holder and puts the drafts
     * in its lock list, not its release list.
     */
    private void lockDrafts(List<Long> needLockDrafts, Long outBillId) {
        List<DraftLockInfo> lockDraftList = new ArrayList<>();
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(outBillId);
        draftLockInfo.setSourceBillType("cdm_billpoolbiz");
        draftLockInfo.setLockBillIdList(needLockDrafts);
        lockDraftList.add(draftLockInfo);
        LockDraftHelper.releaseOrLockDrafts(lockDraftList);
    }


    private void generateCasBill(DynamicObject data) {

        // Pushes the trade bill to a cashier pay bill, and the first entry's draft, as a
        // receivable bill, to a cashier receipt, using fixed conversion rule ids.
        DynamicObject[] paymentBills = BotpHelper.pushByRule(data, "cas_paybill", "1292067123941645312");
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        DynamicObject draftBill = entrys.get(0).getDynamicObject("draftbill");
        DynamicObject recDraftBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_receivablebill");
        DynamicObject[] recBills = BotpHelper.pushByRule(recDraftBill, "cas_recbill", "1292117912768779264");

        // Both documents are saved in one new transaction, and only when both pushes produced
        // bills; if either push is empty, nothing is saved. Failures roll back and are rethrown.
        if (paymentBills.length > 0 && recBills.length > 0) {
            try (final TXHandle tx = TX.requiresNew()) {
                try {
                    OperateServiceHelper.execOperate("drafttradesave", "cas_paybill", paymentBills, OperateOption.create());
                    OperateServiceHelper.execOperate("save", "cas_recbill", recBills, OperateOption.create());
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("下推保存付款单和收款单失败。", e);
                    throw e;
                }
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        this.cancelReturnCreditLimit();
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        ArrayList<DynamicObject> pushDataEntities = new ArrayList<>();
        List<DraftLockInfo> draftLockInfos = new ArrayList<>();
        List<Object> depositPushList = new ArrayList<>();
        boolean fromEleUpdate = Boolean.parseBoolean((String) this.operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // Only drafts that record a lock holder (locksourcebillid) are released later.
        Set<Long> draftArrSet = Arrays.stream(draftArr).filter(item -> EmptyUtil.isNoEmpty(item.getString("locksourcebillid"))).map(o -> o.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject data : dataEntities) {
            boolean isSubmitEle = data.getBoolean("electag");
            String tradeStatus = data.getString("draftbilltranstatus");
            String tradeType = data.getString("tradetype");
            // Skipped only when the trade bill is in electronic mode and its header is FAILING;
            // paper bills and electronic bills with any success go on.
            if (!(isSubmitEle || fromEleUpdate) || !DraftTranStatusEnum.FAILING.getValue().equals(tradeStatus)) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    String transStatus = entry.getString("transtatus");
                    // In electronic mode only successful entries get their earlier status and
                    // registration rows; failed entries are left untouched.
                    if ((isSubmitEle || fromEleUpdate) && !DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                        continue;
                    }
                    // Stores the draft status read from the trade bill's draft reference. A later
                    // release-pledge trade bill reads this value back to restore the draft.
                    entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
                    // 背书生成背书登记表
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                        genEndorseInfo(data, entry.getDynamicObject("draftbill").getLong("id"));
                    } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                        genNoteDiscountInfo(data, entry.getDynamicObject("draftbill").getLong("id"));
                    }

                }
                Long orgId = (Long) data.getDynamicObject("company").getPkValue();
                String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
                // The trade bill is queued for cashier pushes when its settlement type is enabled
                // for the company: bank or business drafts with isdraft, promissory notes with
                // ispromissorynote, cheques with ischeck.
                if ((StringUtils.equals(SettleMentTypeEnum.BANK.getValue(), settlementtype) || StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(), settlementtype)) && DraftHelper.getCdmParameterBoolean(orgId, "isdraft")) {
                    pushDataEntities.add(data);
                } else {
                    if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype) && DraftHelper.getCdmParameterBoolean(orgId, "ispromissorynote")) {
                        pushDataEntities.add(data);
                    } else if (StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(), settlementtype) && DraftHelper.getCdmParameterBoolean(orgId, "ischeck")) {
                        pushDataEntities.add(data);
                    }
                }

                // Since && binds tighter than ||, locks are released unless the bill was queued
                // for cashier pushes and is a payoff or a refund; those keep their locks. Example:
                // an endorse bill always releases, while a queued payoff does not.
                if (!pushDataEntities.contains(data) || !tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue()) && !tradeType.equals(DraftTradeTypeEnum.REFUND.getValue())) {
                    List<Long> newDraftIds = new ArrayList<>(10);
                    List<Long> draftIds = entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")) && draftArrSet.contains(o.getDynamicObject("draftbill").getLong("id")))
                            .map(p -> p.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                    for (Long draftId : draftIds) {
                        // A draft stays locked when a cashier document refers to it on a payoff,
                        // or when a receipt refers to it on any trade type.
                        if (tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue()) && LockDraftHelper.draftIsQuoteCas(draftId)
                                || LockDraftHelper.draftIsQuoteRec(draftId)) {
                            continue;
                        }

                        newDraftIds.add(draftId);
                    }
                    if (newDraftIds.size() > 0) {
                        DraftLockInfo draftLockInfo = new DraftLockInfo();
                        draftLockInfo.getReleaseBillIdList().addAll(newDraftIds);
                        draftLockInfo.setSourceBillId(data.getLong("id"));
                        draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
                        draftLockInfos.add(draftLockInfo);
                    }
                }

                // 清算类型【支付】且勾选【保证金】的单据，记录下来用于保证金下推
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && data.getBoolean("deposit")) {
                    depositPushList.add(data.getPkValue());
                }
            }


        }
        // Saves the oldstatus values written above.
        TmcDataServiceHelper.save(dataEntities);

        String autoAllocationStr = (String) this.getOperationVariable().get("autoallocation");
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        // When the autoallocation variable is "true", no lock is released.
        if (!CollectionUtils.isEmpty(draftLockInfos) && !autoAllocation) {
            LockDraftHelper.releaseOrLockDrafts(draftLockInfos);
        }
        this.pushCasBill(pushDataEntities.toArray(new DynamicObject[0]));

        // 清算类型【支付】且勾选【保证金】的单据，下推保证金付款单
        if (!CollectionUtils.isEmpty(depositPushList)) {
            // depositPushList holds payoff trade bills with the deposit flag, collected in the
            // loop above.
            depositPushPayBill(depositPushList);
        }

        List<Object> pushPledgeList = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String sourceBillType = data.getString("sourcebilltype");
            String tradeType = data.getString("tradetype");
            // Endorsements that came from a cashier pay bill are taken out of the bill pool.
            if (Objects.equals(DraftTradeTypeEnum.ENDORSE.getValue(), tradeType) && Objects.equals(sourceBillType, "cas_paybill")) {
                this.poolOut(data);
            }
            boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue().equals(data.getString("tradetype"));
            if (isPledge) {
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isAutoGenPledge = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if (isAutoGenPledge) {
                    pushPledgeList.add(data.getPkValue());
                }
            }
        }


        try {
            if (pushPledgeList.size() > 0) {
                // Pledge bills are generated asynchronously on a thread pool. Errors in submitting
                // the task are only logged, and the operation does not wait for the pledge bills.
                ThreadPools.executeOnce("synpushPledge", new AsyncPushPledgeBill(pushPledgeList.toArray(new Object[0])));

            }
        } catch (Exception e) {
            logger.error("pushPledge error:" + e);
        }

        this.deleteGmPledgeData(dataEntities);
        logger.info("end that");

    }

    private void deleteGmPledgeData(DynamicObject[] dataEntities) {

        try{
            List<String> pledgeList = new ArrayList<>();
            for (DynamicObject data : dataEntities) {
                boolean isRlsPledge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(data.getString("tradetype"));
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isAutoGenPledge = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if (isRlsPledge && isAutoGenPledge) {
                    List<String> draftBillNos = data.getDynamicObjectCollection("entrys").stream()
                            .map(row -> row.getDynamicObject("draftbill").getString("draftbillno"))
                            .collect(Collectors.toList());
                    pledgeList.addAll(draftBillNos);
                }
            }
            logger.info("pledgeList size is:" + pledgeList.size());
            if (!CollectionUtils.isEmpty(pledgeList)){
                // 删除由票据交易单生成的暂存状态质押单
                try (final TXHandle tx = TX.requiresNew()) {
                    QFilter billSourceFilter = new QFilter("billsource", QCP.equals, "cdm_drafttradebill");
                    QFilter pledgeNameFilter = new QFilter("pledgename", QCP.in, pledgeList);
                    QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "A");
                    DynamicObject[] pledgebillArr = BusinessDataServiceHelper.load("gm_pledgebill", "id",
                            new QFilter[]{billSourceFilter, pledgeNameFilter, billStatusFilter});
                    Set<Object> pledgeIds = Arrays.stream(pledgebillArr).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    OperateOption option = OperateOption.create();
                    // The cdm_drafttradebill_ignore variable is passed with each delete these
                    // methods run on downstream bills.
                    option.setVariableValue("cdm_drafttradebill_ignore","1");
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete",  "gm_pledgebill",
                            pledgeIds.toArray(), option, true);
                    if(operationResult.isSuccess()){
                        logger.info("is success"+operationResult.getSuccessPkIds());
                    }else{
                        logger.info("delete is error"+operationResult.getSuccessPkIds());
                    }
                }
            }
        }catch (Exception e) {
            logger.info("delete is e" + e);
        }
    }

    public void genPurPay(String sourceBillId, String draftbillno,Date bizFinishDate) {
        // Runs in its own transaction. sourceBillId must be numeric, or Long.valueOf throws. A pay
        // bill that is already PAYED is left alone. The trade bill id is passed both as
        // draftbillno and as endorse, and the finish date as yyyy-MM-dd.
        try (final TXHandle tx = TX.requiresNew()) {
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(sourceBillId))});
            if (payBills.length > 0) {
                List<Long> ids = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                        ids.add(payBill.getLong("id"));
                    }
                }
                if (!ids.isEmpty()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("draftbillno",draftbillno);
                    option.setVariableValue("endorse",draftbillno);
                    option.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                    TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), option);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown, so the trade bill operation fails with it.
            logger.error("确认付款出现异常。", e);
            throw e;
        }
    }

    /**
     * 保证金转付款
     *
     * @param depositPushList pk list
     */
    private void depositPushPayBill(List<Object> depositPushList) {
        // Uses the payoff trade-type option and adds deposit = "true" before running DEPOSITPUSH
        // on all the collected trade bills in one call.
        OperateOption operateOption = this.getOperateOption();
        operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));

        this.pushCasBill(DEPOSITPUSH, depositPushList.toArray(), operateOption);

    }

    private void pushCasBill(DynamicObject[] dataEntities) {
        // Only discount, collect, payoff and pay-interest trade bills are pushed; every other
        // queued type is dropped here.
        List<String> legalType = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(),
                DraftTradeTypeEnum.COLLECT.getValue(), DraftTradeTypeEnum.PAYOFF.getValue(),
                DraftTradeTypeEnum.PAYINTEREST.getValue());
        Map<String, List<DynamicObject>> typeMap = Arrays.stream(dataEntities)
                .filter(o -> legalType.contains(o.getString("tradetype")))
                .collect(Collectors.groupingBy(o -> o.getString("tradetype")));
        // Discount and collect trade bills are pushed together as cashier receipts in one
        // PUSHRECBILL call with a default option.
        List<Object> pushRecBillIdList = Stream
                .of(typeMap.get(DraftTradeTypeEnum.DISCOUNT.getValue()),
                        typeMap.get(DraftTradeTypeEnum.COLLECT.getValue()))
                .filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        List<DynamicObject> pushPayingBillList = typeMap.get(DraftTradeTypeEnum.PAYOFF.getValue());
        List<DynamicObject> payInterestBillList = typeMap.get(DraftTradeTypeEnum.PAYINTEREST.getValue());
        if (!CollectionUtils.isEmpty(pushRecBillIdList)) {
            this.pushCasBill(PUSHRECBILL, pushRecBillIdList.toArray(), OperateOption.create());
        }

        if (!CollectionUtils.isEmpty(pushPayingBillList)) {
            Iterator<DynamicObject> iterator = pushPayingBillList.iterator();
            List<DynamicObject> pushBanks = new ArrayList<DynamicObject>();
            // Payoff bills whose company has ispushpay on and that pass checkFromCas are taken off
            // the push list and booked through the cashier book service as journals.
            while (iterator.hasNext()) {
                DynamicObject tradeBill = iterator.next();
                DynamicObject company = tradeBill.getDynamicObject("company");
                if (company != null) {
                    boolean isPushPay = DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay");
                    if (isPushPay) {
                        boolean checkFromCas = this.checkFromCas(tradeBill);
                        if (checkFromCas) {
                            pushBanks.add(tradeBill);
                            iterator.remove();
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(pushBanks)) {
                List<JournalInfo> bankJournals = DraftTradeBookJournalBuilder.doJournalInfoList(pushBanks);
                if (!EmptyUtil.isEmpty(bankJournals)) {
                    DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "book",
                            new Object[] { SerializationUtils.toJsonString(bankJournals) });
                }
            }

            // Payoff bills whose deposit amount equals the full amount are not pushed as pay
            // bills. Example: amount 1000 with deposit 1000 is dropped, and deposit 400 is pushed.
            pushPayingBillList.removeIf((bill) -> {
                return Objects.equals(bill.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue())
                        && bill.getBigDecimal("depositamount").compareTo(bill.getBigDecimal("amount")) == 0;

            });

            if (!CollectionUtils.isEmpty(pushPayingBillList)) {
                this.pushCasBill(PUSHPAYBILL, pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(), this.getOperateOption());
            }
        }

        if (!CollectionUtils.isEmpty(payInterestBillList)) {
            // Each pay-interest trade bill is pushed on its own, so one failure does not affect
            // the others.
            for (DynamicObject payInterest : payInterestBillList) {
                this.pushPayInterestBill(payInterest);
            }
        }

    }

    /**
     * Each call returns a new option carrying tradetype = payoff, so changes made to it by
     * depositPushPayBill do not reach other pushes.
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
        return operateOption;
    }

    /**
     * True only for a trade bill with exactly one entry whose draft came from cashier (source cas)
     * or is referred to by a cashier document; trade bills with several entries always return
     * false.
     */
    private boolean checkFromCas(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        if (entrys != null && entrys.size() == 1) {
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null) {
                Long draftId = draftBill.getLong("id");
                if ("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void pushCasBill(String pushOpKey, Object[] pkIds, OperateOption operateOption) {
        // Runs the push in a new transaction without throwing. On failure it treats the result's
        // success ids as the created target bills, deletes them, logs any it could not delete, and
        // then throws the decoded error.
        try (final TXHandle tx = TX.requiresNew()) {
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(pushOpKey,
                    "cdm_drafttradebill", pkIds, operateOption);
            if (!result.isSuccess()) {
                List<Object> successPkIds = result.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    String entityName;
                    option.setVariableValue("cdm_drafttradebill_ignore","1");
                    if (PUSHPAYBILL.equals(pushOpKey) || DEPOSITPUSH.equals(pushOpKey)) {
                        entityName = "cas_paybill";
                    } else {
                        entityName = "cas_recbill";
                    }
                    OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete",
                            entityName, successPkIds.toArray(), option);
                    if (!deleteResult.isSuccess()){
                        // Example: success ids [a, b] and delete successes [a] leave b, which is
                        // logged as not deleted.
                        successPkIds.removeAll(deleteResult.getSuccessPkIds());
                        logger.error(String.format("出纳下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                    }
                }
                String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
                throw new KDBizException(errMsg);
            }
        }
    }

    /**
     * 返还授信额度
     */
    private void returnCreditLimit(DynamicObject payableBill) {
        // Returns the payable bill's creditamount to its credit limit. Success is recorded for
        // possible rollback; failure throws, which leads handlerException to undo returns made
        // earlier in the batch.
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill, payableBill,
                false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        if (isRpcSuccess) {
            successReturnCreditLimitList.add(payableBill);
        } else {
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    /**
     * 返还授信额度-回滚
     * 用于操作异常时，执行撤销返还授信接口
     */
    private void cancelReturnCreditLimit() {
        // Undoes each recorded return; a failed undo is only logged so the loop can reach the
        // remaining bills.
        for (DynamicObject payableBill : successReturnCreditLimitList) {
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill, payableBill,
                    false, payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("撤销返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }
    }

    /**
     * 生成背书登记表
     * @param tradeBill
     */
    private void genEndorseInfo(DynamicObject tradeBill, Long draftId) {
        // Loads the draft as a receivable bill, adds a transfer-type endorsement row and saves it
        // at once, so a trade bill with several entries saves one draft per entry.
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        DynamicObjectCollection endorseEntrys = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject endorseEntry = endorseEntrys.addNew();
        endorseEntry.set("endorsetype", "transfer");
        endorseEntry.set("endorseistransfer", draft.getBoolean("istransfer"));
        endorseEntry.set("signdate", tradeBill.getDate("bizdate"));
        endorseEntry.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String payeeTypeText = tradeBill.getString("payeetypetext");
        // A payee type of "other" means the endorsee is free text; otherwise its name comes from
        // the beendorsor base data.
        if ("other".equals(payeeTypeText)) {
            endorseEntry.set("opponentname", tradeBill.getString("beendorsortext"));
        } else {
            endorseEntry.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
        }
        TmcDataServiceHelper.save(new DynamicObject[]{draft});
    }


    /**
     * 生成贴现登记信息
     * @param tradeBill
     */
    private void genNoteDiscountInfo(DynamicObject tradeBill, Long draftId) {
        // Same steps as the endorsement record, but the row type is notediscount and the
        // counterparty is the trade bill's recbody.
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        DynamicObjectCollection endorseEntrys = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject endorseEntry = endorseEntrys.addNew();
        endorseEntry.set("endorsetype", "notediscount");
        endorseEntry.set("endorseistransfer", draft.getBoolean("istransfer"));
        endorseEntry.set("signdate", tradeBill.getDate("bizdate"));
        endorseEntry.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        endorseEntry.set("opponentname", tradeBill.getDynamicObject("recbody").getString("name"));
        TmcDataServiceHelper.save(new DynamicObject[]{draft});
    }

    /**
     * 票据拆分下推单据
     */
    private void pushSplitBill(DynamicObject data, boolean isRec) {
        // Receivable splits push to cdm_receivablebill and payable splits to cdm_payablebill. On
        // failure, the bills that succeeded are deleted and any that could not be deleted are
        // logged.
        String opKey = SPLITPUSHRECBILL;
        String entityName = "cdm_receivablebill";
        if (!isRec) {
            opKey = SPLITPUSHPAYCBILL;
            entityName = "cdm_payablebill";
        }

        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey,
                "cdm_drafttradebill", new DynamicObject[]{data}, operateOption);
        if (!result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore","1");
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete",
                        entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()){
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("拆分下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }
            TmcOperateServiceHelper.decodeErrorMsg(result);
        }
    }
    /**
     * 保证金推动生成保证金抵扣
     */
    private void pushGmDepositBill(DynamicObject data){

        try{
            // Each deposit deduction row releases its amount from one surety bill; two rows that
            // name the same surety bill make Collectors.toMap throw IllegalStateException.
            DynamicObjectCollection depositentry = data.getDynamicObjectCollection("depositentry");
            if(EmptyUtil.isNoEmpty(depositentry)){
                //保证金单子id   dpbillnoIdList
                Map<Long, BigDecimal>  dpDeductAmountMap = depositentry.stream().collect(Collectors.
                        toMap(x ->x.getDynamicObject("dpbillno").getLong("id") , x ->x.getBigDecimal("dpdeductamount")));
                Set<Long> dpbillnoIdList = dpDeductAmountMap.keySet();
                //查询保证金台账
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("fbd_suretybill");
                DynamicObject[] suretyBills = TmcDataServiceHelper.load(dpbillnoIdList.toArray(),type);
                List<DynamicObject>    suretyreleaseList  = new ArrayList<>();
                Set<Long> suretyreleaseSet = new HashSet<>();
                for(DynamicObject suretyBill : suretyBills){
                    //依次下推生成保证金释放单
                    DynamicObject[] suretyreleaseBills = BotpHelper.pushByRule(suretyBill, "fbd_suretyreleasebill", "1479721355086895104");
                    if(EmptyUtil.isNoEmpty(suretyreleaseBills)){
                        DynamicObject suretyreleaseBill = suretyreleaseBills[0];
                        suretyreleaseBill.set("amount",dpDeductAmountMap.get(suretyBill.getLong("id")));
                        suretyreleaseList.add(suretyreleaseBill);
                        suretyreleaseSet.add(suretyreleaseBill.getLong("id"));
                    }
                }
                // The release bills are saved and linked back to this trade bill; any exception is
                // logged and rethrown.
                TmcDataServiceHelper.save(suretyreleaseList.toArray(new DynamicObject[0]));
                // 保存关联 票据交易单 fbd_suretyreleasebill
                BotpHelper.saveRelation("cdm_drafttradebill",
                        data.getLong("id"),
                        "fbd_suretyreleasebill",
                        suretyreleaseSet);
            }
        }catch (Exception  e){
            logger.error("push deposit bill has Exception:", e);
            throw e;
        }

    }


    private void pushPayInterestBill(DynamicObject data) {
        // Pushes one pay-interest trade bill to a cashier pay bill; if the push fails, the pay
        // bills it created are deleted and any that could not be deleted are logged.
        String opKey = PAYINTERESTPUSH;
        String entityName = "cas_paybill";
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey,
                "cdm_drafttradebill", new DynamicObject[]{data}, operateOption);
        if (!result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore","1");
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete",
                        entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()){
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("买方付息下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }
        }
    }
}
