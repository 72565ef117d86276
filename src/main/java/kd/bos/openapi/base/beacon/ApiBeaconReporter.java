package kd.bos.openapi.base.beacon;

import java.util.List;
import java.util.Map;

/**
 * API调用的埋点数据
 */
public class ApiBeaconReporter {

    /**
     * @param dataList 请求数据，每项一张单据
     * @return 各单据分录（列表值的字段）的行数合计
     */
    public static int computeEntryRowCount(List<Map<String, Object>> dataList) {
        int count = 0;
        for (Map<String, Object> data : dataList) {
            for (Object value : data.values()) {
                if (value instanceof List) {
                    count += ((List<?>) value).size();
                }
            }
        }
        return count;
    }
}
