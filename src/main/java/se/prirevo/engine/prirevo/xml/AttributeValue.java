/*
 * Holds an attribute value as one or more string parts and converts it on demand. parse splits
 * text on '|' and ',', while of and ofSingle take parts as given. join rejoins the parts with '|',
 * so "a,b" parsed and joined becomes "a|b". Each as* conversion reads only the first part and
 * gives null when that part is empty or does not convert.
 */
package se.prirevo.engine.prirevo.xml;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttributeValue {
    /**
     * find accepts a digit anywhere, so these patterns only pre-filter: "abc12" passes but fails
     * valueOf and gives null, while "NaN" has no digit and gives null before valueOf.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?[0-9]+");
    private static final Pattern FLOAT_PATTERN = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    /**
     * When of is given an array, that same array is kept and returned by getValues, so changes to
     * one show in the other.
     */
    private final String[] values;

    private AttributeValue(String... values) {
        this.values = values;
    }

    public static AttributeValue of(String... values) {
        return new AttributeValue(values);
    }
    public static AttributeValue ofSingle(String value) {
        return new AttributeValue(value);
    }


    public Float asFloat() {
        if (TextUtils.isEmpty(values[0]))
            return null;

        Matcher matcher = FLOAT_PATTERN.matcher(values[0]);
        if (matcher.find()) {
            try {
                // valueOf accepts more than the pattern describes, so "1e3" finds "1" and gives
                // 1000.0.
                return Float.valueOf(values[0]);
            } catch (NumberFormatException e) {
                // Digits among other characters, such as a resource name: not a number.
                return null;
            }
        }

        return null;
    }

    public Integer asInteger() {
        if (TextUtils.isEmpty(values[0]))
            return null;

        Matcher matcher = INTEGER_PATTERN.matcher(values[0]);
        if (matcher.find()) {
            try {
                // "12.5" passes the pattern through its "12" but fails here, giving null; so does
                // a value beyond int range.
                return Integer.valueOf(values[0]);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    public String join() {
        return TextUtils.join("|", values);
    }

    public String[] getValues() {
        return values;
    }

    public static AttributeValue parse(String attribute) {
        return new AttributeValue(split(attribute));
    }


    public Double asDouble() {
        if (TextUtils.isEmpty(values[0]))
            return null;

        Matcher matcher = FLOAT_PATTERN.matcher(values[0]);
        if (matcher.find()) {
            try {
                return Double.valueOf(values[0]);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }

    public Boolean asBoolean() {
        if (TextUtils.isEmpty(values[0]))
            return null;

        boolean isEqual = true;
        String value = values[0];
        // A leading '!' inverts the result: "!yes" parses true and returns false, while "!" alone
        // leaves an empty string and gives null.
        if (value.charAt(0) == '!') {
            value = value.substring(1);
            isEqual = false;
        }

        boolean parsed;
        // Only the listed spellings match, so "TRUE" gives null.
        switch (value) {
            case "false":
            case "no":
            case "No":
            case "False":
                parsed = false;
                break;
            case "true":
            case "yes":
            case "Yes":
            case "True":
                parsed = true;
                break;
            default:
                return null;
        }

        return isEqual == parsed;
    }

    private static String[] split(String value) {
        // String.split drops trailing empty parts: "a,b|c" gives a, b, c; "a," gives just a; ""
        // gives one empty part.
        return value.split("[|,]");
    }
}
