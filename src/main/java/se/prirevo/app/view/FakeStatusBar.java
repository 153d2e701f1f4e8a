/*
 * A View that, once attached, sets its own height to the system status bar height taken from
 * ThemeUtils. Unless XML gave it a background, it also paints itself with the theme's
 * colorPrimary.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import se.prirevo.app.util.ThemeUtils;

public class FakeStatusBar extends View{

    /**
     * True only when android:background was set in XML; it decides whether colorPrimary is
     * applied.
     */
    private boolean hasBackground;

    public FakeStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array holds a single attribute, so index 0 is android:background.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background});
        Drawable backgroundDrawable = a.getDrawable(0);
        if (backgroundDrawable != null) {
            hasBackground = true;
        }
        a.recycle();
    }

    private void applyBackgroundColor() {
        this.setBackgroundColor(ThemeUtils.getAttrColor(getContext(), android.R.attr.colorPrimary));
    }

    private void applyStatusBarHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Relies on layout params being present; this method is called from onAttachedToWindow,
        // where a parent has supplied them.
        params.height = ThemeUtils.getStatusBarHeight(getResources());
        setLayoutParams(params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyStatusBarHeight();
        // A background given in XML takes priority over the theme colour.
        if (!hasBackground) {
            applyBackgroundColor();
        }
    }
}
