/*
 * Runs PayableBillImportOp through ImportOpTestBase on the payable sample plus EXTRA. It checks
 * which rows are kept, the message logged for each rejected row, and the fields filled in on kept
 * rows. Rows start from a default of amount 10, drawer account 6222000011 and type BANKACCEPT. The
 * tests cover required fields, split-row arithmetic, repeats within one file, repeats of stored
 * bills, and which import types are checked at all.
 */
package kd.tmc.cdm.opplugin.payablebill;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.tmc.cdm.opplugin.ImportOpTestBase;

public class PayableBillImportOpTest extends ImportOpTestBase {
    /**
     * Type 53 is an acceptance type with settlementtype business, and type 54 has no
     * settlementtype. Account 43's bank has bank category 11, account 44's bank has only opening
     * bank 314100000006, and account 45's bank has neither. Stored bill 63 is a registered split
     * P0003 covering 1-5000 on account 43, and bill 64 is a paid P0004.
     */
    private static final String EXTRA = "{cdm_billtype:[{id:53,number:'BUSACCEPT',settlementtype:'business'},{id:54,number:'NOSETTLE'}],bd_bebank:[{id:26,number:'314100000006'}],"
            + "bd_finorginfo:[{id:33,bank_cate:{_entity:'bd_bankcate',id:11}},{id:34,bebank:{_entity:'bd_bebank',id:26}},{id:35}],"
            + "bd_accountbanks:[{id:43,bankaccountnumber:'6222000033',bank:{_entity:'bd_finorginfo',id:33}},"
            + "{id:44,bankaccountnumber:'6222000044',bank:{_entity:'bd_finorginfo',id:34}},"
            + "{id:45,bankaccountnumber:'6222000055',bank:{_entity:'bd_finorginfo',id:35}}],"
            + "cdm_payablebill:[{id:63,draftbillno:'P0003',draftbillstatus:'registered',rptype:'paybill',issplit:true,"
            + "subbillrange:'1-5000',draftbilltype:{_entity:'cdm_billtype',id:51},draweraccount:{_entity:'bd_accountbanks',id:43}},"
            + "{id:64,draftbillno:'P0004',draftbillstatus:'paid',rptype:'paybill',issplit:false,"
            + "draftbilltype:{_entity:'cdm_billtype',id:51},draweraccount:{_entity:'bd_accountbanks',id:41}}]}";
    private static final String NO_AMOUNT = "引入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空";
    private static final String NO_ACCOUNT = "字段【出票人账号.银行账号】不能为空";

    public PayableBillImportOpTest() {
        super("example/data/payable-import.json", EXTRA, "{amount:'10',draweraccount:{bankaccountnumber:'6222000011'},draftbilltype:{number:'BANKACCEPT'}}", PayableBillImportOp::new);
    }

    /** The sample file: bad rows fail with their messages, the rest are kept with their sub-bill fields filled. */
    @Test
    public void importsTheSampleFile() {
        List<ImportBillData> kept = run(Collections.singletonMap("importtype", sample.get("importtype")), sample.getJSONArray("rows"));
        // Row 3 fails for a missing amount and row 7 for an account number that is rejected as
        // invalid. Rows 4 to 6 fail by repeating bill numbers.
        assertResult(kept, Arrays.asList(1, 2), 3, NO_AMOUNT, 7, "字段【出票人账号.银行账号】的值【6222999999】不合法",
                4, repeat("P1001"), 5, repeat("P0001"), 6, repeat("P0002"));
        // A non-split row gets zero for every sub-bill count, range and flag, and 0.01 as
        // standardbillamount.
        assertFields(kept.get(0), "issplit:false,supperbillamount:1000,standardbillamount:0.01,subbillquantity:0,"
                + "subbillrange:0,subbillstartflag:0,subbillendflag:0");
        assertFields(kept.get(1), "issplit:true,supperbillamount:500,subbillquantity:10000,subbillrange:'1-10000'");
    }

    /** A missing drawer account or bill type, an unknown bill type, and a check that fails without a message, fail the row. */
    @Test
    public void rejectsMissingAccountOrBillType() {
        List<ImportBillData> kept = run(row("draftbillno:'A1',draweraccount:null"), row("draftbillno:'A2',draweraccount:{}"),
                row("draftbillno:'A3',draftbilltype:null"), row("draftbillno:'A4',draftbilltype:{number:''}"),
                row("draftbillno:'A5',draftbilltype:{number:'NOTE'}"), row("draftbillno:'A6',amount:null"),
                row("draftbillno:'A7',draftbilltype:{number:'NOSETTLE'}"));
        // A2's empty account object fails just like A1's null account, and A4's empty code just
        // like A3's null type. Row 7's type 54 has no settlementtype, and its failure is logged as
        // the thrown exception's text.
        assertResult(kept, Collections.emptyList(), 1, NO_ACCOUNT, 2, NO_ACCOUNT, 3, NO_TYPE, 4, NO_TYPE,
                5, "字段【票据类型.编码】的值【NOTE】不合法", 6, NO_AMOUNT, 7, "java.lang.NullPointerException");
    }

    /** A split row needs its sub-bill fields to agree with the amounts, and an acceptance bill type. */
    @Test
    public void checksSplitRows() {
        // Each of S1 to S5 breaks one rule. S1 has no end flag. S2's amount 11 is not 1000 × 0.01
        // = 10.00. S3's end flag 999 gives 999 - 1 + 1 = 999 sub-bills, not 1000. S4's parent
        // amount 9.99 is below 10.00. S5's CHECK is not an acceptance type.
        List<ImportBillData> kept = run(row("draftbillno:'S1',issplit:true,subbillquantity:'1000',subbillstartflag:'1'"),
                split("draftbillno:'S2',amount:'11'", 1, 1000), split("draftbillno:'S3',subbillendflag:'999'", 1, 1000),
                split("draftbillno:'S4',supperbillamount:'9.99'", 1, 1000),
                split("draftbillno:'S5',draftbilltype:{number:'CHECK'}", 1, 1000),
                split("draftbillno:'S6',supperbillamount:'10'", 1, 1000),
                split("draftbillno:'S7',draftbilltype:{number:'BUSACCEPT'}", 1001, 1500));
        assertResult(kept, Arrays.asList(6, 7),
                1, "能否拆分为是时，引入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填",
                2, "能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系",
                3, "能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系",
                4, "能否拆分为是时，票面金额(子票包金额)不能大于母票金额",
                5, "票据类型.编码【CHECK】能否拆分的值不合法，只有承兑汇票才支持票据拆分");
        // A parent amount of 10 passes against an amount of 10.00, and the range is written as
        // start-end.
        assertFields(kept.get(0), "supperbillamount:10,subbillrange:'1-1000'");
        // With no supperbillamount given, S7's own amount of 5.00 (500 sub-bills from 1001 to
        // 1500) is filled in as the parent amount.
        assertFields(kept.get(1), "supperbillamount:'5.00',subbillquantity:500,subbillrange:'1001-1500'");
    }

    /** A later row with the same account, acceptance type, number and overlapping range fails; the earlier is kept. */
    @Test
    public void rejectsRepeatsWithinTheFile() {
        List<ImportBillData> kept = run(row("draftbillno:'D1'"), row("draftbillno:'D1',draftbilltype:{number:'BUSACCEPT'}"),
                row("draftbillno:'D1',draweraccount:{bankaccountnumber:'6222000022'}"),
                row("draftbillno:'D1',draftbilltype:{number:'CHECK'}"),
                split("draftbillno:'D1'", 1, 1000), split("draftbillno:'D1'", 1000, 1999), split("draftbillno:'D1'", 2000, 2999));
        // Row 2 repeats row 1 even though its type differs, since both are acceptance types. Row
        // 3's other account and row 4's CHECK type are kept. Whole-bill row 1 does not block split
        // row 5. Row 6's range 1000-1999 shares sub-bill 1000 with row 5, while row 7's 2000-2999
        // overlaps neither.
        assertResult(kept, Arrays.asList(1, 3, 4, 5, 7), 2, repeat("D1"), 6, repeat("D1"));
    }

    /** Where the account's bank has a category, registered bills of any account of that category are repeats. */
    @Test
    public void rejectsStoredBillsOfTheSameBankCategory() {
        List<ImportBillData> kept = run(row("draftbillno:'P0001',draweraccount:{bankaccountnumber:'6222000033'}"),
                split("draftbillno:'P0001'", 1, 10), split("draftbillno:'P0003'", 4001, 5000),
                split("draftbillno:'P0003'", 5001, 6000), row("draftbillno:'P0002'"),
                row("draftbillno:'P0001',draftbilltype:{number:'CHECK'}"), row("draftbillno:'P0004'"));
        // Row 1 uses account 43, whose bank has category 11. Against stored P0003's range of
        // 1-5000, row 3's 4001-5000 overlaps and row 4's 5001-6000 does not. Row 7 is kept because
        // stored P0004 is paid, and row 6 because CHECK is not an acceptance type.
        assertResult(kept, Arrays.asList(4, 5, 6, 7), 1, repeat("P0001"), 2, repeat("P0001"), 3, repeat("P0003"));
    }

    /** Where the bank has no category, stored bills match by the first three characters of the opening bank or drawerbankno. */
    @Test
    public void rejectsStoredBillsByOpeningBankPrefix() {
        List<ImportBillData> kept = run(split("draftbillno:'P0002',draweraccount:{bankaccountnumber:'6222000044'}", 4001, 5000),
                split("draftbillno:'P0002',draweraccount:{bankaccountnumber:'6222000055'},drawerbankno:'313999'", 4001, 5000),
                split("draftbillno:'P0002',draweraccount:{bankaccountnumber:'6222000022'}", 5001, 6000),
                row("draftbillno:'P0001',draweraccount:{bankaccountnumber:'6222000055'}"),
                row("draftbillno:'P0001',draweraccount:{bankaccountnumber:'6222000055'},drawerbankno:'102999'"));
        // Account 44 takes prefix 314 from opening bank 314100000006, and row 1 is kept. Account
        // 45's bank has no category and no opening bank, so the prefix comes from drawerbankno.
        // The values 313999 and 102999 make rows 2 and 5 repeats, while row 4, which has no
        // drawerbankno, is kept.
        assertResult(kept, Arrays.asList(1, 3, 4), 2, repeat("P0002"), 5, repeat("P0001"));
    }

    /** Only the new and override import types are checked; any other passes the rows untouched. */
    @Test
    public void checksOnlyNewAndOverrideImports() {
        // The first two rows would fail a checked import, for an empty amount and a null account.
        String[] rows = {"draftbillno:'X1',amount:''", "draftbillno:'X2',draweraccount:null", "draftbillno:'P0001'"};
        // The loop covers an importtype of add and options with no importtype at all.
        for (Map<String, Object> options : Arrays.<Map<String, Object>>asList(Collections.singletonMap("importtype", "add"), new HashMap<>())) {
            List<ImportBillData> kept = run(options, new JSONArray(Arrays.stream(rows).map(this::row).collect(Collectors.toList())));
            assertResult(kept, Arrays.asList(1, 2, 3));
            for (int i = 0; i < rows.length; i++) {
                // Kept data must equal the input row exactly, so nothing is added or filled in.
                assertEquals(row(rows[i]), kept.get(i).getData());
            }
        }
        // Both override types are checked, as row X1's empty amount failing shows.
        for (String type : new String[]{"override", "overridenew"}) {
            assertResult(run(Collections.singletonMap("importtype", type), new JSONArray(Collections.singletonList(row(rows[0])))),
                    Collections.emptyList(), 1, NO_AMOUNT);
        }
    }
}
