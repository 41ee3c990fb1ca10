package app.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a print template. A field is written between two slashes, /NAME/ (a letter first, then
 * letters, digits or '_'; the providers match names in any case, so /Caipm/ is CAIPM). expandScan
 * puts the ValueProvider's value in place of each field and keeps all other text, slashes that
 * enclose no field name included.
 */
public class ConfigTemplate {

    public interface ValueProvider {
        /**
         * Returns the text for a field. expandChar is the character that marked the field ("/"),
         * n the number handed to expandScan. null counts as "".
         */
        String GetValue(String field, String expandChar, int n);
    }

    private static final String EXPAND_CHAR = "/";
    private static final Pattern FIELD = Pattern.compile("/([A-Za-z][A-Za-z0-9_]*)/");

    private final String template;
    private String result;

    public ConfigTemplate(String template) {
        this.template = template;
        this.result = template;
    }

    public void expandScan(int n, ValueProvider provider) {
        Matcher matcher = FIELD.matcher(template);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String value = provider.GetValue(matcher.group(1), EXPAND_CHAR, n);
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(text);
        result = text.toString();
    }

    public String getResult() {
        return result;
    }

    /**
     * Packs a string of decimal digits two to a byte, the form a Code 128 barcode in code set C
     * takes ("0012" gives the bytes 0 and 12). Every byte stays below 100, so it survives the
     * String the caller builds from it. An odd last digit takes a byte of its own.
     */
    public static byte[] hexToBytes(String digits) {
        byte[] bytes = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i += 2) {
            int value = digits.charAt(i) - '0';
            if (i + 1 < digits.length()) {
                value = value * 10 + (digits.charAt(i + 1) - '0');
            }
            bytes[i / 2] = (byte) value;
        }
        return bytes;
    }
}
