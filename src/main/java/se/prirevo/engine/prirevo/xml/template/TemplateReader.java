/*
 * Records the elements and text that follow in a source reader, up to the end tag closing the
 * enclosing Template, as a tree of TemplateElement nodes, then replays that tree as a
 * StructuredReader. The constructor loads the tree, and repeat must then set the overrides and the
 * number of passes before values are read, since resolution reads the overrides. next walks the
 * tree through each node's visit counter and restarts from the root until every pass is done. On
 * each pass, values that name a variable take that variable's value for the current pass.
 */
package se.prirevo.engine.prirevo.xml.template;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParserException;

import se.prirevo.engine.prirevo.xml.AttributeValue;
import se.prirevo.engine.prirevo.xml.StructuredReader;

/**
 * Reads a template subtree once from the source and replays it for a number
 * of iterations, resolving variables against the current iteration.
 */
public class TemplateReader extends StructuredReader {
    /**
     * iteration counts finished passes and also picks which of a variable's values applies,
     * running from 0 up to iterations.
     */
    private int iterations;
    private int iteration;

    /**
     * Looked up before the constructor's attributes, so an override wins over an attribute of the
     * same name.
     */
    private Map<String, AttributeValue> overrides;
    private Map<String, AttributeValue> attributes;

    private TemplateElement current;
    private TemplateElement root;

    private int templateDepth = 0;

    public TemplateReader(StructuredReader source, Map<String, AttributeValue> attributes) throws IOException, XmlPullParserException {
        this.attributes = attributes;
        load(source);
    }

    public void repeat(Map<String, AttributeValue> overrides, int iterations) {
        this.overrides = overrides;
        this.iterations = iterations;
        if (this.iterations <= 0) {
            throw new IllegalArgumentException("Template iterations needs to be > 0.");
        }
        // current is left alone: once next has returned false it is null, so calling next after
        // repeat replays from the root.
        iteration = 0;
    }

    @Override
    public boolean isEndTag() {
        // Both checks follow the node's visit count: 1 or 2 is its start tag, 3 or 4 its end tag,
        // and text nodes are neither.
        return current.isDone();
    }

    @Override
    public boolean isStartTag() {
        return current.isOpen();
    }

    @Override
    public boolean isText() {
        return current.hasValue();
    }

    @Override
    public boolean next() {
        // current is null before the first call and after a finished pass; clearing the visit
        // counters lets the walk start over.
        if (current == null) {
            root.reset();
            current = root.visit();
        } else {
            current = current.visit();
        }

        // Null means the walk went past the last top-level node. With iterations 3, passes run
        // with iteration 0, 1 and 2, and the third null returns false.
        if (current == null) {
            iteration++;
            if (iteration >= iterations) {
                return false;
            }
            return next();
        }

        return true;
    }

    @Override
    public String getName() {
        return current.name;
    }

    /**
     * On a start tag, as the pull parser's nextText does, the element's text is read and the
     * reader moves on to the element's end tag.
     */
    @Override
    public AttributeValue readText() {
        // An element with no children returns null, because the first next reaches its own end
        // tag.
        if (current.isOpen()) {
            String name = current.name;
            next();
            AttributeValue text = current.hasValue() ? resolveValue(current.value) : null;
            if (text != null) {
                next();
            }
            // Reached when the first child is an element, or when the text is followed by another
            // node.
            if (!current.isDone()) {
                throw new IllegalStateException("Only text can be read inside " + name);
            }
            return text;
        }

        if (current.value == null) {
            return null;
        }

        return resolveValue(current.value);
    }

    private String resolveVariable(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }

        AttributeValue attributeValue = overrides.get(key);
        if (attributeValue == null) {
            attributeValue = attributes.get(key);
            if (attributeValue == null) {
                // An unknown name comes back as written, so plain literals pass through unchanged.
                return key;
            }
        }

        String[] values = attributeValue.getValues();
        if (values == null) {
            return key;
        }

        if (values.length > 0) {
            // With values red and blue, passes 0, 1 and 2 get red, blue and red.
            return values[iteration % values.length];
        } else {
            return key;
        }
    }

    @Override
    public boolean isElement(String name) {
        return !current.hasValue() && current.name.equals(name);
    }

    @Override
    public AttributeValue getAttribute(String key) {
        AttributeValue value = current.attributes.get(key);
        if (value == null) {
            return null;
        }

        return resolveValue(value);
    }

    @Override
    public Map<String, AttributeValue> getAttributes() {
        Map<String, AttributeValue> resolved = new HashMap<>();

        for (Map.Entry<String, AttributeValue> entry : current.attributes.entrySet()) {
            resolved.put(entry.getKey(), resolveValue(entry.getValue()));
        }

        return resolved;
    }

    private AttributeValue resolveValue(AttributeValue attribute) {
        if (raw) {
            return attribute;
        }

        String[] rawValues = attribute.getValues();
        List<String> collectedValues = new ArrayList<>();
        for (String rawValue : rawValues) {
            Matcher matches = INDEX_RANGE.matcher(rawValue);
            if (!matches.find()) {
                // Values were recorded raw, so "a|b" arrives as one piece and is looked up whole.
                collectedValues.add(resolveVariable(rawValue));
                continue;
            }

            String indices = rawValue.substring(matches.start(), matches.end());
            String key = rawValue.substring(0, matches.start());
            // The variable's current value is split on '|' and ',' before slicing: "list[1:]"
            // where list is "x|y|z" gives y and z.
            String[] value = AttributeValue.parse(resolveVariable(key)).getValues();
            collectedValues.addAll(Arrays.asList(sliceRange(indices, value)));
        }

        String[] resolvedAttributes = new String[collectedValues.size()];
        collectedValues.toArray(resolvedAttributes);

        return AttributeValue.of(resolvedAttributes);
    }

    private void load(StructuredReader source) throws IOException, XmlPullParserException {

        // Recording raw keeps variables and ranges as written, so they are resolved again on each
        // pass.
        source.setRaw(true);

        Stack<TemplateElement> parents = new Stack<>();
        TemplateElement element;
        while (source.next()) {
            if (source.isText()) {
                AttributeValue textValue = source.readText();
                if (textValue == null || TextUtils.isEmpty(textValue.join().trim())) {
                    continue;
                }
                element = new TemplateElement(textValue);
                if (root == null) {
                    root = element;
                } else if (parents.isEmpty()) {
                    // Text after the first top-level element has closed is its sibling too.
                    root.appendNext(element);
                } else {
                    parents.peek().appendChild(element);
                }
            } else if (source.isStartTag()) {
                // Counting nested Template start tags lets their end tags be recorded instead of
                // ending the load.
                if (source.getName().equals("Template")) {
                    templateDepth++;
                }
                element = new TemplateElement(source.getName(), source.getAttributes());
                if (root == null) {
                    root = element;
                } else {
                    if (parents.isEmpty()) {
                        root.appendNext(element);
                    } else {
                        parents.peek().appendChild(element);
                    }
                }
                parents.add(element);
            } else if (source.isEndTag()) {
                if (source.getName().equals("Template")) {
                    // The Template end tag that closes no Template opened here ends loading and is
                    // not itself recorded.
                    if (templateDepth == 0) {
                        source.setRaw(false);
                        return;
                    } else {
                        templateDepth--;
                    }
                }
                parents.pop();
            }
        }

        source.setRaw(false);
    }
}
