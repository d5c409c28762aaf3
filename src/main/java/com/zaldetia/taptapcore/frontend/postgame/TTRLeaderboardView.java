/*
 * Shows a post-game leaderboard card that flips between the player's locally stored top scores for
 * this track and difficulty and a global top list requested from the server. The constructor
 * caches the new score on the first showing, loads the personal board with a computed rank and
 * requests the global board; setGlobalBoard later stores that reply and redraws. Both boards live
 * in boardDictionaries, indexed by the Board enum, and fillMyInformation redraws the list and the
 * personal rank row from whichever board boardIndex selects. Quick games show neither board.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevia.network.DMONetworkStatus;
import com.zalmevia.network.DMOReachability;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNumberFormatter;
import com.dratefen.ios.foundation.NSUserDefaults;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.network.TTRConnection;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TTRLeaderboardView extends LinearLayout implements View.OnClickListener
{

	private final NSDictionary scoreSubmission;
	private final ListView leaderboardListView;
	private final LeaderboardListAdapter leaderboardListAdapter;
	/**
	 * Two entries, one per Board value, addressed by Board.ordinal().
	 */
	private final NSArray<NSDictionary> boardDictionaries;
	private final String personalBoardKey;

	public TTRLeaderboardView(Context context, boolean isFirst, NSDictionary scoreSubmission, TTRTrack track, int difficulty, RootViewController.TTRGameType gameType)
	{
		super(context);

		this.scoreSubmission = scoreSubmission;
		setOrientation(VERTICAL);

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.leaderboard_view, this, true);

		// Only non-quick games get the list, buttons and boards. The quick branch nulls every
		// field and registers no click listeners or server request.
		if ( gameType != RootViewController.TTRGameType.kQuickGameType )
		{
			leaderboardListView = (ListView)findViewById(R.id.leaderboard_list);
			leaderboardListAdapter = new LeaderboardListAdapter(context);
			leaderboardListView.setAdapter(leaderboardListAdapter);

			findViewById(R.id.previous_button).setOnClickListener(this);
			findViewById(R.id.next_button).setOnClickListener(this);

			// Filling both slots with empty dictionaries first lets setObjectAtIndex replace
			// either one later, and it leaves the global slot empty when offline.
			this.boardDictionaries = NSArray.arrayWithCapacity(2);
			for (int i = 0; i < Board.values().length; ++i)
			{
				boardDictionaries.addObject(NSDictionary.dictionary());
			}

			this.personalBoardKey = TTRAppDelegate.sharedDelegate().hasShakes() ? "personalShakes" : "personalNoShakes";

			// isFirst is true only for the first leaderboard the activity builds, so a rebuilt
			// card does not cache the same score twice.
			if (isFirst && scoreSubmission != null)
			{
				addPersonalScoreToCache();
			}

			// The personal board is keyed by the submission, so without one there is none.
			final NSDictionary personalBoard = scoreSubmission == null ? null : getPersonalBoard();
			if (personalBoard != null)
			{
				boardDictionaries.setObjectAtIndex(personalBoard, Board.Personal.ordinal());
			}

			getGlobalBoard(track, difficulty, gameType == RootViewController.TTRGameType.kArcadeGameType);

			// boardIndex is already Personal here, because field initializers run before the
			// constructor body.
			fillMyInformation();
			
			findViewById(R.id.quick).setVisibility(GONE);
		}
		else
		{
			findViewById(R.id.header).setVisibility(INVISIBLE);
			findViewById(R.id.normal).setVisibility(GONE);
			
			boardDictionaries = null;
			leaderboardListAdapter = null;
			leaderboardListView = null;
			personalBoardKey = null;
		}
	}

	@Override
	protected void dispatchSetPressed(boolean pressed)
	{
		// intercept setPressed because we don't want to propagate it to child buttons
	}

	/**
	 * Redraws the title, the score list and the personal rank row from the board that boardIndex
	 * selects; an empty board shows an empty list and blank rank labels.
	 */
	private void fillMyInformation()
	{
		switch (boardIndex)
		{
			case Personal:
				setText(this, R.id.title_text, "Your Top Scores");
			break;
			case Global:
				setText(this, R.id.title_text, "Top Ten in the World");
			break;
		}

		final NSDictionary board = boardDictionaries.objectAtIndex(boardIndex.ordinal());
		final List<NSDictionary> scores = board != null ? board.arrayForKey("scores") : null;
		leaderboardListAdapter.setScores(scores);

		final NSDictionary rank = board != null ? board.dictionaryForKey("rank") : null;
		
		final View personalView = findViewById(R.id.personal_view);
		// A missing or zero ranking means the player has no place on this board, so the row is
		// blanked rather than showing "0.".
		if ( rank != null && rank.objectForKey("ranking") != null && rank.intForKey("ranking") != 0 )
		{
			setText(personalView, R.id.rank_label, (rank != null ? (""+rank.objectForKey("ranking") + ".") : ""));
			setText(personalView, R.id.score_label, ""+(rank != null ? rank.objectForKey("score") : ""));
			setText(personalView, R.id.name_label, ""+(rank != null ? rank.objectForKey("name") : ""));
		}
		else
		{
			setText(personalView, R.id.rank_label, "");
			setText(personalView, R.id.score_label, "");
			setText(personalView, R.id.name_label, "");
		}
	}

	private void addPersonalScoreToCache()
	{
		// A null or zero score is not recorded.
		final Integer submittedScore = (Integer)scoreSubmission.get("score");
		if (submittedScore != null && submittedScore != 0)
		{
			// The entry's name is today's date as month name and day, which the list shows in the
			// name column.
			final NSDictionary scoreDictionary = NSDictionary.dictionaryWithObjectsAndKeys(scoreSubmission.get("score"), "score", new SimpleDateFormat("MMMM dd").format(new Date()),
					"name");
			// The key is the prefix followed by track ID and difficulty; for example,
			// "personalShakes" with track 17 and difficulty 2 gives "personalShakes172".
			final String trueKey = personalBoardKey + scoreSubmission.get("trackID") + scoreSubmission.get("difficultyLevel");
			NSDictionary personalBoard = NSUserDefaults.standardUserDefaults().dictionaryForKey(trueKey);

			if (personalBoard == null)
			{
				personalBoard = new NSDictionary();
			}
			@SuppressWarnings("unchecked")
			final ArrayList<NSDictionary> scores = personalBoard.containsKey("scores") ? (ArrayList<NSDictionary>)personalBoard.get("scores") : new ArrayList<NSDictionary>(1);
			// New scores go to the front unsorted; getPersonalBoard sorts them highest first when
			// it reads them.
			scores.add(0, scoreDictionary);

			personalBoard.put("scores", scores);

			NSUserDefaults.standardUserDefaults().setDictionaryForKey(personalBoard, trueKey);
			NSUserDefaults.standardUserDefaults().synchronize();

		}
	}

	/**
	 * Loads the stored board for this track and difficulty, sorts its scores in place from highest
	 * to lowest, and attaches a rank entry for the submitted score. The rank is only added to the
	 * returned dictionary and is not written back here.
	 */
	NSDictionary getPersonalBoard()
	{
		final String trueKey = personalBoardKey + scoreSubmission.get("trackID") + scoreSubmission.get("difficultyLevel");
		NSDictionary personalBoard = NSUserDefaults.standardUserDefaults().dictionaryForKey(trueKey);

		if (personalBoard == null)
		{
			personalBoard = new NSDictionary();
		}

		int place = 1;
		final Integer submittedScore = (Integer)scoreSubmission.get("score");

		final List<NSDictionary> scores = personalBoard.arrayForKey("scores");
		if (scores != null)
		{
			Collections.sort(scores, new Comparator<NSDictionary>() {
				@Override
				public int compare(NSDictionary lhsScoreDictionary, NSDictionary rhsScoreDictionary)
				{
					// We need to have highest scores first, so
					// we reverse the result here
					Integer lhsScore = (Integer)lhsScoreDictionary.get("score");
					Integer rhsScore = (Integer)rhsScoreDictionary.get("score");
					return -lhsScore.compareTo(rhsScore);
				}
			});
			// The loop does not stop at the first match, so with ties the last equal score wins:
			// scores 900, 700, 700, 500 with a submitted 700 give place 3. With no match, place
			// stays 1.
			for (int i = 0, n = scores.size(); i < n; ++i)
			{
				final NSDictionary scoreDictionary = scores.get(i);
				final Integer score = scoreDictionary.integerForKey("score");
				if (score != null && score.equals(submittedScore))
				{
					place = i + 1;
				}
			}
		}
		// The trailing null ends the key-value list; the rank row shows the place, the score and
		// today's date as its name.
		personalBoard.setObjectForKey(NSDictionary.dictionaryWithObjectsAndKeys(place, "ranking", submittedScore, "score", new SimpleDateFormat("MMMM dd").format(new Date()), "name", null),
				"rank");

		return personalBoard;
	}

	/**
	 * Offline, no request is made and the global board stays empty. The reply is addressed to this
	 * view under the key "globalBoard", which matches the setGlobalBoard selector target.
	 */
	private void getGlobalBoard(TTRTrack track, int difficulty, boolean isArcade)
	{
		if ( DMOReachability.sharedReachability().internetConnectionStatus() != DMONetworkStatus.NotReachable )
		{
			TTRConnection.connection().sendScoreForTrackIDDifficultyLevelPersonalGameTypeReceiverAndKey(track.getUniqueID(), difficulty,
				false, isArcade ? "arcade" : "normal", this, "globalBoard");
		}
	}

	@SelectorTarget
	public void setGlobalBoard(NSDictionary globalBoard)
	{
		// The rank entry must be present; its name is replaced with the local player's username
		// before the board is stored.
		final NSDictionary rank = globalBoard.dictionaryForKey("rank");
		rank.setObjectForKey(CSPerson.localPerson().getUsername(), "name");
		globalBoard.setObjectForKey(rank, "rank");

		boardDictionaries.setObjectAtIndex(globalBoard, Board.Global.ordinal());
		fillMyInformation();
	}

	enum Board
	{
		Personal, Global
	}

	private Board boardIndex = Board.Personal;

	@Override
	public void onClick(View view)
	{
		// Both the previous and next buttons route here, and with only two boards either one
		// toggles between them.
		if (boardIndex == Board.Personal)
		{
			boardIndex = Board.Global;
		}
		else
		{
			boardIndex = Board.Personal;
		}
		fillMyInformation();
	}

	/**
	 * Backs the score list. Rows are recycled through convertView and numbered by position rather
	 * than by any stored ranking.
	 */
	private static class LeaderboardListAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;
		private List<NSDictionary> scores;

		public LeaderboardListAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return scores != null ? scores.size() : 0;
		}

		@Override
		public long getItemId(int position)
		{
			return (long)position;
		}

		@Override
		public Object getItem(int position)
		{
			return scores.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			if (view == null)
			{
				view = inflater.inflate(R.layout.leaderboard_row, parent, false);
			}

			fillView(position,
			         (TextView)view.findViewById(R.id.rank_label),
			         (TextView)view.findViewById(R.id.name_label),
			         (TextView)view.findViewById(R.id.score_label));

			return view;
		}
		
		private void fillView(int position, TextView rankView, TextView nameView, TextView scoreView)
		{
			final NSDictionary score = (NSDictionary)getItem(position);

			rankView.setText(""+(position+1) + ".");

			nameView.setText((String)score.get("name"));

			// Only Integer scores are written into the score label; other values leave the label
			// as it was.
			final Object scoreObject = score.get("score");
			Integer scoreInteger = null;
			if ( scoreObject instanceof Integer )
			{
				scoreInteger = (Integer)scoreObject;
			}
			if (scoreInteger != null)
			{
				scoreView.setText(NSNumberFormatter.commaFormatter().stringFromNumber(scoreInteger));
			}
		}

		public void setScores(List<NSDictionary> scores)
		{
			this.scores = scores;
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Looks up the label inside the given view, so it serves both this card and its personal rank
	 * row; absent labels are ignored.
	 */
	private void setText(View view, int id, String text)
	{
		final TextView textView = (TextView)view.findViewById(id);
		if ( textView != null )
		{
			textView.setText(text);
		}
	}

}
