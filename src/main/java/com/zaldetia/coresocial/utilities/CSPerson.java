/*
 * Holds the profile and game-progress values of the locally signed-in player in one lazily created
 * shared instance, and converts them to and from string-valued NSDictionary maps.
 * setValuesFromDictionary rebuilds every field from camelCase keys, using lenient parsers that
 * fall back to defaults. dictionaryRepresentation writes a subset back under those same keys, so a
 * cached copy can be read in again. mergeValuesFromDictionary updates only the fields present in a
 * snake_case summary, then posts a stats-updated notification and asks the app delegate to save
 * the profile cache.
 */
package com.zaldetia.coresocial.utilities;

import android.util.Log;

import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class CSPerson
{
    /**
     * Shared instance returned by localPerson; it stays null until the first call creates it.
     */
    private static CSPerson sLocalPerson = null;
    
    /**
     * Creates the shared instance on first use and returns that same object afterwards, so callers
     * that kept a reference see later updates.
     */
    public static CSPerson localPerson()
    {
        if (null == sLocalPerson)
        {
            sLocalPerson = new CSPerson();
        }
        
        return sLocalPerson;
    }
    
    /**
     * Updates the shared instance in place rather than replacing it, so a null or empty dictionary
     * leaves it unchanged and the same object is still returned.
     */
    public static CSPerson setLocalPersonFromDictionary(NSDictionary personDict)
    {
        CSPerson.localPerson().setValuesFromDictionary(personDict);
        
        return CSPerson.localPerson();
    }
    
    /**
     * Relationship codes, numbered 0 to 4, returned by relationshipWith.
     */
    public static final int CSPersonRelationshipNone = 0;
    public static final int CSPersonRelationshipFan = 1;
    public static final int CSPersonRelationshipFavorite = 2;
    public static final int CSPersonRelationshipBoth = 3;
    public static final int CSPersonRelationshipBlocked = 4;

    /**
     * Starts at 0 from the constructor and is reset to 0 when user_id is absent or empty.
     * dictionaryRepresentation calls toString on it with no null fallback, so it must not be set
     * to null.
     */
    private Integer userID;
    public Integer getUserID() { return userID; }
    public void setUserID(Integer value) { userID = value; }
    
    private String username;
    public String getUsername() { return username; }
    
    private String email;
    public String getEmail() { return email; }
    
    private URI avatarURL;
    public URI getAvatarURL() { return avatarURL; }
    
    private URI smallAvatarURL;
    public URI getSmallAvatarURL() { return smallAvatarURL; }
    
    private URI largeAvatarURL;
    public URI getLargeAvatarURL() { return largeAvatarURL; }
    
    private String levelDescription;
    public String getLevelDescription() { return levelDescription; }
    
    private Integer level;
    public Integer getLevel() { return level; }
    
    private Integer levelsGained;
    public Integer getLevelsGained() { return levelsGained; }
    
    private Integer newCoins;
    public Integer getNewCoins() { return newCoins; }
    public void setNewCoins(Integer value) { newCoins = value; }
    
    private Integer nextLevel;
    public Integer getNextLevel() { return nextLevel; }
    
    /**
     * Read through getFloat, so an empty or unparsable value becomes 0.0.
     */
    private Float percentage;
    public Float getPercentage() { return percentage; }
    
    private Integer points;
    public Integer getPoints() { return points; }
    
    private Integer totalCoins;
    public Integer getTotalCoins() { return totalCoins; }
    
    private Integer xpGained;
    public Integer getXpGained() { return xpGained; }
    public void setXpGained(Integer value) { xpGained = value; }
    
    private String progress;
    public String getProgress() { return progress; }
    
    private String nextText1;
    public String getNextText1() { return nextText1; }
    
    private String nextText2;
    public String getNextText2() { return nextText2; }
    
    private Integer credits;
    public Integer getCredits() { return credits; }
    
    private Integer pointsNeededForCurrentLevel;
    public Integer getPointsNeededForCurrentLevel() { return pointsNeededForCurrentLevel; }
    
    private Integer pointsNeededForNextLevel;
    public Integer getPointsNeededForNextLevel() { return pointsNeededForNextLevel; }
    
    /**
     * Returns CSPersonRelationshipBlocked for every argument, including null; otherPerson is not
     * read.
     */
    public int relationshipWith(CSPerson otherPerson)
    {
        return CSPersonRelationshipBlocked;
    }
    

    /**
     * Only userID is given a value here; every other field stays null until
     * setValuesFromDictionary or a setter runs.
     */
    protected CSPerson()
    {
        super();
        userID = 0;
    }
    
    private static final String TAG = "TTR";
    
    /**
     * Returns the value at key when it is a String, including an empty one. An absent key or any
     * other type keeps preparedString, so callers pass "" to get a non-null result.
     */
    private String getString(String preparedString, NSDictionary source, String key)
    {
        String retVal = preparedString;
        
        final Object obj = source.get(key);
        
        if (obj instanceof String && obj != null)
        {
            final String str = (String)obj;
            retVal = str;
        }
        
        return retVal;
    }
    
    private URI getURI(URI preparedURI, NSDictionary source, String key)
    {
        URI retVal = preparedURI;
        
        final Object obj = source.get(key);
        if (obj != null && obj instanceof String)
        {
            final String str = (String)obj;
            if (str.length() > 0)
            {
                try
                {
                    retVal = new URI(str);
                }
                catch (URISyntaxException e)
                {
                    retVal = null;
                    Log.w(TAG, "CSPerson: '" + key + "' URL was malformed: " + obj, e);
                }
            }
            else
            {
                retVal = null;
            }
        }
        
        return retVal;
    }
    
    /**
     * Parses only String values: "42" gives 42, "" keeps preparedInteger, and "4x" throws
     * NumberFormatException, which logs a warning and gives 0 whatever the prepared value was. A
     * non-String value, such as a boxed Integer, is ignored and also keeps preparedInteger.
     */
    private Integer getInteger(Integer preparedInteger, NSDictionary source, String key)
    {
        Integer retVal = preparedInteger;
        
        final Object obj = source.get(key);
        if (obj != null && obj instanceof String)
        {
            try
            {
                final String str = (String)obj;
                if (str.length() != 0)
                {
                    retVal = Integer.valueOf(str);
                }
            }
            catch (NumberFormatException e)
            {
                retVal = 0;
                Log.w(TAG, "CSPerson: Unable to parse '" + key + "': " + obj, e);
            }
        }
        
        return retVal;
    }
    
    /**
     * Works like getInteger but has no empty-string check, so "" reaches Float.valueOf, fails and
     * gives 0.0 with a warning; "0.25" gives 0.25.
     */
    private Float getFloat(Float preparedFloat, NSDictionary source, String key)
    {
        Float retVal = preparedFloat;
        
        final Object obj = source.get(key);
        if (obj != null && obj instanceof String)
        {
            try
            {
                retVal = Float.valueOf((String)obj);
            }
            catch (NumberFormatException e)
            {
                retVal = (Float)(float)0.;
                Log.w("CSPerson", "Unable to parse " + key + ": " + obj, e);
            }
        }
        
        return retVal;
    }
    
    /**
     * Does nothing for a null or empty dictionary. Otherwise it overwrites every field except
     * candidates, so a key missing from personDict resets its field to "", null or 0 instead of
     * keeping the old value. Callers that want to keep old values must first merge the current
     * dictionaryRepresentation into personDict, as Tapplication.getProfileResponse does.
     */
    public void setValuesFromDictionary(NSDictionary personDict)
    {
        if (null != personDict && personDict.size() > 0)
        {
            username = getString("", personDict, "username");
            email = getString("", personDict, "email");
            // Avatar keys are snake_case while the progress keys below are camelCase; these are
            // the names dictionaryRepresentation writes and getProfileResponse builds.
            avatarURL = getURI(null, personDict, "avatar_src");
            largeAvatarURL = getURI(null, personDict, "large_avatar_src");
            smallAvatarURL = getURI(null, personDict, "small_avatar_src");
            userID = getInteger(0, personDict, "user_id");
            levelDescription = getString("", personDict, "level_description");
            
            progress = getString("", personDict, "progress");
            nextText1 = getString("", personDict, "nextText1");
            nextText2 = getString("", personDict, "nextText2");
            
            level = getInteger(0, personDict, "level");
            levelsGained = getInteger(0, personDict, "levelsGained");
            newCoins = getInteger(0, personDict, "newCoins");
            nextLevel = getInteger(0, personDict, "nextLevel");
            
            percentage = getFloat(0.0F, personDict, "percentage");
            
            points = getInteger(0, personDict, "points");
            totalCoins = getInteger(0, personDict, "totalCoins");
            xpGained = getInteger(0, personDict, "xpGained");
            
            credits = getInteger(0, personDict, "credits");
            
            pointsNeededForCurrentLevel = getInteger(0, personDict, "pointsNeededForCurrentLevel");
            pointsNeededForNextLevel = getInteger(0, personDict, "pointsNeededForNextLevel");
        }
    }
    
    /**
     * Unlike setValuesFromDictionary, this reads snake_case keys and changes only the fields whose
     * key is present, leaving the rest as they were. username, email, avatars and userID are never
     * touched here. summary must not be null.
     */
    public void mergeValuesFromDictionary(NSDictionary summary)
    {
        if (summary.containsKey("points"))
        {
            points = summary.integerForKey("points");
        }
        
        if (summary.containsKey("level"))
        {
            level = summary.integerForKey("level");
        }
        
        if (summary.containsKey("levels_gained"))
        {
            levelsGained = summary.integerForKey("levels_gained");
        }
        
        if (summary.containsKey("new_coins"))
        {
            newCoins = summary.integerForKey("new_coins");
        }
        
        if (summary.containsKey("next_level"))
        {
            nextLevel = summary.integerForKey("next_level");
        }
        
        if (summary.containsKey("percentage"))
        {
            percentage = summary.floatForKey("percentage");
        }
        
        if (summary.containsKey("points"))
        {
            points = summary.integerForKey("points");
        }
        
        if (summary.containsKey("total_coins"))
        {
            totalCoins = summary.integerForKey("total_coins");
        }
        
        if (summary.containsKey("xp_gained"))
        {
            xpGained = summary.integerForKey("xp_gained");
        }
        
        if (summary.containsKey("credits"))
        {
            credits = summary.integerForKey("credits");
        }
        
        if (summary.containsKey("progress"))
        {
            progress = summary.stringForKey("progress");
        }
        
        if (summary.containsKey("next_text1"))
        {
            nextText1 = summary.stringForKey("next_text1");
        }
        
        if (summary.containsKey("next_text2"))
        {
            nextText2 = summary.stringForKey("next_text2");
        }
        
        if (summary.containsKey("points_needed_for_current_level"))
        {
            pointsNeededForCurrentLevel = summary.integerForKey("points_needed_for_current_level");
        }
        
        if (summary.containsKey("points_needed_for_next_level"))
        {
            pointsNeededForNextLevel = summary.integerForKey("points_needed_for_next_level");
        }
        
        // Runs on every call, even when no key matched, so listeners refresh and the cache is
        // rewritten from the current values.
        NSNotificationCenter.defaultCenter().postNotificationNameAndObject("kTTRGameStatsHaveBeenUpdatedNotification", null);
        TTRAppDelegate.sharedDelegate().saveProfileCache();
    }
    
    /**
     * Writes every value as a String under the keys setValuesFromDictionary reads, mapping null
     * text and URLs to "" and null numbers to "0". credits, progress, nextText1, nextText2 and the
     * two points-needed values are not written, so a person rebuilt from this map alone gets their
     * defaults.
     */
    public NSDictionary dictionaryRepresentation()
    {
        NSDictionary dictionary = new NSDictionary();
        
        dictionary.put("level_description", (levelDescription == null) ? "" : levelDescription);
        dictionary.put("username", (username == null) ? "" : username);
        dictionary.put("email", (email == null) ? "" : email);
        dictionary.put("avatar_src", (avatarURL == null) ? "" : avatarURL.toString());
        dictionary.put("small_avatar_src", (smallAvatarURL == null) ? "" : smallAvatarURL.toString());
        dictionary.put("large_avatar_src", (largeAvatarURL == null) ? "" : largeAvatarURL.toString());
        dictionary.put("user_id", userID.toString());
        
        dictionary.put("level", (level == null) ? "0" : level.toString());
        dictionary.put("levelsGained", (levelsGained == null) ? "0" : levelsGained.toString());
        dictionary.put("newCoins", (newCoins == null) ? "0" : newCoins.toString());
        dictionary.put("nextLevel", (nextLevel == null) ? "0" : nextLevel.toString());
        // Float.toString writes 0.5F as "0.5", which getFloat parses back to the same value.
        dictionary.put("percentage", (percentage == null) ? "0" : percentage.toString());
        dictionary.put("points", (points == null) ? "0" : points.toString());
        dictionary.put("totalCoins", (totalCoins == null) ? "0" : totalCoins.toString());
        dictionary.put("xpGained", (xpGained == null) ? "0" : xpGained.toString());
        
        return dictionary;
    }
    
    /**
     * True only for a non-null, non-empty username; the "" that setValuesFromDictionary stores for
     * a missing username counts as not authenticated.
     */
    public boolean authenticated()
    {
        return (username != null && username.length() > 0);
    }
    
    /**
     * Stored by reference as passed to setCandidates. No dictionary method reads or writes it, so
     * it survives setValuesFromDictionary.
     */
    private List<NSDictionary> candidates;
    
    public List<NSDictionary> candidates()
    {
        return candidates;
    }
    
    public void setCandidates(List<NSDictionary> candidateUsers)
    {
        candidates = candidateUsers;
    }

    public void setTotalCoins(Integer value)
    {
        totalCoins = value;
    }

    public void setPointsNeededForNextLevel(Integer value)
    {
        pointsNeededForNextLevel = value;
    }
}
