/*
 * Adapts Android's XmlPullParser to StructuredReader: next advances the parser one event and
 * returns false at the end of the document, and the is* checks compare the parser's current event
 * type. Attribute and text values go through parseValue. Unless raw is set, it turns a value
 * ending in an index range into a slice of its '|' or ',' separated parts, and any other value
 * stays one unsplit string. Empty or missing values give null or are left out of the attribute
 * map.
 */
package se.prirevo.engine.prirevo.xml;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPullReader extends StructuredReader {
    private final XmlPullParser parser = Xml.newPullParser();

    public XmlPullReader(InputStream source) throws XmlPullParserException {
        // A null encoding lets the parser detect the document's encoding itself.
        parser.setInput(source, null);
    }

    @Override
    public AttributeValue getAttribute(String name) {
        String value = parser.getAttributeValue(null, name);
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return parseValue(value);
    }


    @Override
    public boolean isEndTag() throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG;
    }

    @Override
    public boolean isStartTag() throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }

    @Override
    public boolean isText() throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.TEXT;
    }

    @Override
    public boolean next() throws IOException, XmlPullParserException {
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            return false;
        }

        return true;
    }

    @Override
    public String getName() {
        return parser.getName();
    }

    @Override
    public AttributeValue readText() throws IOException, XmlPullParserException {
        String text;
        if (isText()) {
            text = parser.getText();
        } else {
            // nextText needs a start tag and leaves the parser on that element's end tag, so
            // reading continues from there; on a text event the parser does not move.
            text = parser.nextText();
        }

        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return parseValue(text);
    }

    private AttributeValue parseValue(String value) {
        if (raw) {
            return AttributeValue.ofSingle(value);
        }

        Matcher matches = INDEX_RANGE.matcher(value);
        if (!matches.find()) {
            // Without a trailing range nothing is split: "a,b" stays the single value "a,b".
            return AttributeValue.ofSingle(value);
        }

        // For "a|b|c[1:2]" the key "a|b|c" splits into a, b, c, and the inclusive range keeps b
        // and c.
        String indices = value.substring(matches.start(), matches.end());
        String key = value.substring(0, matches.start());
        AttributeValue attribute = AttributeValue.parse(key);

        return AttributeValue.of(sliceRange(indices, attribute.getValues()));
    }

    @Override
    public boolean isElement(String name) {
        // getName is null on text events, which therefore never match.
        return parser.getName() != null && parser.getName().equals(name);
    }

    @Override
    public Map<String, AttributeValue> getAttributes() {
        Map<String, AttributeValue> attributes = new HashMap<>();

        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            attributes.put(name, parseValue(value));
        }

        return attributes;
    }


}
