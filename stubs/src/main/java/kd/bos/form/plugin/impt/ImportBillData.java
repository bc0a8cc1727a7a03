package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform's API: one row of an import file and the row number it starts at.
 */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
