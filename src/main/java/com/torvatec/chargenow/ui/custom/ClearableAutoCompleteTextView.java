package com.torvatec.chargenow.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Search field with a clear button at its right end. The button shows only while there is text,
 * and a tap on it empties the field.
 */
public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Drawable mClearButton;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClearButton(Drawable clearButton) {
        mClearButton = clearButton;
        if (mClearButton != null) {
            mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        }
        updateClearButton();
    }

    /**
     * Also called by the super constructor, before the clear button is set.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearButton();
    }

    /**
     * A touch that ends on the button clears the text and is consumed; any other touch goes to the
     * field as usual.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isClearButtonShown() && event.getX() >= getWidth() - getCompoundPaddingRight()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isClearButtonShown() {
        return mClearButton != null && getCompoundDrawables()[2] == mClearButton;
    }

    private void updateClearButton() {
        if (mClearButton == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        // The other three drawables are kept as they are.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? mClearButton : null, drawables[3]);
    }
}
