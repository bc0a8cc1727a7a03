/*
 * Runs trade bill completion end to end against seeded sample stores and checks drafts, trade
 * bills, recorded operations, service calls and returned credit. Each test seeds the store from an
 * example/data/tradebill-*.json sample, often edited first through row, calls run or
 * TradeBillExample.complete, then reads results back with load and find. The store and every
 * recorder are shared static state, so reset runs before each test and again inside tests that try
 * a second scenario, which must reseed afterwards.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.example.ImportExample;
import kd.tmc.cdm.example.TradeBillExample;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

public class TradeBillDrawBillServiceTest {
    private static final String TRADE = "cdm_drafttradebill";
    private static final String REC = "cdm_receivablebill";

    /**
     * Recorders accumulate across runs, so all of them are cleared; setFailing(null, null) turns
     * off any forced operation failure.
     */
    @Before
    public void reset() {
        DataStore.clear();
        OperationServiceHelper.getRecords().clear();
        OperationServiceHelper.setFailing(null, null);
        DispatchServiceHelper.getCalls().clear();
        CreditLimitServiceHelper.getReturned().clear();
    }

    /**
     * Takes only the store part of a sample file; the file's runs are not used here.
     */
    private static JSONObject store(String sample) throws IOException {
        return ImportExample.read("example/data/tradebill-" + sample + ".json").getJSONObject("store");
    }

    /**
     * Finds a record by id in the sample JSON before it is seeded, so a test can edit it; get
     * throws when the id is absent.
     */
    private static JSONObject row(JSONObject store, String entity, long id) {
        return store.getJSONArray(entity).stream().map(JSONObject.class::cast)
                .filter(record -> record.getLongValue("id") == id).findFirst().get();
    }

    /**
     * Null means the run completed, otherwise it is the failure message after rollback; operation
     * variables are empty.
     */
    private static String run(Object... ids) {
        return TradeBillExample.complete(ids, new HashMap<>());
    }

    private static DynamicObject load(String entity, long id) {
        return DataStore.loadSingle(id, entity);
    }

    private static DynamicObject[] find(String entity, String field, Object value) {
        return DataStore.load(entity, new QFilter[]{new QFilter(field, QCP.equals, value)}, null);
    }

    /**
     * Prefix match on recorded lines: "pay " with its space does not match payinterestpush, and a
     * key without its variable part matches any variables.
     */
    private static boolean recorded(String operation) {
        return OperationServiceHelper.getRecords().stream().anyMatch(record -> record.startsWith(operation));
    }

    /**
     * compareTo ignores scale, so "1000" matches 1000.00.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /** The paper sample's first run completes every trade bill and gives each draft its trade's status. */
    @Test
    public void completesPaperTradeBills() throws IOException {
        DataStore.seed(store("paper"));
        // Trade bills 201 to 207 pair by offset with drafts 101 to 107.
        assertNull(run(201, 202, 203, 204, 205, 206, 207));
        // Index 4 (registered, retrieve) and index 6 (discounted, pay interest) are not values
        // from DraftBillStatusEnum's trade map, which has no entry for retrieve or payinterest.
        String[] statuses = {"endorsed", "discounted", "collected", "pledged", "registered", "split", "discounted"};
        for (int i = 0; i < statuses.length; i++) {
            DynamicObject bill = load(TRADE, 201 + i);
            assertEquals("success", bill.getString("draftbilltranstatus"));
            assertEquals("success", bill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
            DynamicObject draft = load(REC, 101 + i);
            assertEquals(statuses[i], draft.getString("draftbillstatus"));
            assertEquals("success", draft.getString("draftbilltranstatus"));
        }
    }

    /** Endorse adds the transfer row, pushes the receivable, pays the pay bill and takes the draft out of the pool. */
    @Test
    public void endorse() throws IOException {
        DataStore.seed(store("paper"));
        assertNull(run(201));
        DynamicObject draft = load(REC, 101);
        assertEquals("0", draft.getString("isrefund"));
        DynamicObject endorsement = draft.getDynamicObjectCollection("endorseentry").get(0);
        assertEquals("transfer", endorsement.getString("endorsetype"));
        assertEquals("Company A", endorsement.getString("initiatorname"));
        assertEquals("Company B", endorsement.getString("opponentname"));
        assertTrue(recorded("pushrece cdm_drafttradebill [201] {}"));
        assertTrue(recorded("pay cas_paybill [301] {draftbillno=201, endorse=201, bizFinishDate=2026-12-02}"));
        // The pool-out record is found through its sourcebillid, the draft id, and the draft must
        // then be locked to it.
        DynamicObject out = find("cdm_billpoolbiz", "sourcebillid", 101L)[0];
        assertTrue(recorded("submit cdm_billpoolbiz [" + out.getPkValue() + "]"));
        assertEquals("C", out.getString("billstatus"));
        assertEquals(out.getPkValue(), draft.get("locksourcebillid"));
        assertEquals("cdm_billpoolbiz", draft.getString("locksourcebilltype"));

        // Second scenario: without the receive-opposite parameter, the draft's pool and the bill's
        // source, none of the three follow-up operations may run and the draft ends unlocked.
        reset();
        JSONObject store = store("paper");
        row(store, "cdm_parameter", 4).put("isreceiveoppnote", false);
        row(store, REC, 101).remove("billpool");
        row(store, TRADE, 201).remove("source");
        DataStore.seed(store);
        assertNull(run(201));
        assertFalse(recorded("pushrece"));
        assertFalse(recorded("pay "));
        assertFalse(recorded("pushout"));
        assertNull(load(REC, 101).get("locksourcebillid"));
    }

    /** Discount records a notediscount row, and discount and collect are pushed to cash receipts. */
    @Test
    public void discountAndCollect() throws IOException {
        DataStore.seed(store("paper"));
        assertNull(run(202, 203));
        DynamicObject discount = load(REC, 102).getDynamicObjectCollection("endorseentry").get(0);
        assertEquals("notediscount", discount.getString("endorsetype"));
        assertEquals("Bank of Industry", discount.getString("opponentname"));
        // Collect adds no endorsement row.
        assertTrue(load(REC, 103).getDynamicObjectCollection("endorseentry").isEmpty());
        // Both bills go into one push, with ids in order.
        assertTrue(recorded("pushrecbill cdm_drafttradebill [202, 203] {}"));
    }

    /** Payoff returns credit, pushes pay bill and deposit, releases the deduction, and fails whole if that fails; a cash draft's payoff is booked. */
    @Test
    public void payoff() throws IOException {
        DataStore.seed(store("payoff"));
        assertNull(run(211, 212));
        // Only credit holder 7 gets a return, of 1000.
        assertEquals(Collections.singleton(7L), CreditLimitServiceHelper.getReturned().keySet());
        assertAmount("1000", CreditLimitServiceHelper.getReturned().get(7L));
        assertTrue(recorded("pushpaybill cdm_drafttradebill [211] {tradetype=payoff}"));
        assertTrue(recorded("depositpush cdm_drafttradebill [211] {tradetype=payoff, deposit=true}"));
        // The release bill is found through sourcebillid 8, the surety bill, and carries the 300
        // deduction.
        DynamicObject release = find("fbd_suretyreleasebill", "sourcebillid", 8L)[0];
        assertAmount("300", release.getBigDecimal("amount"));
        // The relation ties the release back to trade bill 211.
        assertEquals(211L, find("botp_billrelation", "targetbillid", release.getPkValue())[0].get("srcbillid"));
        // Exactly one booking call, and it is for bill 212.
        assertEquals(1, DispatchServiceHelper.getCalls().size());
        String call = DispatchServiceHelper.getCalls().get(0);
        assertTrue(call.startsWith("fi.cas.tmcbookservice.book"));
        assertTrue(call.contains("\"billId\":212"));
        // Payable draft 111 stays locked to 211 after the payoff.
        assertEquals(211L, load("cdm_payablebill", 111).get("locksourcebillid"));

        reset();
        JSONObject store = store("payoff");
        // A second deduction row against surety bill 8 makes the run fail.
        row(store, TRADE, 211).getJSONArray("depositentry").add(JSON.parseObject("{dpbillno:{_entity:'fbd_suretybill',id:8},dpdeductamount:100}"));
        DataStore.seed(store);
        assertNotNull(run(211));
        // The credit return is reset to zero, not removed.
        assertAmount("0", CreditLimitServiceHelper.getReturned().get(7L));
        assertEquals(0, DataStore.load("fbd_suretyreleasebill", null, null).length);
        assertNull(load(TRADE, 211).get("draftbilltranstatus"));
    }

    /** Pledge dates the draft and stages a pledge bill; the release restores the status and undoes both. */
    @Test
    public void pledgeAndRelease() throws IOException {
        JSONObject store = store("paper");
        // Starting from split shows the release restores the earlier status rather than a fixed
        // one.
        row(store, REC, 104).put("draftbillstatus", "split");
        DataStore.seed(store);
        assertNull(run(204));
        DynamicObject draft = load(REC, 104);
        assertEquals("pledged", draft.getString("draftbillstatus"));
        assertEquals(load(TRADE, 204).getDate("pledgeenddate"), draft.getDate("pledgeenddate"));
        // Found by name, which AsyncPushPledgeBill takes from the draft's draftbillno.
        DynamicObject pledge = find("gm_pledgebill", "pledgename", "R-P01")[0];
        assertEquals("A", pledge.getString("billstatus"));
        assertEquals(TRADE, pledge.getString("billsource"));

        // Bill 208 releases the pledge on draft 104 in the store left by the first run.
        assertNull(run(208));
        draft = load(REC, 104);
        assertEquals("split", draft.getString("draftbillstatus"));
        assertNull(draft.get("pledgeenddate"));
        assertEquals(0, DataStore.load("gm_pledgebill", null, null).length);
    }

    /** Retrieve registers, split pushes, pay interest only flags the draft, refund reverses pay bills pro rata. */
    @Test
    public void retrieveSplitPayInterestAndRefund() throws IOException {
        DataStore.seed(store("paper"));
        assertNull(run(205, 206, 207));
        assertEquals("registered", load(REC, 105).getString("draftbillstatus"));
        assertTrue(recorded("splitpushrecbill cdm_drafttradebill [206] {}"));
        DynamicObject interest = load(REC, 107);
        assertEquals("1", interest.getString("ispayinterest"));
        // Pay interest leaves the status from the sample unchanged.
        assertEquals("discounted", interest.getString("draftbillstatus"));
        assertTrue(recorded("payinterestpush cdm_drafttradebill [207] {}"));

        reset();
        DataStore.seed(store("payoff"));
        assertNull(run(213));
        DynamicObject draft = load(REC, 113);
        assertEquals("1", draft.getString("isrefund"));
        assertEquals("returned by the payee", draft.getString("refunddesc"));
        // The red pay bill points to trade bill 213 through sourcebilltype and sourcebillid, the
        // fields BotpHelper.pushByRule sets.
        DynamicObject red = find("cas_paybill", "sourcebillid", 213L)[0];
        assertEquals(TRADE, red.getString("sourcebilltype"));
        assertAmount("-100", red.getBigDecimal("actpayamt"));
        assertAmount("-0.99", red.getBigDecimal("fee"));
        assertEquals(213L, find("botp_billrelation", "targetbillid", red.getPkValue())[0].get("srcbillid"));
        // Original pay bill 302 keeps its 300, so the reversal is a separate bill.
        assertAmount("300", load("cas_paybill", 302).getBigDecimal("actpayamt"));
    }

    /** Completion releases the drafts' locks, except for a draft a cash receipt bill holds. */
    @Test
    public void releasesLocksUnlessHeldByReceipt() throws IOException {
        JSONObject store = store("paper");
        // Receipt 401 lists draft 104 in its multi-select draftbill, the field draftIsQuoteRec
        // reads through draftbill.fbasedataid.
        store.put("cas_recbill", JSON.parseArray("[{id:401,draftbill:[{fbasedataid:{_entity:'cdm_receivablebill',id:104}}]}]"));
        DataStore.seed(store);
        assertNull(run(202, 204));
        assertNull(load(REC, 102).get("locksourcebillid"));
        // Draft 104 keeps its lock to 204, while draft 102's lock is cleared.
        assertEquals(204L, load(REC, 104).get("locksourcebillid"));
    }

    /** Promissory notes and checks are pushed to cash on their own parameter, not on each other's. */
    @Test
    public void noteTypesFollowTheirParameters() throws IOException {
        // Each note type is pushed only when its own parameter is on.
        assertTrue(pushesCollect("promissory", "ispromissorynote"));
        assertFalse(pushesCollect("promissory", "ischeck"));
        assertTrue(pushesCollect("check", "ischeck"));
        assertFalse(pushesCollect("check", "ispromissorynote"));
    }

    /**
     * Reseeds the paper sample with bill type 6 set to the given settlement type and one flag on
     * parameter 3, completes collect bill 203, and reports whether it was pushed to cash receipts.
     */
    private boolean pushesCollect(String settlementType, String parameter) throws IOException {
        reset();
        JSONObject store = store("paper");
        row(store, "cdm_billtype", 6).put("settlementtype", settlementType);
        row(store, "cdm_parameter", 3).put(parameter, true);
        DataStore.seed(store);
        assertNull(run(203));
        // A prefix without variables matches whatever variables the push carried.
        return recorded("pushrecbill cdm_drafttradebill [203]");
    }

    /** Electronic results: partial success, allocation write-back or failure, all-failed bill marked and skipped. */
    @Test
    public void electronicResults() throws IOException {
        DataStore.seed(store("electronic"));
        assertNull(run(221, 222));
        DynamicObject mixed = load(TRADE, 221);
        // Mixed results give porsuccess, and the amount 1000 counts only successful entries, as
        // TradeBillAmountHelper computes it.
        assertEquals("porsuccess", mixed.getString("draftbilltranstatus"));
        assertAmount("1000", mixed.getBigDecimal("amount"));
        assertEquals("endorsed", load(REC, 121).getString("draftbillstatus"));
        DynamicObject failed = load(REC, 122);
        // The failed draft keeps its status and gets no endorsement row.
        assertEquals("registered", failed.getString("draftbillstatus"));
        assertTrue(failed.getDynamicObjectCollection("endorseentry").isEmpty());
        // Bill 222's success is written back to allocation 501 together with its id, as
        // TradeBillSyncTransBillService does.
        DynamicObject allocated = load("cdm_draftallocation", 501).getDynamicObjectCollection("entrys").get(0);
        assertEquals("success", allocated.getString("transtatus"));
        assertEquals(222L, allocated.get("tradebillid"));

        reset();
        JSONObject store = store("electronic");
        // Without the allocation, and with only the isdraft parameter for org 1, the run fails
        // with this message and draft 123 stays registered.
        store.remove("cdm_draftallocation");
        store.put("cdm_parameter", JSON.parseArray("[{id:3,org:{_entity:'bos_org',id:1},isdraft:true}]"));
        DataStore.seed(store);
        assertEquals("票据调度单同步失败", run(222));
        assertEquals("registered", load(REC, 123).getString("draftbillstatus"));

        // No reset after the failed run, so bill 223 runs on the rolled-back store; the variable
        // reaches the service as the string "true".
        assertNull(TradeBillExample.complete(new Object[]{223}, Collections.singletonMap("COMPLETEFROM_ELEUPDATE", "true")));
        DynamicObject allFailed = load(TRADE, 223);
        // An all-failed bill is marked failing with electag 0, its entry's oldstatus stays empty,
        // and no collect push follows.
        assertEquals("failing", allFailed.getString("draftbilltranstatus"));
        assertEquals("0", allFailed.getString("electag"));
        assertNull(allFailed.getDynamicObjectCollection("entrys").get(0).get("oldstatus"));
        assertFalse(recorded("pushrecbill"));
        assertEquals("registered", load(REC, 124).getString("draftbillstatus"));
    }

    /** A failure rolls the run back with its message, cancelling the credit return and keeping the drafts. */
    @Test
    public void failureRollsBack() throws IOException {
        DataStore.seed(store("rollback"));
        // Bills 231 and 232 run together, and the duplicate draft number check fails the whole
        // run.
        assertEquals("Company A已存在相同票据号且状态为已登记的票据。", run(231, 232));
        // Credit returned earlier in the same run is back to zero after the rollback.
        assertAmount("0", CreditLimitServiceHelper.getReturned().get(7L));
        assertEquals("registered", load("cdm_payablebill", 131).getString("draftbillstatus"));
        assertEquals("registered", load(REC, 132).getString("draftbillstatus"));
        assertNull(load(TRADE, 231).get("draftbilltranstatus"));

        reset();
        DataStore.seed(store("paper"));
        // Forces pushrece on trade bills to fail with the message asserted below.
        OperationServiceHelper.setFailing(TRADE, "pushrece");
        assertEquals("pushrece of cdm_drafttradebill failed", run(201));
        assertEquals("registered", load(REC, 101).getString("draftbillstatus"));
        // The draft keeps the lock to 201 it had before the run.
        assertEquals(201L, load(REC, 101).get("locksourcebillid"));
    }
}
