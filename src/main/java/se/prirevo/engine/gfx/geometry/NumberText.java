/*
 * Shows a float as a row of digit, minus and point glyphs on top of the text geometry. The number
 * lives in a VALUE float attribute; when it changes, onFloatChanged formats it with formatNumber
 * into a character queue and passes that queue to layout. The glyph lookups give placement only
 * for '-', '.' and the digits, and every pair of characters gets zero kerning.
 */
package se.prirevo.engine.gfx.geometry;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import se.prirevo.engine.gfx.geometry.attribute.AttributeType;
import se.prirevo.engine.gfx.geometry.attribute.FloatAttribute;
import se.prirevo.engine.gfx.geometry.text.TextAlignType;
import se.prirevo.engine.gfx.geometry.volume.AlignType;
import se.prirevo.engine.utils.Vector2f;

public class NumberText extends TextGeometry {

    private final int integerDigits;
    private final int decimalPlaces;

    public NumberText(Context context, String name, Float initialValue, Integer integerDigits, Integer decimalPlaces, Float tracking, AlignType alignType) {
        super(context, name, tracking, 0f, alignType, TextAlignType.LEFT);
        // A null digit count means no zero padding, so the integer part uses only the digits it
        // needs; a null decimal count gives two decimal places.
        this.integerDigits = integerDigits == null ? 0 : integerDigits;
        this.decimalPlaces = decimalPlaces == null ? 2 : decimalPlaces;
        float val = initialValue != null ? initialValue : 0f;
        putFloat(new FloatAttribute(AttributeType.VALUE, val));
    }

    @Override
    public void onFloatChanged(AttributeType type, Float value) {
        switch (type) {
            case VALUE:
                // Only VALUE rebuilds the text, but every type, VALUE included, is still passed on
                // to the parent afterwards.
                setValue(value);
                break;
        }
        super.onFloatChanged(type, value);

    }

    @Override
    protected Vector2f getGlyphBounds(char ch) {
        switch (ch) {
            case '-':
                return new Vector2f(0.84550005F, 0);
            case '.':
                return new Vector2f(0.93733335F,0);
            default:
                // Digits map linearly, so '0' gives 0 and '7' gives seven times the per-digit
                // step. '-' and '.' use fixed values of their own.
                return new Vector2f(0.083333336F * (ch - '0'),0);
        }
    }

    @Override
    public GeometryNode clone() {
        GeometryNode instance = new NumberText(context, name, 0f, integerDigits, decimalPlaces, letterSpacing, alignType);
        instance.setVolume(volume.copy());
        copyTo(instance);
        if (attributeSet != null) {
            ColorAttributeSet attributeSet = new ColorAttributeSet();
            this.attributeSet.copyTo(attributeSet);
            instance.setAttributeSet(attributeSet);
        }
        return instance;
    }

    private void setValue(float value) {
        layout(formatNumber(value, integerDigits, decimalPlaces));
    }

    /**
     * Example: formatNumber(-3.456, 2, 2) queues '-' and sets the integer to 3. The fraction 0.456
     * times 100 rounds to 46, and the queue ends as '0','3','.','4','6', which reads -03.46.
     */
    public static Queue<Character> formatNumber(float value, int integerDigits, int decimalPlaces) {
        Queue<Character> q = new LinkedList<>();

        int integerValue = (int)value;
        boolean negative = value < 0;
        if (negative) {
            integerValue *= -1;
            q.add('-');
        }
        // Math.abs keeps the fraction digits positive for negative values. The fraction is
        // rounded, not truncated; one that rounds up to a whole unit carries into the integer part.
        int decimalValue = (int)Math.round(Math.abs(value - (int)value) * Math.pow(10, decimalPlaces));
        // Example with two places: 1.999 gives a fraction of 99.9, which rounds to 100 and equals
        // 10 to the power 2, so the integer becomes 2 and the text is 2.00.
        if (decimalPlaces > 0 && decimalValue == (int)Math.pow(10, decimalPlaces)) {
            integerValue++;
            decimalValue = 0;
        }
        appendDigits(q, integerValue, integerDigits);
        if (decimalPlaces > 0) {
            q.add('.');
            appendDigits(q, decimalValue, decimalPlaces);
        }
        return q;
    }

    // Appends the decimal digits of number, left-padded with zeros to at least the given count.
    private static void appendDigits(Queue<Character> q, int number, int digits) {
        // Digits come out least significant first, so a stack reverses them, and padding zeros
        // pushed last end up in front. For number 7 and 3 digits the stack holds 7,0,0 and pops as
        // 007; zero still yields one '0'.
        Stack<Character> tempStack = new Stack<>();
        while (number > 9) {
            int temp = number / 10;
            tempStack.push(Character.forDigit(number - temp * 10, 10));
            number = temp;
        }
        tempStack.push(Character.forDigit(number, 10));
        while (tempStack.size() < digits) {
            tempStack.push(Character.forDigit(0, 10));
        }
        while (!tempStack.isEmpty()) {
            q.add(tempStack.pop());
        }
    }

    @Override
    protected Vector2f getGlyphMetrics(char ch) {
        switch (ch) {
            case '-':
                return new Vector2f(0.059F, 1);
            case '.':
                return new Vector2f(0.042F, 1);
            default:
                return new Vector2f(0.083333336F, 1);
        }
    }

    @Override
    protected float getKerning(char ch1, char ch2) {
        return 0f;
    }

}
