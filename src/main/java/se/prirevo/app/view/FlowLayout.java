/*
 * Arranges added views left to right in horizontal LinearLayout rows, and starts a new row below
 * the last one when the next view would not fit this layout's measured width. addItem measures
 * each view and sums the current row's widths with rowWidth. It then either appends the view or
 * builds a row anchored under the previous row through the ids kept in rowIds. getItemAt reads the
 * views back by one running index across all rows.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FlowLayout extends RelativeLayout {

    /**
     * Index of the row that addItem fills; it only grows, so earlier rows are never revisited even
     * if they have room.
     */
    private int currentRow;
    /**
     * Maps each row index to its generated view id, so a new row can be placed BELOW the row
     * before it.
     */
    private SparseIntArray rowIds;

    public FlowLayout(Context context) {
        super(context);
        currentRow = 0;
        rowIds = new SparseIntArray();
        addFirstRow(context);
    }

    /**
     * Row 0 gets no RelativeLayout rule, so it sits at the top; later rows are chained beneath it.
     */
    private void addFirstRow(Context context) {
        LinearLayout newRow = new LinearLayout(context);
        newRow.setOrientation(LinearLayout.HORIZONTAL);
        int id = View.generateViewId();
        newRow.setId(id);
        this.addView(newRow);
        rowIds.put(0, id);
    }

    /**
     * Child index equals row index because this class only ever adds rows to itself, in order; any
     * other child added directly would break that cast and the row count.
     */
    @SuppressWarnings("ConstantConditions") // The returned row is a ViewGroup
    private ViewGroup getRow(int row) {
        return (ViewGroup) getChildAt(row);
    }

    // Calculates the width of a row
    private int rowWidth(int row) {
        ViewGroup currentChild = getRow(row);
        int width = 0;
        for(int i = 0; i < currentChild.getChildCount(); i++) {
            View view = currentChild.getChildAt(i);
            int viewMargin = 0;
            // Margins are counted only for LinearLayout params, which is what a row gives its
            // children.
            if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                viewMargin = params.getMarginStart() + params.getMarginEnd();
            }
            width += view.getMeasuredWidth() + viewMargin;
        }
        return width;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void addItem(View item) {
        // Views are measured here, before they are attached, so that their width is known for the
        // fit test; a width or height above zero is measured EXACTLY, while zero, MATCH_PARENT and
        // WRAP_CONTENT measure unconstrained.
        ViewGroup.LayoutParams params = item.getLayoutParams();
        if(params == null) {
            item.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
        } else {
            item.measure(
                    MeasureSpec.makeMeasureSpec(params.width, params.width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(params.height, params.height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED)
            );
        }
        // The limit is this layout's own measured width, so items should be added after it has
        // been measured. For example, at 300 px with row items of 100 and 120 plus 10 px margins
        // each, the row is 240; a 50 px item fits (290), but a 70 px item (310) starts a new row.
        if((rowWidth(currentRow) + item.getMeasuredWidth()) <= getMeasuredWidth()) {
            getRow(currentRow).addView(item);
        } else {
            // Not enough space left in current row
            LinearLayout newRow = new LinearLayout(getContext());
            newRow.setOrientation(LinearLayout.HORIZONTAL);
            int id = View.generateViewId();
            newRow.setId(id);

            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, rowIds.get(currentRow));

            newRow.setLayoutParams(lp);
            newRow.addView(item);
            this.addView(newRow);
            // The row index moves on only after the id of the previous row has been read for the
            // BELOW rule.
            currentRow++;
            rowIds.put(currentRow, id);
            newRow.requestLayout();
            this.requestLayout();
        }
    }

    // Returns the item at the given index counted over all rows
    public View getItemAt(int index) {
        // With rows of 3 and 2 items, index 4 is not below 3 in row 0, so the running count
        // becomes 3; in row 1 it is below 5, which returns child 4 − 3 = 1.
        int childCount = 0;
        for(int i = 0; i < this.getChildCount(); i++) {
            ViewGroup currentChild = getRow(i);
            if(index < childCount + currentChild.getChildCount()) {
                return currentChild.getChildAt(index - childCount);
            } else {
                childCount += currentChild.getChildCount();
            }
        }
        // An index past the last item gives null.
        return null;
    }

}
