/*
 * Navigation bar that inflates its layout over a fixed background and sends both the home and logo
 * buttons back to the home screen through RootViewController.
 */
package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tortelix.taptaprevenge4.R;
import com.zaldetia.taptapcore.frontend.root.RootViewController;

public class TTRNavigationBar extends RelativeLayout implements View.OnClickListener {

    public TTRNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.action_bar_background);
        LayoutInflater.from(context).inflate(R.layout.navigation_bar, this, true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TTRNavigationBar);

        Button child = (Button)findViewById(R.id.home_button);
        child.setOnClickListener(this);
        // The showHome attribute defaults to true; when false the button is made INVISIBLE, so it
        // still keeps its place in the layout.
        child.setVisibility(ta.getBoolean(R.styleable.TTRNavigationBar_showHome, true) ? VISIBLE : INVISIBLE);

        findViewById(R.id.logo_button).setOnClickListener(this);
    }

    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        if (R.id.home_button == v.getId() ||
                R.id.logo_button == v.getId()) {
            RootViewController.goBackHome();
        }
    }
}
