package com.sollavan.android.cobo.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills text templates from the server. A needle is an index in braces, "{0}", "{1}", ...,
 * replaced by the value at that index, e.g. "{0} and {1} reddotted {2}". A needle with no
 * value stays as it is; a null value gives "".
 */
public class StringHelper {

    private static final Pattern NEEDLE = Pattern.compile("\\{(\\d{1,9})\\}");

    public static String replaceNeedlesWithValues(String template, String[] values) {
        Matcher matcher = NEEDLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String value = matcher.group();
            if (index < values.length) {
                value = values[index] == null ? "" : values[index];
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
