/*
 * Draws five star images in a row and keeps one rating between the minimum and five. Clicks and
 * programmatic calls both go through the private setRating, which clamps the value, redraws every
 * star and notifies the listener. fromUser is true only for clicks.
 */
package com.t4f.aics.thirdtool.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.t4f.aics.utils.ResourceUtil;

/** Five stars; tapping one sets the rating to it, never below the minimum. */
public class BaseRatingBar extends LinearLayout {
    private static final int STARS = 5;
    private float rating;
    private float minimumStars;
    private OnRatingChangeListener listener;

    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser);
    }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 1; i <= STARS; i++) {
            ImageView star = new ImageView(context);
            final int value = i;
            // The star built in step i sets rating i, so tapping the third star gives 3.
            star.setOnClickListener(v -> setRating(value, true));
            addView(star);
        }
        // Runs before any listener or minimum is set, so it only draws every star off.
        setRating(0);
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float value, boolean fromUser) {
        // With a minimum of 1, a value of 0 becomes 1 and a value of 7 becomes 5.
        rating = Math.max(minimumStars, Math.min(STARS, value));
        // A star is on when its index is below the rating, so a rating of 2.5 lights three stars.
        for (int i = 0; i < STARS; i++) {
            ((ImageView) getChildAt(i)).setImageResource(ResourceUtil.getDrawableId(getContext(),
                    i < rating ? "t4f_aics_star_on" : "t4f_aics_star_off"));
        }
        // Fires on every call, even when the rating did not change.
        if (listener != null) {
            listener.onRatingChange(this, rating, fromUser);
        }
    }

    public float getRating() {
        return rating;
    }

    public void setMinimumStars(float minimumStars) {
        this.minimumStars = minimumStars;
        // Raising the minimum lifts a lower rating and notifies with fromUser false; lowering it
        // leaves the rating as it is.
        if (rating < minimumStars) {
            setRating(minimumStars);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }
}
