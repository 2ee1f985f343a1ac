// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (a tooltip library no
// registry here serves): a PopupWindow with an arrow and a text box, shown below (Gravity.BOTTOM)
// or above (Gravity.TOP) its anchor view, dismissed by a touch outside it or by dismiss(). Unless
// the overlay is transparent, the anchor's window is dimmed while the tooltip shows.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.support.v4.graphics.ColorUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private static final int ARROW_SIZE_DP = 12;
    private static final int OVERLAY_COLOR = 0x99000000;

    private final Builder mBuilder;
    private final PopupWindow mPopup;
    private View mOverlay;

    private SimpleTooltip(Builder builder) {
        mBuilder = builder;
        Context context = builder.mContext;
        int arrowSize = Math.round(ARROW_SIZE_DP * context.getResources().getDisplayMetrics().density);

        TextView text = new TextView(context);
        text.setText(builder.mTextRes);
        text.setBackgroundColor(builder.mBackgroundColor);
        // Dark text on a light box, light text on a dark one.
        text.setTextColor(ColorUtils.calculateLuminance(builder.mBackgroundColor) > 0.5 ? Color.BLACK : Color.WHITE);
        text.setPadding(builder.mPadding, builder.mPadding, builder.mPadding, builder.mPadding);
        text.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 3 / 4);

        // Every gravity but TOP puts the tooltip below the anchor in this stub, while the library
        // also places it at START, END or CENTER.
        boolean below = builder.mGravity != Gravity.TOP;
        Path triangle = new Path();
        triangle.moveTo(0, below ? arrowSize : 0);
        triangle.lineTo(arrowSize, below ? 0 : arrowSize);
        triangle.lineTo(2 * arrowSize, below ? arrowSize : 0);
        triangle.close();
        ShapeDrawable arrowShape = new ShapeDrawable(new PathShape(triangle, 2 * arrowSize, arrowSize));
        arrowShape.getPaint().setColor(builder.mArrowColor);
        View arrow = new View(context);
        arrow.setBackground(arrowShape);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(2 * arrowSize, arrowSize);
        // The text takes its own size; match-parent would squeeze it to the arrow's width.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (below) {
            content.addView(arrow, arrowParams);
            content.addView(text, textParams);
        } else {
            content.addView(text, textParams);
            content.addView(arrow, arrowParams);
        }

        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setOutsideTouchable(true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!builder.mAnimated) {
            mPopup.setAnimationStyle(0);
        }
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOverlay != null) {
                    ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
                    mOverlay = null;
                }
                if (mBuilder.mOnDismissListener != null) {
                    mBuilder.mOnDismissListener.onDismiss(SimpleTooltip.this);
                }
            }
        });
    }

    public void show() {
        View anchor = mBuilder.mAnchorView;
        // A plain full-screen dim that also covers the anchor, whereas the library's overlay
        // leaves the anchor uncovered.
        if (!mBuilder.mTransparentOverlay && anchor.getRootView() instanceof ViewGroup) {
            mOverlay = new View(mBuilder.mContext);
            mOverlay.setBackgroundColor(OVERLAY_COLOR);
            ((ViewGroup) anchor.getRootView()).addView(mOverlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View content = mPopup.getContentView();
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        // Centred on the anchor, shifted as far as needed to stay on screen.
        int[] anchorOnScreen = new int[2];
        anchor.getLocationOnScreen(anchorOnScreen);
        int left = Math.max(0, Math.min(anchorOnScreen[0] + (anchor.getWidth() - width) / 2, screenWidth - width));
        int xOffset = left - anchorOnScreen[0];
        int yOffset = mBuilder.mGravity == Gravity.TOP ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
        mPopup.showAsDropDown(anchor, xOffset, yOffset);
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public interface OnDismissListener {

        void onDismiss(SimpleTooltip tooltip);
    }

    public static class Builder {

        private final Context mContext;
        private View mAnchorView;
        private int mTextRes;
        private int mGravity = Gravity.BOTTOM;
        private boolean mAnimated;
        private boolean mTransparentOverlay = true;
        private int mArrowColor = Color.BLACK;
        private int mBackgroundColor = Color.BLACK;
        private int mPadding;
        private OnDismissListener mOnDismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchorView(View anchorView) {
            mAnchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            mTextRes = textRes;
            return this;
        }

        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            mAnimated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            mTransparentOverlay = transparentOverlay;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            mArrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        /**
         * @param paddingRes dimension resource of the space around the text
         */
        public Builder padding(int paddingRes) {
            mPadding = mContext.getResources().getDimensionPixelSize(paddingRes);
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        /**
         * No check that an anchor view was set, unlike the library, which throws
         * IllegalArgumentException from build(); here a missing anchor fails only later, in
         * show().
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
