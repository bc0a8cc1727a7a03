package kd.tmc.cdm.opplugin.receivablebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.tmc.cdm.opplugin.ImportOpTestBase;

public class ReceivableBillImportOpTest extends ImportOpTestBase {
    /**
     * Only bank 25 has a financial org record, with category 12, a name and a union number. Banks
     * 26 and 27 have only codes, starting 313 and 314. R0004 is stored as paid.
     */
    private static final String EXTRA = "{cdm_billtype:[{id:53,number:'BUSACCEPT',settlementtype:'business'},{id:54,number:'NOSETTLE'}],bd_bankcate:[{id:12}],"
            + "bd_bebank:[{id:25,number:'102300000005',name:'Commerce',union_number:'102399999995'},{id:26,number:'313900000006'},"
            + "{id:27,number:'314000000007'}],"
            + "bd_finorginfo:[{id:35,bank_cate:{_entity:'bd_bankcate',id:12},bebank:{_entity:'bd_bebank',id:25}}],"
            + "cdm_receivablebill:[{id:74,draftbillno:'R0004',draftbillstatus:'paid',rptype:'receivebill',issplit:false,"
            + "draftbilltype:{_entity:'cdm_billtype',id:51},drawerbank:{_entity:'bd_bebank',id:21}}]}";

    public ReceivableBillImportOpTest() {
        // Every row() starts from drawer bank code 102100000001 and BANKACCEPT, both relying on
        // the sample's store.
        super("example/data/receivable-import.json", EXTRA, "{amount:'10',drawerbank:{number:'102100000001'},draftbilltype:{number:'BANKACCEPT'}}", ReceivableBillImportOp::new);
    }

    /**
     * Code and name come from the drawerbank object, but drawerbankno from the row itself.
     */
    private static void assertBank(ImportBillData row, String number, String name, String unionNumber) {
        JSONObject bank = row.getData().getJSONObject("drawerbank");
        assertEquals(Arrays.asList(number, name, unionNumber),
                Arrays.asList(bank.getString("number"), bank.getString("name"), row.getData().getString("drawerbankno")));
    }

    /** The sample file: bad rows fail with their messages, the rest are kept with drawer bank and sub-bill fields filled. */
    @Test
    public void importsTheSampleFile() {
        List<ImportBillData> kept = run(Collections.singletonMap("importtype", sample.get("importtype")), sample.getJSONArray("rows"));
        // Row 9 is kept although its bank code 999 matches no bank.
        assertResult(kept, Arrays.asList(1, 2, 3, 9), 4, "字段【票据号码】不能为空", 5, repeat("R1001"), 6, repeat("R0001"),
                7, repeat("R0002"), 8, repeat("R0003"));
        assertBank(kept.get(0), "102100000001", "Bank of Industry, Main Street", "102100000001");
        assertFields(kept.get(0), "issplit:false,supperbillamount:1000,standardbillamount:0.01,subbillquantity:0,"
                + "subbillrange:0,subbillstartflag:0,subbillendflag:0");
        assertBank(kept.get(1), "313100000002", "City Bank, North Road", "313100000002");
        assertBank(kept.get(2), "313100000009", "City Bank, South Road", "313100000009");
        // No bank found: the code stays as given, and name and drawerbankno stay null.
        assertBank(kept.get(3), "999", null, null);
    }

    /** The drawer bank is found by code, else by union number, else by name; a row matching none is left as it was. */
    @Test
    public void findsTheDrawerBank() {
        // B1's default bank code wins over its drawerbankno, which is overwritten. B2 is found by
        // union number, which stays as drawerbankno. B3 is found by name. B4 and B5 match nothing
        // and keep what they had.
        List<ImportBillData> kept = run(row("draftbillno:'B1',drawerbankno:'313100000002'"),
                row("draftbillno:'B2',drawerbank:{number:'999'},drawerbankno:'102399999995'"),
                row("draftbillno:'B3',drawerbank:{number:'999',name:'City Bank, South Road'},drawerbankno:'999'"),
                row("draftbillno:'B4',drawerbank:{number:'999',name:'Nowhere'},drawerbankno:'999'"),
                row("draftbillno:'B5',drawerbank:null"));
        assertResult(kept, Arrays.asList(1, 2, 3, 4, 5));
        assertBank(kept.get(0), "102100000001", "Bank of Industry, Main Street", "102100000001");
        assertBank(kept.get(1), "102300000005", "Commerce", "102399999995");
        assertBank(kept.get(2), "313100000009", "City Bank, South Road", "313100000009");
        assertBank(kept.get(3), "999", "Nowhere", "999");
        assertNull(kept.get(4).getData().get("drawerbank"));
    }

    /** Amount and bill type are required, a split row needs its sub-bill fields to agree and an acceptance bill type, and a check that fails without a message fails the row. */
    @Test
    public void checksRequiredFieldsAndSplitRows() {
        // S5 lacks an end flag, and S6 through S9 break the split rules as in the payable test.
        // S12's NOSETTLE type has no settlementtype and expects the exception class name as its
        // message.
        List<ImportBillData> kept = run(row("draftbillno:'S1',amount:null"), row("draftbillno:'S2',draftbilltype:null"),
                row("draftbillno:'S3',draftbilltype:{number:''}"), row("draftbillno:'S4',draftbilltype:{number:'NOTE'}"),
                row("draftbillno:'S5',issplit:true,subbillquantity:'1000',subbillstartflag:'1'"),
                split("draftbillno:'S6',amount:'11'", 1, 1000), split("draftbillno:'S7',subbillendflag:'999'", 1, 1000),
                split("draftbillno:'S8',supperbillamount:'9.99'", 1, 1000),
                split("draftbillno:'S9',draftbilltype:{number:'CHECK'}", 1, 1000),
                split("draftbillno:'S10',supperbillamount:'10'", 1, 1000),
                split("draftbillno:'S11',draftbilltype:{number:'BUSACCEPT'}", 1001, 1500),
                row("draftbillno:'S12',draftbilltype:{number:'NOSETTLE'}"));
        assertResult(kept, Arrays.asList(10, 11), 1, "引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空",
                2, NO_TYPE, 3, NO_TYPE, 4, "字段【票据类型.编码】的值【NOTE】不合法",
                5, "能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填",
                6, "能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系",
                7, "能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系",
                8, "能否拆分为是时，票面金额(子票包金额)不能大于母票金额",
                9, "票据类型.编码【CHECK】能否拆分的值不合法，只有承兑汇票才支持票据拆分", 12, "java.lang.NullPointerException");
        assertFields(kept.get(0), "supperbillamount:10,subbillrange:'1-1000'");
        // With no parent amount given, it takes the row amount's text '5.00'.
        assertFields(kept.get(1), "supperbillamount:'5.00',subbillquantity:500,subbillrange:'1001-1500'");
    }

    /** A later row with the same bank, acceptance type, number and overlapping range fails; the earlier is kept. */
    @Test
    public void rejectsRepeatsWithinTheFile() {
        // Rows 1 to 7 mirror the payable test, with the bank in place of the account. The two D2
        // rows without a bank count as the same bank, so row 9 repeats row 8.
        List<ImportBillData> kept = run(row("draftbillno:'D1'"), row("draftbillno:'D1',draftbilltype:{number:'BUSACCEPT'}"),
                row("draftbillno:'D1',drawerbank:{number:'313100000002'}"), row("draftbillno:'D1',draftbilltype:{number:'CHECK'}"),
                split("draftbillno:'D1'", 1, 1000), split("draftbillno:'D1'", 1000, 1999), split("draftbillno:'D1'", 2000, 2999),
                row("draftbillno:'D2',drawerbank:null"), row("draftbillno:'D2',drawerbank:null"));
        assertResult(kept, Arrays.asList(1, 3, 4, 5, 7, 8), 2, repeat("D1"), 6, repeat("D1"), 9, repeat("D2"));
    }

    /** Where the bank has a category, a split row repeats registered bills of a bank of that category whose range overlaps. */
    @Test
    public void rejectsStoredBillsOfTheSameBankCategory() {
        // Only row 4 matches a registered stored bill. Bank 25 carries category 12, the CHECK row
        // is kept, and R0004, stored as paid, is kept.
        List<ImportBillData> kept = run(split("draftbillno:'R0002',drawerbank:{number:'102300000005'}", 4001, 5000),
                split("draftbillno:'R0002'", 5001, 6000), split("draftbillno:'R0003'", 1, 1000), split("draftbillno:'R0001'", 1, 10),
                row("draftbillno:'R0001',draftbilltype:{number:'CHECK'}"), row("draftbillno:'R0004'"));
        assertResult(kept, Arrays.asList(1, 2, 3, 5, 6), 4, repeat("R0001"));
    }

    /** Where the bank has no financial org record, stored bills match by the first three characters of the bank code. */
    @Test
    public void rejectsStoredBillsByBankCodePrefix() {
        // Bank 26 has no financial org record, so its 313 prefix matches stored R0003. The 313 row
        // at 5001-6000 is kept, and the 314 bank matches nothing.
        List<ImportBillData> kept = run(split("draftbillno:'R0003',drawerbank:{number:'313900000006'}", 4001, 5000),
                split("draftbillno:'R0003',drawerbank:{number:'313100000002'}", 5001, 6000),
                split("draftbillno:'R0003',drawerbank:{number:'314000000007'}", 4001, 5000));
        assertResult(kept, Arrays.asList(2, 3), 1, repeat("R0003"));
    }

    /** A row with no bank, or a bank not on file, is not checked against stored bills. */
    @Test
    public void skipsStoredBillsForAnUnknownBank() {
        // Neither row is checked against stored bills, so both are kept.
        List<ImportBillData> kept = run(row("draftbillno:'R0001',drawerbank:null"),
                split("draftbillno:'R0002',drawerbank:{number:'999'}", 4001, 5000));
        assertResult(kept, Arrays.asList(1, 2));
    }

    /** Any import type other than new and override passes the rows untouched. */
    @Test
    public void checksOnlyNewAndOverrideImports() {
        // Under "add", a blank amount and a stored R0001 both pass.
        List<ImportBillData> kept = run(Collections.singletonMap("importtype", "add"),
                new JSONArray(Arrays.asList(row("draftbillno:'X1',amount:''"), row("draftbillno:'R0001'"))));
        assertResult(kept, Arrays.asList(1, 2));
        // The kept row's data equals the input, unfilled.
        assertEquals(row("draftbillno:'X1',amount:''"), kept.get(0).getData());
    }
}
