/*
 * Each test starts from the subclass's sample file plus its extra records, reseeded into
 * DataStore. run hands rows to a new plug-in from the supplier with a new ImportLogger. row and
 * split build rows on top of the subclass's default row. assertResult and assertFields check the
 * logged failures and the kept rows' data.
 */
package kd.tmc.cdm.opplugin;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.DataStore;
import kd.tmc.cdm.example.ImportExample;

/**
 * Seeds the store from an import sample with extra records, and runs the plug-in as the import host does.
 */
public abstract class ImportOpTestBase {
    protected static final String NO_TYPE = "字段【票据类型.编码】不能为空";

    private final String sampleFile;
    private final String extra;
    private final String defaultRow;
    private final Supplier<BatchImportPlugin> plugin;
    protected JSONObject sample;
    protected ImportLogger logger;

    protected ImportOpTestBase(String sampleFile, String extra, String defaultRow, Supplier<BatchImportPlugin> plugin) {
        this.sampleFile = sampleFile;
        this.extra = extra;
        this.defaultRow = defaultRow;
        this.plugin = plugin;
    }

    @Before
    public void seed() throws IOException {
        sample = ImportExample.read(sampleFile);
        JSONObject store = sample.getJSONObject("store");
        // Each key of extra must name an entity that already has an array in the sample's store,
        // because its records are appended to that array.
        JSON.parseObject(extra).forEach((entity, records) -> store.getJSONArray(entity).addAll((JSONArray) records));
        DataStore.clear();
        DataStore.seed(store);
    }

    protected List<ImportBillData> run(Map<String, Object> options, JSONArray rows) {
        // A new logger is made for each run, so assertResult sees only the failures of the latest
        // run.
        logger = new ImportLogger();
        return plugin.get().importRows(options, ImportExample.toRows(rows), logger);
    }

    protected List<ImportBillData> run(JSONObject... rows) {
        return run(Collections.singletonMap("importtype", "new"), new JSONArray(new ArrayList<>(Arrays.asList(rows))));
    }

    protected JSONObject row(String json) {
        JSONObject row = JSON.parseObject(defaultRow);
        // Fields given in json replace those of the default row. For example,
        // row("draftbillno:'A1'") keeps the default amount '10' and adds draftbillno.
        row.putAll(JSON.parseObject("{" + json + "}"));
        return row;
    }

    protected JSONObject split(String json, int start, int end) {
        // Ranges are inclusive and each sub-bill is worth 0.01: start 1001 and end 1500 give
        // quantity 500 and amount 5.00. json comes last, so it can replace these computed fields,
        // as amount:'11' does in the split tests.
        int quantity = end - start + 1;
        return row("issplit:true,amount:'" + BigDecimal.valueOf(quantity, 2) + "',subbillquantity:'" + quantity
                + "',subbillstartflag:'" + start + "',subbillendflag:'" + end + "'," + json);
    }

    protected static String repeat(String draftBillNo) {
        return "不能导入重复的票据号码【" + draftBillNo + "】";
    }

    protected void assertResult(List<ImportBillData> kept, List<Integer> keptRows, Object... failures) {
        Map<Integer, String> expected = new HashMap<>();
        // failures alternates row number and message, so (3, NO_AMOUNT, 7, msg) expects row 3 to
        // fail with NO_AMOUNT and row 7 with msg.
        for (int i = 0; i < failures.length; i += 2) {
            expected.put((Integer) failures[i], (String) failures[i + 1]);
        }
        assertEquals(expected, logger.getFailures());
        // The kept rows must match keptRows in the same order, by each row's start index.
        assertEquals(keptRows, kept.stream().map(ImportBillData::getStartIndex).collect(Collectors.toList()));
    }

    protected static void assertFields(ImportBillData row, String json) {
        // Each value is compared as a string, so 1000 and '1000' match, but 10 and '10.00' do not.
        JSON.parseObject("{" + json + "}").forEach((name, value) -> assertEquals(name, String.valueOf(value), row.getData().getString(name)));
    }
}
