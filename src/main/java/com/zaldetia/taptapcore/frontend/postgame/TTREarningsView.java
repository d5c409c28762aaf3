/*
 * Shows the player's post-game experience and coin results in a centered vertical panel inflated
 * from its layout; callers fill it by passing a person to setResults.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratefen.ios.foundation.NSNumberFormatter;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.tortelix.taptaprevenge4.R;

public class TTREarningsView extends LinearLayout {

	public TTREarningsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(VERTICAL);
		
		setBackgroundResource(R.drawable.background_score_summary);
		
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.earnings_view, this, true);
	}
	
	/**
	 * Every field is optional, and a null value clears its label to an empty string instead of
	 * failing. The level line needs both the next-level points and the current level, and it names
	 * the level one above the current, so level 4 gives "... Points to Level 5".
	 */
	public void setResults(CSPerson localPerson) {
		
		final NSNumberFormatter formatter = NSNumberFormatter.commaFormatter();
		
		setText( R.id.earned_xp_text, localPerson.getXpGained() != null ? (formatter.stringFromNumber(localPerson.getXpGained())+" xp") : "");
		
		setText( R.id.points_to_next_level_text, localPerson.getNextLevel() != null && localPerson.getLevel() != null ? 
				(formatter.stringFromNumber(localPerson.getNextLevel())+" Points to Level "+formatter.stringFromNumber(Integer.valueOf(localPerson.getLevel().intValue()+1))) : "");
		
		setText( R.id.earned_coins_text, localPerson.getNewCoins() != null ? (formatter.stringFromNumber(localPerson.getNewCoins())+" coins") : "");
		
		setText( R.id.total_coins_text, localPerson.getTotalCoins() != null ? (formatter.stringFromNumber(localPerson.getTotalCoins())+" total") : "");
		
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
