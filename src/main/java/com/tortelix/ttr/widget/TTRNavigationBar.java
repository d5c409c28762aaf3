package com.tortelix.ttr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zaldetia.taptapcore.frontend.root.RootViewController;

public class TTRNavigationBar extends RelativeLayout implements View.OnClickListener {

    public TTRNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(com.tortelix.taptaprevenge4.R.drawable.action_bar_background);
        LayoutInflater.from(context).inflate(com.tortelix.taptaprevenge4.R.layout.navigation_bar, this, true);
        TypedArray ta = context.obtainStyledAttributes(attrs, com.tortelix.taptaprevenge4.R.styleable.TTRNavigationBar);

        Button child = (Button)findViewById(com.tortelix.taptaprevenge4.R.id.home_button);
        child.setOnClickListener(this);
        // Attribute index 2 controls whether the home button is shown
        child.setVisibility(ta.getBoolean(2, true) ? VISIBLE : INVISIBLE);

        findViewById(com.tortelix.taptaprevenge4.R.id.logo_button).setOnClickListener(this);
    }

    /**
     * The home button and the logo both return to the home screen.
     */
    public void onClick(View v) {
        if (com.tortelix.taptaprevenge4.R.id.home_button == v.getId() ||
                com.tortelix.taptaprevenge4.R.id.logo_button == v.getId()) {
            RootViewController.goBackHome();
        }
    }
}
