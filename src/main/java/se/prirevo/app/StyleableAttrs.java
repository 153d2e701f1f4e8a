package se.prirevo.app;

/**
 * Attribute arrays for obtainStyledAttributes, used in place of generated R.styleable entries.
 */
public final class StyleableAttrs {

    /**
     * CreditsGridButton attributes, indexed as CreditsGridButton reads them: 0 unused, 1 body
     * drawable, 2 body text, 3 bottom drawable, 4 bottom text, 5 pressable, 6 press padding,
     * 7 top text. obtainStyledAttributes needs the array sorted by attr id; the names in
     * res/values/attrs.xml are chosen so that aapt numbers them in this order.
     */
    public static final int[] CreditsGridButton = {
            R.attr.cgb0Unused,
            R.attr.cgbBodyDrawable,
            R.attr.cgbBodyText,
            R.attr.cgbBottomDrawable,
            R.attr.cgbBottomText,
            R.attr.cgbPressable,
            R.attr.cgbPressedPadding,
            R.attr.cgbTopText,
    };

    private StyleableAttrs() {
    }
}
