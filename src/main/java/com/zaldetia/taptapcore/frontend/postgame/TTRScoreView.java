/*
 * Shows the player's score, accuracy and best streak in a panel inflated from its layout;
 * setResults fills it from a player dictionary and an accuracy percentage.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.tortelix.taptaprevenge4.R;

public class TTRScoreView extends RelativeLayout {

	public TTRScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundResource(R.drawable.background_score_summary);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.score_view, this, true);
	}
	
	/**
	 * Score and best streak come from the player's "score" and "bestStreak" entries; accuracy is
	 * printed as given, so 87 becomes "87%".
	 */
	public void setResults(NSDictionary player, int accuracy) {
		
		final NSNumberFormatter formatter = NSNumberFormatter.commaFormatter();
		
		setText( R.id.score_text, formatter.stringFromNumber(player.integerForKey("score"))+" pts");
		
		setText( R.id.accuracy_text, accuracy+"%");
		
		setText( R.id.streak_text, formatter.stringFromNumber(player.integerForKey("bestStreak")));
		
	}
	
	/**
	 * Labels missing from the inflated layout are skipped silently.
	 */
	private void setText(int id, String text)
	{
		final TextView textView = (TextView)findViewById(id);
		if ( textView != null )
		{
			textView.setText(text);
		}
	}

}
