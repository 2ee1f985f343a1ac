/*
 * Builds a single entry field out of four EditText boxes laid side by side and moves focus between
 * them as the user types or deletes. getText joins the four parts with '*'. Each box's focus
 * listener tints its background and puts the cursor at the end of its text. Text watchers move
 * focus forward when a box reaches its length limit and back when it is emptied. Key listeners on
 * the last three boxes handle a delete press in a box that is already empty. Every callback refers
 * to neighbouring boxes, so all four fields must be looked up before any listener can fire.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;

public class ContractEditTextView extends LinearLayout {

    /**
     * Lengths that trigger the forward jump. They are tested with ==, so an edit that takes a box
     * from below its limit to above it in one step does not match.
     */
    private static final int LOCALE_BOX_MAXIMUM_CHARS = 2;
    private static final int BMW_BOX_MAXIMUM_CHARS = 3;
    private static final int CONTRACT_BOX_MAXIMUM_CHARS = 6;
    /**
     * getText puts this between the four parts; with every box empty the result is "***".
     */
    private static final char CONTRACT_DELIMITER = '*';

    private EditText mLocale;
    private EditText mBMWBox;
    private EditText mContract;
    private EditText mLastLetterContract;

    public ContractEditTextView(final Context context) {
        super(context);
        init();
    }

    public ContractEditTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContractEditTextView(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * With a parent given and attachToRoot true, the layout's children are added to this view and
     * the returned root is this view itself, so the lookups in init(View) search its own children.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.contract_edit_text, this, true);
        init(rootView);
    }

    private void init(View view) {
        mLocale = (EditText) view.findViewById(R.id.contract_locale);
        mBMWBox = (EditText) view.findViewById(R.id.contract_bmw);
        mContract = (EditText) view.findViewById(R.id.contract_main);
        mLastLetterContract =
                (EditText) view.findViewById(R.id.contract_last_letter);
        // The order among these four calls is free, but they must follow the four lookups above.
        configureLocaleListener();
        configureBMWListener();
        configureContractListener();
        configureLastLetter();
    }

    /**
     * The first box has no key listener and its watcher never moves backward, because there is no
     * box before it.
     */
    private void configureLocaleListener() {
        mLocale.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                adjustBackground(v, hasFocus);
                // Putting the cursor at the end means a box that gets focus back from a delete
                // keeps deleting from its last character.
                if (hasFocus && mLocale.getText().toString().trim().length() > 0) {
                    mLocale.setSelection(mLocale.getText().length());
                }
            }
        });
        // watch for finished
        mLocale.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(
                    final CharSequence node, final int start, final int count, final int after) {
            }

            public void onTextChanged(
                    final CharSequence node, final int start,
                    final int before, final int count) {
            }

            public void afterTextChanged(final Editable text) {
                // Example: typing the second character makes the length 2, so focus moves to the
                // second box.
                if (text.length() == LOCALE_BOX_MAXIMUM_CHARS) {
                    mBMWBox.requestFocus();
                }
            }
        });
    }

    private void configureBMWListener() {
        mBMWBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                adjustBackground(v, hasFocus);
                if (hasFocus && mBMWBox.getText().toString().trim().length() > 0) {
                    mBMWBox.setSelection(mBMWBox.getText().length());
                }
            }
        });
        // Reached only when the box is already empty on a delete press, for example after it got
        // focus with no text. Here it gives up focus instead of moving to the first box, and
        // returning true consumes the key.
        mBMWBox.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean keyConsumed = false;
                // Only ACTION_DOWN is tested, so one press acts once and not again on key up.
                if (keyCode == KeyEvent.KEYCODE_DEL &&
                        event.getAction() == KeyEvent.ACTION_DOWN && mBMWBox.getText().length() == 0) {
                    mBMWBox.clearFocus();
                    keyConsumed = true;
                }
                return keyConsumed;
            }
        });
        addBMWBoxWatcher();
    }

    private void addBMWBoxWatcher() {
        mBMWBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(
                    final CharSequence node, final int start, final int count, final int after) {
            }

            public void onTextChanged(
                    final CharSequence node, final int start,
                    final int before, final int count) {
            }

            public void afterTextChanged(final Editable text) {
                // Deleting the last character moves focus to the first box right away. This also
                // fires for an emptying setText call, since the watcher sees every change.
                if ("".equals(text.toString())) {
                    mLocale.requestFocus();
                } else if (text.length() == BMW_BOX_MAXIMUM_CHARS) {
                    // Example: a third character moves focus to the main contract box.
                    mContract.requestFocus();
                }
            }
        });
    }

    private void configureContractListener() {
        mContract.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                adjustBackground(v, hasFocus);
                if (hasFocus && mContract.getText().toString().trim().length() > 0) {
                    mContract.setSelection(mContract.getText().length());
                }
            }
        });
        // A delete in the already-empty main box moves focus back to the second box. Consuming the
        // key keeps that press from also removing a character there.
        mContract.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean keyConsumed = false;
                if (keyCode == KeyEvent.KEYCODE_DEL &&
                        event.getAction() == KeyEvent.ACTION_DOWN && mContract.getText().length() == 0) {
                    mBMWBox.requestFocus();
                    keyConsumed = true;
                }
                return keyConsumed;
            }
        });
        addContractWatcher();
    }

    private void addContractWatcher() {
        mContract.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(
                    final CharSequence node, final int start, final int count, final int after) {
            }

            public void onTextChanged(
                    final CharSequence node, final int start,
                    final int before, final int count) {
            }

            public void afterTextChanged(final Editable text) {
                // Emptying moves focus back to the second box; the sixth character moves it on to
                // the last box.
                if ("".equals(text.toString())) {
                    mBMWBox.requestFocus();
                } else if (text.length() == CONTRACT_BOX_MAXIMUM_CHARS) {
                    mLastLetterContract.requestFocus();
                }
            }
        });
    }

    private void configureLastLetter() {
        mLastLetterContract.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                adjustBackground(v, hasFocus);
                if (hasFocus && mLastLetterContract.getText().toString().trim().length() > 0) {
                    mLastLetterContract.setSelection(mLastLetterContract.length());
                }
            }
        });
        // Same backward step for the last box: a delete while it is empty moves focus to the main
        // box.
        mLastLetterContract.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean keyConsumed = false;
                if (keyCode == KeyEvent.KEYCODE_DEL &&
                        event.getAction() == KeyEvent.ACTION_DOWN && mLastLetterContract.getText().length() == 0) {
                    mContract.requestFocus();
                    keyConsumed = true;
                }
                return keyConsumed;
            }
        });
        addLastLetterListener();
    }

    private void addLastLetterListener() {
        mLastLetterContract.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(
                    final CharSequence node, final int start, final int count, final int after) {
            }

            public void onTextChanged(
                    final CharSequence node, final int start,
                    final int before, final int count) {
            }

            // The last box has no box after it, so its watcher only handles becoming empty.
            public void afterTextChanged(final Editable text) {
                if ("".equals(text.toString())) {
                    mContract.requestFocus();
                }
            }
        });
    }

    // tints the box background to show whether it has focus
    private void adjustBackground(final View v, final boolean hasFocus) {
        // SRC_ATOP tints only the pixels the background drawable already paints, so its shape is
        // kept. The filter is set on the drawable the view already holds, and it is then set back
        // on that view.
        Drawable background = v.getBackground();
        if (hasFocus) {
            background.setColorFilter(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_blue),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            background.setColorFilter(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_dark_gray),
                    PorterDuff.Mode.SRC_ATOP);
        }
        v.setBackground(background);
    }

    /**
     * Example: "AB", "CDE", "123456" and "X" give "AB*CDE*123456*X". Empty boxes give empty parts,
     * so the result always has three separators.
     */
    public String getText() {
        return mLocale.getText().toString() + CONTRACT_DELIMITER + mBMWBox.getText().toString()
                + CONTRACT_DELIMITER + mContract.getText().toString() + CONTRACT_DELIMITER
                + mLastLetterContract.getText().toString();
    }
}
