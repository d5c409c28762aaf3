/*
 * Shows a row of up to five candidate avatars taken from the local person, and turns a tap on one
 * into a profile-challenge URL that the app delegate handles. updateViewWithArray must run first.
 * It stores the track and a slice of the candidates in users, then loads each slot's image.
 * onClick later reads both fields to build the URL. getUser is the one bounds-checked lookup used
 * by both image loading and clicks, so a slot index past the slice yields null in both.
 */
package com.zaldetia.taptapcore.frontend.postgame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSString;
import com.dratefen.ios.foundation.NSURL;
import com.dratefen.ios.uikit.UIDevice;
import com.zaldetia.coresocial.utilities.CSPerson;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.CSAppSpecificSettingsController;
import com.tortelix.ttr.widget.TTRImageView;

import java.util.List;

public class TTRSocialView extends LinearLayout implements View.OnClickListener {
    
    /**
     * Set by updateViewWithArray; its unique ID is the first value formatted into the click URL.
     */
    private TTRTrack track;
    /**
     * Slice of at most avatarViews.length candidates beginning at the start offset, or null when
     * none fall in range; slot i shows users.get(i).
     */
    private List<NSDictionary> users;
    
    /**
     * The order here decides which candidate each view shows and which user a tap on that view
     * selects.
     */
    private static final int avatarViews[] = new int[] {
            R.id.avatar1, R.id.avatar2, R.id.avatar3, R.id.avatar4, R.id.avatar5 };

    public TTRSocialView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.HORIZONTAL);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.social_view, this, true);
        
        // set click listeners for widgets
        for (int i = 0; i < getChildCount(); i++) {
            // Every direct child gets this listener; onClick ignores any child whose id is not in
            // avatarViews.
            getChildAt(i).setOnClickListener(this);
        }
    }

    public void updateViewWithArray(TTRTrack track, int start) {
        
        this.track = track;
        
        // get the candidate avatars from the local person
        final List<NSDictionary> candidates =
            CSPerson.localPerson().candidates();
        if (candidates != null && start < candidates.size()){
            // Clamps to both the remaining candidates and the slot count: with 12 candidates and
            // start 10, listSize is min(2, 5) = 2, so users covers indexes 10 and 11.
            int listSize = Math.min(candidates.size() - start, avatarViews.length);
            users = candidates.subList(start, start + listSize);
        } else {
            users = null;
        }
        // Runs for every slot, but setImage returns early for slots beyond users, so those views
        // keep whatever image they already had.
        for (int i = 0; i < avatarViews.length; i++) {
            setImage(avatarViews[i], i);
        }
    }

    /**
     * Loads the avatar_thumb URL of the candidate at index into the view, with the placeholder
     * drawable as the default; a missing candidate, URL or view leaves the slot unchanged.
     */
    private void setImage(int viewId, int index) {
        final NSDictionary candidate = getUser(index);
        if (candidate == null) {
            return;
        }
        final String avatarURL = candidate.stringForKey("avatar_thumb");
        if (avatarURL == null) {
            return;
        }
        final TTRImageView imageView = (TTRImageView)findViewById(viewId);
        if (imageView == null) {
            return;
        }
        Resources res = Application.instance().getResources();
        Drawable defaultDrawable = res.getDrawable(R.drawable.cs_avatar_placeholder);
        imageView.setImageWithURL(avatarURL, defaultDrawable);
    }

    @Override
    public void onClick(View v) {
        // users is only non-null after updateViewWithArray, which also stores track, so a click
        // before any update returns here.
        if (users == null || users.size() == 0) {
            return;
        }

        // Maps the clicked view back to its slot index; break stops after the first matching id.
        for (int i = 0; i < avatarViews.length; i++) {
            if (avatarViews[i] != v.getId()) {
                continue;
            }
            // found the widget
            final NSDictionary user = getUser(i);
            if (user == null) {
                break;
            }
            
            // compose the url and open it!
            final String userId = user.stringForKey("user_id");
            final String udid = UIDevice.currentDevice.getUidInfo();
            final String defScheme = TTRAppDelegate.sharedDelegate().defaultURLScheme();
            final String baseURL = CSAppSpecificSettingsController.userProfileChallengeURL();
            // The scheme and popupurl prefix are added before formatting, so baseURL's
            // placeholders must take the track ID, device id, API key and user ID in that order.
            final String fullURL = defScheme + "://popupurl/" + baseURL;
            final String str = NSString.stringWithFormat(fullURL, track.getUniqueID(), udid,
                    CSAppSpecificSettingsController.apiKey(), userId);
            final NSURL url = NSURL.URLWithString(str);
            
            // just make sure we created it sucessfully
            if (url != null) {
                TTRAppDelegate.sharedDelegate().handleCommandURL(null, url);
            }
            break;
        }
    }

    /**
     * Returns null instead of throwing when users is null or index is past its end.
     */
    private NSDictionary getUser(int index) {
        // be sure we have some results
        if (users != null && index < users.size()) {
            return users.get(index);
        }
        return null;
    }
}
