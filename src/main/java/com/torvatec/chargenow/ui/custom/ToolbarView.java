/*
 * Provides an app toolbar that inflates its own layout with a left arrow and a title, fills the
 * parent's width and uses the brand blue background. The context-only constructor wraps the
 * context in toolbarTheme and applies the toolbarStyle attribute; the XML constructor uses the
 * context as given. setUpToolbar sets the title and either hides the arrow or makes it go back
 * through the activity or, with no activity, close an enclosing sliding panel.
 */
package com.torvatec.chargenow.ui.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvatec.chargenow.R;

public class ToolbarView extends Toolbar {

    public ToolbarView(Context context) {
        super(new ContextThemeWrapper(context, R.style.toolbarTheme), null, R.attr.toolbarStyle);
        init();
    }

    public ToolbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar, this, true);
        //init toolbar
        setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.charge_now_blue));
    }


    /**
     * With leftArrow false the arrow is made INVISIBLE, not GONE, so it still takes up its space
     * in the layout. With a null activity, tapping the arrow closes the sliding panel instead of
     * going back.
     */
    @SuppressLint("PrivateResource")
    public void setUpToolbar(final String title, final Activity activity, boolean leftArrow){

        ImageView leftArrowView = (ImageView)this.findViewById(R.id.left_toggle);

        if(leftArrow) {
            leftArrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onBackPressed();
                } else {
                    closePanel();
                }
            }
        });
        }else{
            leftArrowView.setVisibility(INVISIBLE);
        }

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(title);
    }





    /**
     * Climbs to the grandparent through the accessibility parent and closes it only when it is a
     * MapSlidingUpPanelLayout; in any other layout the call does nothing.
     */
    public void closePanel() {
        if (getParentForAccessibility() != null) {
            View mapSlidingUpPanel = (View) getParentForAccessibility();
            if (mapSlidingUpPanel != null) {
                if (mapSlidingUpPanel.getParent() != null) {
                    View slidingUpPanel = (View) mapSlidingUpPanel.getParent();
                    if (slidingUpPanel instanceof MapSlidingUpPanelLayout) {
                        ((MapSlidingUpPanelLayout) slidingUpPanel).closePanel();
                    }
                }
            }
        }
    }


}
