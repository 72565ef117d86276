/*
 * Casts of request and stored values. l, i and x take numbers and their text (null is 0 or
 * false, other text throws); t takes a Date, epoch milliseconds or a date text; s gives the text.
 * Date texts are "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss[.fraction]]" (or with "T"), optionally with
 * an offset ("Z", "+08:00"), or the form Date.toString writes. The time zone helpers convert
 * between the server's zone and the client's zone (the request's timezone header) or UTC.
 */
package kd.bos.openapi.common.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

import kd.bos.openapi.common.model.OpenApiTimeZoneEnum;

public class DataUtil {

    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .optionalStart().optionalStart().appendLiteral(' ').optionalEnd()
            .optionalStart().appendLiteral('T').optionalEnd()
            .appendPattern("HH:mm").optionalStart().appendPattern(":ss").optionalEnd()
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd()
            .optionalStart().appendOffsetId().optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .toFormatter();
    private static final DateTimeFormatter DATE_TO_STRING = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return o == null || o.toString().trim().isEmpty() ? 0L : Long.parseLong(o.toString().trim());
    }

    public static int i(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return o == null || o.toString().trim().isEmpty() ? 0 : Integer.parseInt(o.toString().trim());
    }

    /**
     * true/false（不区分大小写）、1/0 或数值，其他文本抛出异常
     */
    public static boolean x(Object o) {
        if (o == null || o instanceof Boolean) {
            return Boolean.TRUE.equals(o);
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String text = o.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    public static String s(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    public static Date t(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        if (o instanceof LocalDate) {
            o = ((LocalDate) o).atStartOfDay();
        }
        if (o instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) o).atZone(ZoneId.systemDefault()).toInstant());
        }
        String text = o.toString().trim();
        return text.isEmpty() ? null : Date.from(parse(text, ZoneId.systemDefault()));
    }

    /**
     * 过滤条件的值：日期转为服务器时区的 yyyy-MM-dd HH:mm:ss 文本，其他值不变
     */
    public static Object s3(Object o) {
        return o instanceof Date ? DateUtil.convertToStr(DATETIME_PATTERN, (Date) o) : o;
    }

    /**
     * 校验客户端时区的日期并转为服务器时间
     *
     * @param value 日期值
     * @param timezone 客户端时区，空时按服务器时区
     * @return 服务器时间
     */
    public static Object validatorDate(Object value, String timezone) {
        if (value == null || value instanceof Date || value instanceof Number) {
            return t(value);
        }
        ZoneId zone = StringUtil.isEmpty(timezone) ? ZoneId.systemDefault() : ZoneId.of(timezone);
        return Date.from(parse(value.toString().trim(), zone));
    }

    /**
     * 服务器时间转为UTC时间或客户端时区时间
     *
     * @param serverTime 服务器时间文本
     * @param timezone 客户端时区，可为空
     * @param timeZone 转换方式：UTC或客户端时区
     * @param fractionDigits 毫秒的位数
     * @return 带时区偏移的ISO时间文本；客户端时区方式而未指定时区时返回空串（不转换）
     */
    public static String convertServerTimeToUtc(String serverTime, String timezone, OpenApiTimeZoneEnum timeZone, int fractionDigits) {
        ZoneId target;
        if (timeZone == OpenApiTimeZoneEnum.UTC) {
            target = ZoneOffset.UTC;
        } else if (StringUtil.isNotEmpty(timezone)) {
            target = ZoneId.of(timezone);
        } else {
            return "";
        }
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss");
        if (fractionDigits > 0) {
            builder.appendFraction(ChronoField.NANO_OF_SECOND, fractionDigits, fractionDigits, true);
        }
        return builder.appendOffset("+HH:MM", "Z").toFormatter()
                .format(parse(serverTime.trim(), ZoneId.systemDefault()).atZone(target));
    }

    /**
     * @param time 时间文本
     * @return 日期部分 yyyy-MM-dd
     */
    public static String convertServerTimeToShortDate(String time) {
        return time != null && time.length() > 10 ? time.substring(0, 10) : time;
    }

    private static Instant parse(String text, ZoneId zone) {
        if (!text.isEmpty() && Character.isLetter(text.charAt(0))) {
            // Date.toString: "Tue Jan 02 10:00:00 CST 2024", written in the server's zone
            String local = text.replaceFirst("^(\\S+ \\S+ \\S+ \\S+) \\S+ (\\d+)$", "$1 $2");
            return LocalDateTime.parse(local, DATE_TO_STRING).atZone(ZoneId.systemDefault()).toInstant();
        }
        TemporalAccessor parsed = PARSER.parse(text);
        LocalDateTime local = LocalDateTime.of(LocalDate.from(parsed), LocalTime.from(parsed));
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            return local.toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)));
        }
        return local.atZone(zone).toInstant();
    }
}
