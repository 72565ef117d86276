/*
 * Builds a sample value string from a parameter type name. Known scalar names, matched without
 * regard to case, come first; then "T[]" arrays, array/list/set collections and map<K,V>, each
 * handled by recursing on the inner types. Unknown types give "-". Values use SecureRandom and the
 * current time, so two calls can differ.
 */
package kd.bos.openapi.service.custom.open;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 根据参数类型生成示例数据工具类
 */
public final class CustomApiExampleUtil {

    /**
     * The 62-character pool for randomAlphanumeric; each character is picked uniformly.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Lowercase prefixes, compared against the lowercased type, so "List<Long>" also matches.
     */
    private static final String[] COLLECTION_PREFIXES = {"array<", "list<", "set<"};

    private CustomApiExampleUtil() {
    }

    /**
     * 根据数据类型生成示例值
     *
     * @param paramtype 参数类型
     * @return 示例数据
     */
    public static String getExampleForType(String paramtype) {
        // Null or blank gives "", which is kept apart from "-" for unknown types; the container
        // branches treat both as no example.
        if (paramtype == null || paramtype.trim().isEmpty()) {
            return "";
        }
        String t = paramtype.trim();

        // 精确类型匹配
        switch (t.toLowerCase()) {
            case "string":
                return "\"" + randomAlphanumeric(5) + "\"";
            case "boolean":
                return "false";
            case "character":
            case "char":
                return "\"" + randomAlpha(1) + "\"";
            case "byte":
                return String.valueOf(1 + SECURE_RANDOM.nextInt(127));
            case "short":
            case "integer":
                // nextInt(255) gives 0..254, so the result is in 1..255.
                return String.valueOf(1 + SECURE_RANDOM.nextInt(255));
            case "int":
                return String.valueOf(1 + SECURE_RANDOM.nextInt(255));
            case "long":
                // The current epoch milliseconds plus 1..99.
                return String.valueOf(System.currentTimeMillis() + 1L + SECURE_RANDOM.nextInt(99));
            case "double":
                // The value falls in [1, 100) before rounding; the three scales (3 for double, 2
                // for float, 4 for decimal) can round it up to 100.
                return BigDecimal.valueOf(1.0 + SECURE_RANDOM.nextDouble() * 99.0).setScale(3, RoundingMode.HALF_UP).toPlainString();
            case "float":
                return BigDecimal.valueOf(1.0 + SECURE_RANDOM.nextDouble() * 99.0).setScale(2, RoundingMode.HALF_UP).toPlainString();
            case "decimal":
            case "bigdecimal":
                return BigDecimal.valueOf(1.0 + SECURE_RANDOM.nextDouble() * 99.0).setScale(4, RoundingMode.HALF_UP).toPlainString();
            case "date":
                return "\"" + DATE_FMT.format(LocalDate.now()) + "\"";
            case "datetime":
                return "\"" + DATETIME_FMT.format(LocalDateTime.now()) + "\"";
            default:
                break;
        }

        // 一维数组：Xxx[]
        if (t.endsWith("[]")) {
            String componentType = t.substring(0, t.length() - 2).trim();
            String elem = getExampleForType(componentType);
            return elem.isEmpty() || "-".equals(elem) ? "[{}]" : "[" + elem + "]";
        }

        // 集合：array<Xxx> / list<Xxx> / set<Xxx>
        String elementType = extractCollectionElementType(t);
        if (elementType != null) {
            String elem = getExampleForType(elementType);
            return elem.isEmpty() || "-".equals(elem) ? "[{}]" : "[" + elem + "]";
        }

        // Map：map<K,V>
        if (t.toLowerCase().startsWith("map<") && t.endsWith(">")) {
            String inner = t.substring(4, t.length() - 1);
            String[] parts = splitMapTypes(inner);
            if (parts != null) {
                String keyEx = getExampleForType(parts[0]);
                String valEx = getExampleForType(parts[1]);
                String k = keyEx.isEmpty() || "-".equals(keyEx) ? "\"key\"" : keyEx;
                String v = valEx.isEmpty() || "-".equals(valEx) ? "{}" : valEx;
                return "{" + k + ":" + v + "}";
            }
            return "{}";
        }

        return "-";
    }

    /**
     * 提取集合类型的元素类型，识别 array< / list< / set< 前缀。
     * 例 list<long> → "long"；array<Map<String,Order>> → "Map<String,Order>"。
     *
     * @return 元素类型字符串，不是集合类型则返回 null
     */
    static String extractCollectionElementType(String t) {
        // Only the outer brackets are removed: "array<Map<String,Order>>" gives
        // "Map<String,Order>".
        String lower = t.toLowerCase();
        for (String prefix : COLLECTION_PREFIXES) {
            if (lower.startsWith(prefix) && t.endsWith(">")) {
                return t.substring(prefix.length(), t.length() - 1).trim();
            }
        }
        return null;
    }

    /**
     * 在深度为 0 的逗号位置拆分 map< >内部内容为 [key, value] 两段。
     * 能正确处理嵌套泛型，例如 "String,List<Order>" → ["String", "List<Order>"]。
     *
     * @return 长度为 2 的数组，格式错误则返回 null
     */
    static String[] splitMapTypes(String inner) {
        // Depth counts open angle brackets, so commas inside nested generics are skipped. Only the
        // first top-level comma splits: "A,B,C" gives ["A","B,C"].
        int depth = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                return new String[]{inner.substring(0, i).trim(), inner.substring(i + 1).trim()};
            }
        }
        return null;
    }

    /**
     * Letters only; used for the char and character examples.
     */
    static String randomAlpha(int len) {
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(alpha.charAt(SECURE_RANDOM.nextInt(alpha.length())));
        return sb.toString();
    }

    static String randomAlphanumeric(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(CHARS.charAt(SECURE_RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }
}
