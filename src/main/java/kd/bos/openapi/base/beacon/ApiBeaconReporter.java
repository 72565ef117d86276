/*
 * Computes tracking figures for API calls; here, the number of entry rows found in request or
 * response data.
 */
package kd.bos.openapi.base.beacon;

import java.util.List;
import java.util.Map;

/**
 * API调用的埋点数据
 */
public class ApiBeaconReporter {

    /**
     * @param rows 请求或返回的数据行
     * @return 各行中分录（列表值）的行数合计，含子分录
     */
    public static int computeEntryRowCount(List<Map<String, Object>> rows) {
        int count = 0;
        if (rows == null) {
            return count;
        }
        for (Map<String, Object> row : rows) {
            // A null row counts 0. Only list values of a row count, so plain header fields add
            // nothing.
            count += row == null ? 0 : countRows(row.values());
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static int countRows(Iterable<?> values) {
        int count = 0;
        for (Object value : values) {
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    count++;
                    // Each list element counts once, and a map element also adds its own nested
                    // list rows. Example: an entry of 2 rows, one of them holding a 3-row
                    // sub-entry, gives 5.
                    count += item instanceof Map ? countRows(((Map<String, Object>) item).values()) : 0;
                }
            }
        }
        return count;
    }
}
