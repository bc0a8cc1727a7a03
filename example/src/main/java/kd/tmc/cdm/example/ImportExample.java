package kd.tmc.cdm.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.DataStore;
import kd.tmc.cdm.opplugin.payablebill.PayableBillImportOp;
import kd.tmc.cdm.opplugin.receivablebill.ReceivableBillImportOp;

/**
 * Plays the import host for a draft import plug-in over the stand-in store: seeds the store from the
 * file's "store", hands the file's "rows" (row numbers from 1) to the plug-in with its "importtype",
 * and prints each failed row, then the rows kept.
 * Arguments: payable|receivable FILE.
 */
public class ImportExample {
    public static void main(String[] args) throws IOException {
        // args[1] is the file. args[0] chooses the plug-in: anything other than payable gives the
        // receivable plug-in.
        JSONObject file = read(args[1]);
        DataStore.seed(file.getJSONObject("store"));
        BatchImportPlugin plugin = "payable".equals(args[0]) ? new PayableBillImportOp() : new ReceivableBillImportOp();
        ImportLogger logger = new ImportLogger();
        // importtype is the only option passed to the plug-in.
        List<ImportBillData> kept = plugin.importRows(Collections.singletonMap("importtype", file.get("importtype")),
                toRows(file.getJSONArray("rows")), logger);
        logger.getFailures().forEach((row, message) -> System.out.println("row " + row + " failed: " + message));
        kept.forEach(row -> System.out.println("row " + row.getStartIndex() + " kept: " + row.getData().toJSONString()));
    }

    public static JSONObject read(String path) throws IOException {
        // OrderedField keeps the file's key order, so kept rows print their fields in the order
        // written.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static List<ImportBillData> toRows(JSONArray rows) {
        List<ImportBillData> billDatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Numbered from 1. For example, the third JSON row gets 3, matching the numbers in
            // failure messages.
            billDatas.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        return billDatas;
    }
}
