/*
 * Formats values for the mail UI: readable byte sizes, file extensions, text-to-HTML conversion
 * and back, comma-joined lists, attachment sizes, relative mail dates and spaced hex dumps. The
 * four date formatters are static and shared by every call. The string and millisecond
 * parseMailDate overloads both build a Calendar and delegate to the Calendar overload.
 */
package com.tellafen.mail.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StringUtil {
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat monthFormatter = new SimpleDateFormat("MM月dd日");
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("kk:mm");

    /**
     * 通过大小数据计算，自动采取合适的单位，返回带合适单位的字符串
     * @param size	单位 byte
     */
    public static String getReadableSize(long size)
    {
        String s;
        // The thresholds are strict, so exactly 1048576 bytes prints "1024K". For example, 1536
        // bytes goes to round(1536, 1024), which gives "2K".
        if (size>1024*1024)
        {
            s = round(size,1024*1024)+"M";
        }
        else if (size>1024)
        {
            s = round(size,1024)+"K";
        }
        else
        {
            s = Long.toString(size)+"B";
        }

        return s;
    }

    private static String round(long size,int danwei)
    {
        String s;
        // Exact multiples print without decimals. Otherwise megabytes round up to two places and
        // kilobytes up to whole numbers, so 1572864 bytes gives "1.50".
        if (size%danwei==0)
        {
            s = Long.toString(size/danwei);
        }
        else
        {
            BigDecimal bd = new BigDecimal(size/((float)danwei));
            if (danwei==1024*1024) {
                bd = bd.setScale(2, RoundingMode.UP);
            }
            else {
                bd = bd.setScale(0, RoundingMode.UP);
            }
            s = bd.toString();
        }
        return s;
    }

    /**
     * 获取字符串的subfix
     */
    public static String getSubfix(String name)
    {
        String s="";
        if (name==null||name.length()==0)
        {
            s="";
        }
        else
        {
            // Takes the last piece after splitting on literal dots, so "a.tar.gz" gives "gz". A
            // trailing dot gives "", because split drops trailing empty strings.
            String[] s1 = name.split("\\.");
            if (s1.length==1)
                s="";
            else s = s1[s1.length-1];
        }
        return s;
    }

    public static String joinToHtml(String text, String html) {
        return "<div>" + toHtml(text) + "</div>" + html;
    }

    public static String textToHtml(String text) {
        // Each pair of spaces becomes one full-width ideographic space. Unlike toHtml, nothing is
        // escaped here.
        return text.replace("\n", "<br>").replace("  ", "　");
    }

    public static String htmlToText(String html) {
        return html
                .replace("<br>", "\n")
                .replace("&nbsp;", " ")
                .replace("  ", "　");
    }

    public static String toHtml(String text) {
        String ret = text;
        // Ampersands are escaped first so the entities added by later steps are not escaped twice;
        // for example, "a<b" becomes "a&lt;b".
        ret = ret.replace("&", "&amp;");
        ret = ret.replace(" ", "&nbsp;");
        ret = ret.replace("<", "&lt;");
        ret = ret.replace(">", "&gt;");
        ret = ret.replace("\"", "&quot;");
        ret = ret.replace("\n", "<br>");
        ret = ret.replace("\n\n", "<p>");
        ret = ret.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        return ret;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
    /**
     * 把一个列表通过逗号分隔符转化为string
     */
    public static String getListString(List<String> list) {
        // A null or empty list gives "". For example, [a, b, c] gives "a,b,c" with no trailing
        // comma.
        StringBuffer sBuffer = new StringBuffer();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                sBuffer.append(list.get(i));
                if (i < list.size() - 1) {
                    sBuffer.append(",");
                }
            }
        }
        return sBuffer.toString();
    }

    public static String getArrayString(String[] array) {
        StringBuffer sBuffer = new StringBuffer();
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                sBuffer.append(array[i]);
                if (i < array.length - 1) {
                    sBuffer.append(",");
                }
            }
        }
        return sBuffer.toString();
    }

    /**
     * 将编码后的附件大小换算为原始文件大小（0.75倍）
     */
    public static Long getAttachmentRealSize(Long size) {
        // Base64 turns three bytes into four characters, so 4000 gives 3000. size must be
        // non-null, since it is unboxed.
        return size * 3l / 4l;
    }

    // dateStr 格式: yyyy-MM-dd HH:mm:ss
    public static String parseMailDate(String dateStr) {
        String result = null;
        try {
            // A string that does not match the pattern is logged, and null is returned.
            Date date = formatter.parse(dateStr);
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(date);
            result = parseMailDate(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String parseMailDate(long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(milliseconds);
        return parseMailDate(calendar);
    }

    public static String parseMailDate(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int year = calendar.get(Calendar.YEAR);
        // Dates in another year show the full date. Within this year, today and the two previous
        // days get a label plus kk:mm time, where kk prints midnight as 24, and other days show
        // month and day.
        if (thisYear != year) {
            return yearFormatter.format(calendar.getTime());
        } else {
            int today = now.get(Calendar.DAY_OF_YEAR);
            int day = calendar.get(Calendar.DAY_OF_YEAR);

            if (today == day) {//今天
                return "今天 " + timeFormatter.format(calendar.getTime());
            } else if (today - day == 1) {//昨天
                return "昨天 " + timeFormatter.format(calendar.getTime());
            } else if (today - day == 2) {//前天
                return "前天 " + timeFormatter.format(calendar.getTime());
            } else {
                return monthFormatter.format(calendar.getTime());
            }
        }
    }

    private static final String[] HEX_DIGITS = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
    public static String hex2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps negative bytes in the range 0..15. For example,
            // {0x1F, 0xA0} gives "1F A0 ", with a trailing space.
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >> 4]);
            sb.append(HEX_DIGITS[(bytes[i] & 0xf)]);
            sb.append(" ");
        }
        return sb.toString();
    }
}
