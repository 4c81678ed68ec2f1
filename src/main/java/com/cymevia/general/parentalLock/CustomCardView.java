package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * Holder of the card view the SDK's dialogs draw their content on.
 */
public class CustomCardView {

    /**
     * Not instantiated: the class only holds the card view.
     */
    private CustomCardView() {
    }

    /**
     * A frame with a rounded, coloured background; its children are clipped to the rounded
     * corners.
     */
    public static class KPCardView extends FrameLayout {

        /** The background drawable, holding the corner radius and the colour. */
        private final GradientDrawable mBackground;

        /**
         * Instantiates a new card view, white with square corners until set otherwise.
         *
         * @param context
         *            the context
         */
        public KPCardView(final Context context) {
            super(context);
            mBackground = new GradientDrawable();
            mBackground.setShape(GradientDrawable.RECTANGLE);
            mBackground.setColor(Color.WHITE);
            // The default outline provider reads this background, so the clip below takes its
            // rounded shape.
            setBackground(mBackground);
            // The outline follows the background, so the children are clipped to its corners.
            setClipToOutline(true);
        }

        /**
         * Sets the corner radius of the card.
         *
         * @param radius
         *            the radius in px
         */
        public void setRadius(final float radius) {
            mBackground.setCornerRadius(radius);
            // The outline is computed from the background, so it has to be recomputed after the
            // radius changes; without this, children stay clipped to the old corners.
            invalidateOutline();
        }

        /**
         * Sets the background colour of the card.
         *
         * @param color
         *            the colour as an ARGB int
         */
        public void setCardBackgroundColor(final int color) {
            // No outline invalidation here, since the colour doesn't change the outline's shape.
            mBackground.setColor(color);
        }
    }
}
