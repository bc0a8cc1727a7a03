package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Stand-in for the host platform's API: the base of an import plug-in. importRows plays the import
 * host: it hands the rows to beforeSave in batches and answers the rows left; it saves no bills.
 */
public class BatchImportPlugin {
    protected ImportContext ctx = new ImportContext();

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    public List<ImportBillData> importRows(Map<String, Object> options, List<ImportBillData> rows, ImportLogger logger) {
        ctx.getOption().putAll(options);
        List<ImportBillData> kept = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += getBatchImportSize()) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + getBatchImportSize())));
            beforeSave(batch, logger);
            kept.addAll(batch);
        }
        return kept;
    }
}
