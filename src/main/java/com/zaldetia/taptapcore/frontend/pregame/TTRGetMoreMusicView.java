/*
 * Inflates a layout holding one button and passes its click to RootViewController.getMoreMusic().
 * The layout must contain get_more_music_button, since the constructor sets the listener without a
 * null check.
 */
package com.zaldetia.taptapcore.frontend.pregame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.tortelix.taptaprevenge4.R;

public class TTRGetMoreMusicView extends RelativeLayout implements
        View.OnClickListener {

    public TTRGetMoreMusicView(Context context) {
        super(context, null);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.get_more_music_view, this, true);
        Button button = (Button)findViewById(R.id.get_more_music_button);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        RootViewController.getMoreMusic();
    }

}
