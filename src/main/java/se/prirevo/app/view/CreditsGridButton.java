/*
 * A LinearLayout that inflates credits_grid_button_view into itself. It fills the top, body and
 * bottom text and image slots from cgb* XML attributes and shows only the slots that were given.
 * Setters can fill the slots later, and setCreditClaimed switches the enclosing CardView between
 * its claimed and enabled looks. With cgbPressable set, a touch shifts the content down while the
 * press lasts.
 */
package se.prirevo.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;

import se.prirevo.app.R;

public class CreditsGridButton extends LinearLayout {

    /**
     * These values are read once from attributes and copied into the views in applyAttributes.
     */
    private String topText;
    private String bodyText;
    private Drawable bodyDrawable;
    private String bottomText;
    private Drawable bottomDrawable;
    private boolean pressable;
    /**
     * Pixels added to the top padding while the view is pressed; the default is 8.
     */
    private float pressPadding;

    private TextView topTextView;
    private TextView bodyTextView;
    /**
     * Assigned only when cgbBodyDrawable was set, so it stays null otherwise, and every use of it
     * is null-guarded.
     */
    private ImageView bodyImageView;
    private TextView bottomTextView;
    private ImageView bottomImageView;
    private ImageView checkImageView;

    /**
     * Every constructor reads the attributes and inflates the views, so the child views exist
     * right after construction.
     */
    public CreditsGridButton(Context context) {
        super(context);
        applyAttributes(context, null, 0, 0);
    }

    public CreditsGridButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);
    }

    public CreditsGridButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr, 0);
    }

    public void setBodyImage(@DrawableRes int drawableId) {
        // Does nothing when XML gave no body drawable, because this view was never looked up then.
        if (bodyImageView != null) {
            bodyImageView.setImageResource(drawableId);
            bodyImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setBodyText(String text) {
        if (bodyTextView != null) {
            bodyTextView.setText(text);
            bodyTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setBottomText(String text) {
        if (bottomTextView != null) {
            bottomTextView.setText(text);
            bottomTextView.setVisibility(View.VISIBLE);
        }
    }

    public void setCreditClaimed(boolean credited) {
        // The parent must be a CardView, or this cast throws; a detached view has a null parent
        // and returns early. The bottom and check views are always looked up in applyAttributes,
        // so they are not null-checked here.
        CardView cv = (CardView) getParent();
        if (cv == null) {
            return;
        }
        if (credited) {
            // Claimed hides the bottom row, shows the check mark and dims the body image, if any,
            // to 30%.
            cv.setCardBackgroundColor(cv.getResources().getColor(R.color.credits_earn_credits_button_claimed_background_color));
            // INVISIBLE keeps their space, so the card keeps its size when the state toggles.
            bottomTextView.setVisibility(INVISIBLE);
            bottomImageView.setVisibility(INVISIBLE);
            checkImageView.setVisibility(VISIBLE);
            if (bodyImageView != null) {
                bodyImageView.setAlpha(0.3f);
            }
        } else {
            cv.setCardBackgroundColor(cv.getResources().getColor(R.color.credits_earn_credits_button_enabled_background_color));
            bottomTextView.setVisibility(VISIBLE);
            bottomImageView.setVisibility(VISIBLE);
            checkImageView.setVisibility(INVISIBLE);
            if (bodyImageView != null) {
                bodyImageView.setAlpha(1.0f);
            }
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // The one-argument constructor passes null attrs, so values then come only from defStyle,
        // the theme or the defaults below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CreditsGridButton, defStyle, defStyleRes);

        try {
            topText = a.getString(R.styleable.CreditsGridButton_cgbTopText);
            bodyText = a.getString(R.styleable.CreditsGridButton_cgbBodyText);
            bodyDrawable = a.getDrawable(R.styleable.CreditsGridButton_cgbBodyDrawable);
            bottomText = a.getString(R.styleable.CreditsGridButton_cgbBottomText);
            bottomDrawable = a.getDrawable(R.styleable.CreditsGridButton_cgbBottomDrawable);
            pressable = a.getBoolean(R.styleable.CreditsGridButton_cgbPressable, false);
            // The 8.f default is returned as a raw pixel value; only values from resources are
            // converted from their units.
            pressPadding = a.getDimension(R.styleable.CreditsGridButton_cgbPressedPadding, 8.f);
        } finally {
            // recycle runs in finally, so the array is released even if a read throws.
            a.recycle();
        }

        // inflate attaches the layout to this view, so the returned view is this one.
        View view = inflate(context, R.layout.credits_grid_button_view, this);

        topTextView = view.findViewById(R.id.image_between_text_top_text);
        // Missing or empty text leaves the slot's visibility as the layout sets it.
        if (!TextUtils.isEmpty(topText)) {
            topTextView.setText(topText);
            topTextView.setVisibility(VISIBLE);
        }

        bodyTextView = view.findViewById(R.id.image_between_text_body_text);
        if (!TextUtils.isEmpty(bodyText)) {
            bodyTextView.setText(bodyText);
            bodyTextView.setVisibility(VISIBLE);
        }

        if (bodyDrawable != null) {
            bodyImageView = view.findViewById(R.id.image_between_text_body_image);
            bodyImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            bodyImageView.setImageDrawable(bodyDrawable);
            bodyImageView.setVisibility(VISIBLE);
        }

        bottomTextView = view.findViewById(R.id.image_between_text_bottom_text);
        if (!TextUtils.isEmpty(bottomText)) {
            bottomTextView.setText(bottomText);
            bottomTextView.setVisibility(VISIBLE);
        }

        bottomImageView = view.findViewById(R.id.image_between_text_bottom_image);
        if (bottomDrawable != null) {
            bottomImageView.setImageDrawable(bottomDrawable);
            bottomImageView.setVisibility(VISIBLE);
        }

        checkImageView = view.findViewById(R.id.check_image);

        if (pressable) {
            // The top padding is captured once, here. A press adds pressPadding to it and a
            // release restores it, so any later change to the top padding made elsewhere is
            // overwritten on the next touch.
            final int paddingTop = getPaddingTop();

            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Example: paddingTop 10 with pressPadding 8.4 sets the top padding to
                            // 18 on ACTION_DOWN.
                            setPadding(getPaddingStart(), Math.round(paddingTop + pressPadding), getPaddingEnd(), getPaddingBottom());
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            setPadding(getPaddingStart(), paddingTop, getPaddingEnd(), getPaddingBottom());
                            break;
                    }
                    // Returning false leaves the event to normal handling, so clicks still work.
                    return false;
                }
            });
        }
    }
}
