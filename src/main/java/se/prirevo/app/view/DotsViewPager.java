/*
 * A vertical layout that owns a ViewPager with a FlowLayout indicator below it. Setting an adapter
 * on getViewPager() fills the indicator: one dot per page for up to 10 pages, otherwise a
 * "current/total" text, and the indicator is hidden when there are fewer than 2 pages. The view
 * also listens for page changes and either moves the dot selection or updates the counter.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import se.prirevo.app.R;

public class DotsViewPager extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private FlowLayout dotsLayout;
    /**
     * A single LayoutParams shared by every dot: a square of dots_view_pager_dot_size with
     * contentPadding margins at top and right.
     */
    private LayoutParams dotLayoutParams;
    private TextView pageCounterView;
    /**
     * Kept so that only one dot is selected at a time.
     */
    private View selectedDot;

    public DotsViewPager(Context context) {
        super(context);
        init(context);
    }

    public DotsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Callers set the adapter on this pager; the override in init makes that step fill the
     * indicator.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onPageSelected(int position) {
        // Uses the same 10-page threshold as populateDots, so this branch matches whichever
        // indicator was built.
        if (usesDots()) {
            selectDot(position);
        } else {
            updatePageCounter(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**************************
     * PRIVATE HELPER METHODS *
     **************************/

    private void init(Context context) {
        setOrientation(VERTICAL);

        int contentPadding = getResources().getDimensionPixelSize(R.dimen.generic_content_padding);

        dotsLayout = new FlowLayout(context);
        dotsLayout.setGravity(Gravity.CENTER);
        LayoutParams dotsLayoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dotsLayoutLayoutParams.gravity = Gravity.CENTER;
        dotsLayoutLayoutParams.setMargins(contentPadding, contentPadding, contentPadding, contentPadding);

        dotsLayout.setLayoutParams(dotsLayoutLayoutParams);
        addView(dotsLayout);

        int dotSize = getResources().getDimensionPixelSize(R.dimen.dots_view_pager_dot_size);
        dotLayoutParams = new LayoutParams(dotSize, dotSize);
        dotLayoutParams.setMargins(0, contentPadding, contentPadding, 0);

        // This anonymous subclass calls populateDots right after every setAdapter call.
        viewPager = new ViewPager(context) {
            @Override
            public void setAdapter(@Nullable PagerAdapter adapter) {
                super.setAdapter(adapter);
                populateDots();
            }
        };

        // Height 0 with weight 1 makes the pager take the remaining space, and index 0 places it
        // above the dots layout.
        LayoutParams viewPagerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        viewPagerLayoutParams.setMargins(0, 0, 0, contentPadding);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager, 0, viewPagerLayoutParams);

        invalidate();
    }

    private void populateDots() {
        Context context = getContext();
        PagerAdapter adapter = viewPager.getAdapter();
        if (context == null || adapter == null) return;

        int pageCount = adapter.getCount();

        // Example: a 1-page adapter hides the indicator, and no dots or counter are built.
        if (pageCount < 2 && dotsLayout != null) {
            dotsLayout.setVisibility(GONE);
            return;
        }

        if (usesDots()) {
            for (int i = 0; i < pageCount; i++) {
                Drawable dotDrawable = getResources().getDrawable(R.drawable.dots_view_pager_dot_drawable, context.getTheme());
                View dot = new View(context);
                dot.setLayoutParams(dotLayoutParams);
                dot.setBackground(dotDrawable);
                dotsLayout.addItem(dot);
            }
        } else {
            pageCounterView = new TextView(getContext());
            dotsLayout.addView(pageCounterView);
        }

        // Marks the first page as current once the indicator is built.
        onPageSelected(0);
    }

    private boolean updatePageCounter(int position) {
        if (pageCounterView != null) {
            // Example: position 4 of 25 pages shows "5/25".
            pageCounterView.setText(String.format(Locale.getDefault(), "%d/%d", (position + 1), viewPager.getAdapter().getCount()));
        }
        return true;
    }

    private boolean usesDots() {
        // Requires an adapter to be set. 10 pages use dots; 11 switch to the counter.
        return viewPager.getAdapter().getCount() <= 10;
    }

    private boolean selectDot(int position) {
        if (selectedDot != null) selectedDot.setSelected(false);

        // When getItemAt returns null, the previous dot stays deselected, selectedDot keeps its
        // old reference, and the method returns false.
        View dot = dotsLayout.getItemAt(position);
        if (dot != null) {
            dot.setSelected(true);
            selectedDot = dot;
            return true;
        }

        return false;
    }
}
