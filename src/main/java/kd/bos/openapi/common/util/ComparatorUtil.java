/*
 * Helpers for the selected fields of a query. A selected path such as "entry.material.number"
 * brings its parent paths ("entry", "entry.material") into the selection, so that the entry and
 * the referenced data are read as well; the string comparator puts parents before their children.
 */
package kd.bos.openapi.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ComparatorUtil {

    /**
     * @param select 逗号分隔的查询字段
     * @return 新的可修改集合，含各字段及其上级路径
     */
    public static Set<String> getSelect(String select) {
        return getSelect(select == null ? null : Arrays.asList(select.split(",")));
    }

    /**
     * @param select 查询字段
     * @return 新的可修改集合，含各字段及其上级路径
     */
    public static Set<String> getSelect(Collection<String> select) {
        Set<String> result = new LinkedHashSet<>();
        if (select != null) {
            for (String field : select) {
                String path = field == null ? "" : field.trim();
                for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
                    result.add(path.substring(0, i));
                }
                if (!path.isEmpty()) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * 按路径层级、再按名称排序
     */
    public static Comparator<String> getStringComparator() {
        return Comparator.comparingInt((String s) -> s.length() - s.replace(".", "").length())
                .thenComparing(Comparator.naturalOrder());
    }
}
