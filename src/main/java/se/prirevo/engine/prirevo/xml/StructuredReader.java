/*
 * Describes a pull-style cursor over markup: next advances one event, the is* checks tell what the
 * cursor stands on, and the getters read the current element's name, attributes or text as
 * AttributeValue. INDEX_RANGE and sliceRange let subclasses expand a value ending in a bracketed
 * index or range, and raw switches that expansion off.
 */
package se.prirevo.engine.prirevo.xml;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public abstract class StructuredReader {
    /**
     * Anchored at the end, so "[2]", "[1:3]", "[:3]", "[1:]" and "[:]" all match.
     */
    protected static final Pattern INDEX_RANGE = Pattern.compile("\\[\\d*:?\\d*]$");
    protected boolean raw = false;

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public abstract AttributeValue getAttribute(String name);
    public abstract Map<String, AttributeValue> getAttributes();

    public abstract boolean isEndTag() throws XmlPullParserException;


    public abstract boolean isStartTag() throws XmlPullParserException;

    public abstract boolean isText() throws XmlPullParserException;

    public abstract boolean next() throws IOException, XmlPullParserException;

    public abstract String getName();

    public abstract AttributeValue readText() throws IOException, XmlPullParserException;

    public abstract boolean isElement(String name);

    protected String[] sliceRange(String range, String[] values){
        String indices = range.substring(1, range.length() - 1);
        int start = 0;
        int length = values.length;
        if (indices.contains(":")) {
            String[] colonIndex = indices.split(":");
            // String.split drops trailing empty pieces, so "[:]" gives none (the whole array) and
            // "[2:]" gives one (index 2 to the end).
            switch (colonIndex.length) {
                case 0:
                    //Array range
                    break;
                case 1:
                    start = Integer.valueOf(colonIndex[0]);
                    break;
                case 2:
                    if (!TextUtils.isEmpty(colonIndex[0])) {
                        start = Integer.valueOf(colonIndex[0]);
                    }
                    // The end is inclusive: "[1:3]" sets length 4, and 4 - 1 leaves 3 values,
                    // indices 1 to 3.
                    length = Integer.valueOf(colonIndex[1]) + 1;
                    break;
                default:
                    throw new IllegalArgumentException("Ranges only support one :.");
            }
        } else {
            // "[2]" gives start 2 and length 3, so exactly one value.
            start = Integer.valueOf(indices);
            length = start + 1;
        }

        length = length - start;
        String[] result = new String[length];
        // Indices past the array make arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(values, start, result, 0, result.length);

        return result;
    }


}
