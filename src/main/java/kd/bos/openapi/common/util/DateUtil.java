/*
 * Date formatting.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * @param pattern 日期格式，如 yyyy-MM-dd HH:mm:ss
     * @param date 日期，null返回null
     * @return 服务器时区的日期文本
     */
    public static String convertToStr(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
