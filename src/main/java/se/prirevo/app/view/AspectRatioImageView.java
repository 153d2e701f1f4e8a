/*
 * An ImageView that ignores the incoming measure modes and derives one side from the other using a
 * height-to-width ratio, which is set through setAspectRatio.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView{

    /**
     * The ratio is height divided by width; the defaults give a square that follows the width.
     */
    private float mAspectRatio = 1;
    private boolean mMatchWidth = true;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio, boolean matchWidth) {
        mAspectRatio = aspectRatio;
        mMatchWidth = matchWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example: width 400 with ratio 0.5 gives height 200. With matchWidth false, height 300
        // with ratio 1.5 gives width 200. The int cast truncates any fraction.
        if (mMatchWidth) {
            height = (int)(width * mAspectRatio);
        } else {
            width = (int)(height / mAspectRatio);
        }
        // Both specs are EXACTLY, so super keeps exactly these sizes.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.EXACTLY));
    }
}
