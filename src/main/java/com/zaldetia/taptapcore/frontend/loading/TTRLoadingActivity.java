/*
 * Runs the launch screen. It first sets up the backend flag, crash reporting, location and the app
 * version, then requires mounted external storage. On a cold start it shows the loading layout,
 * preloads sounds and creates the interstitial ad. It then posts timed steps to the main looper:
 * create the application and delegate at 1 ms, change the splash, tip and ad at 1000 ms, update
 * local files at 1001 ms, and at 6000 ms try to open home. The home step retries every 500 ms
 * while a file update is running or a notification dialog is open, a state tracked in dialogCount.
 * If the application already exists or a bounce intent is attached, it forwards at once and
 * finishes.
 */
package com.zaldetia.taptapcore.frontend.loading;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.crittercism.app.Crittercism;
import com.zalmevia.network.DMOBackendConnection;
import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSNotificationCenter;
import com.dratefen.ios.foundation.NSTimer;
import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIApplicationDelegate;
import com.quaredor.orbital.util.Selector;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.live.TTRLiveConnection;
import com.zaldetia.taptapcore.frontend.localfile.TTLocalFileMgr;
import com.zaldetia.taptapcore.frontend.root.RootViewController;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.TTRSoundPool;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.GeoLocation;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TTRLoadingActivity extends Activity
{
	private static String		TAG								= "TTR";
	private static String		CRITTERCISM_APP_ID				= "YOUR_CRITTERCISM_APP_ID";
	public static final String	EXTRA_BOUNCE_INTENT				= "com.zaldetia.taptapcore.frontend.loading.extras.EXTRA_BOUNCE_INTENT";
	private BurstlyInterstitial m_interstitialFSGL;

	private boolean				haveInstalledHomescreen;
	private NSTimer				loadingStatusTimer;
	private NSArray<String>		loadingStrings;
	private TextView			loadingStatus;

	/**
	 * Raised and lowered by the remote-notification dialog callbacks; installHomeScreen waits
	 * while it is above zero.
	 */
	private int					dialogCount						= 0;
	
	/**
	 * Chooses which remaining tip string showNextLoadingStatus displays.
	 */
	private final Random		random							= new Random();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//TODO: Note that we are setting the devFlag to FALSE!
		DMOBackendConnection.setDevFlag(false);
		
		// load crittercism
		initializeCrittercism();
		
		// pull location
		GeoLocation.pullLastLocation(this);
		
		// let's get the version for rest of the calls
		TTRLiveConnection.setAppVersion(this);
		
		// An attached bounce intent means this launch only relays to another activity and skips
		// the loading sequence.
		boolean bForward = getIntent().hasExtra(EXTRA_BOUNCE_INTENT);
		// When storage is missing, confirmSDCard has already shown a dialog whose Ok button
		// finishes the activity; nothing else runs.
		if (confirmSDCard())
		{
			// A non-null application means startup already ran in this process, so the loading
			// screen is skipped.
			if ((Application.instance().application() == null) && !bForward)
			{
				setContentView(R.layout.loading_activity);
				loadingStatus = (TextView) findViewById(R.id.tip_text);

				// Preload all the sounds
				TTRSoundPool.getInstance().init(this);

				// Initialize Burstly
				try
				{
					// Any exception from the ad library is swallowed, so startup carries on
					// without ads.
					Burstly.init(this, "YOUR_BURSTLY_APP_ID");
				}
				catch (Exception e)
				{

				}

				// Get the FSGL zone ID, with a fallback
				String FSGLZoneID = null;
				// The delegate may not exist yet, because startUIApplication is only posted below;
				// a null delegate or a missing zone falls back to the fixed zone ID.
				if(TTRAppDelegate.sharedDelegate() != null)
				{
					FSGLZoneID = TTRAppDelegate.sharedDelegate().zoneIdForGroup("FSGL");
				}
				if (FSGLZoneID == null)
				{
					FSGLZoneID = "YOUR_BURSTLY_FSGL_ZONE_ID";
				}
				m_interstitialFSGL = new BurstlyInterstitial(this, FSGLZoneID, "FSGL", true);

				Handler handler = new Handler(Looper.getMainLooper());
				// Delays are in milliseconds; the 1 ms start ensures the delegate exists before
				// the 1000 ms step calls loadStartupImage.
				handler.postDelayed(startUIApplication(), 1);
				handler.postDelayed(cycleSplashScreen(), 1000);
				handler.postDelayed(updateLocalFiles(), 1001);
				handler.postDelayed(installHomeScreen(), 6000);
			}
			else
			{

				// The bounce intent is read as a Parcelable and started; either branch then
				// finishes this activity.
				if (bForward)
				{
					startActivity((Intent) getIntent()
							.getParcelableExtra(EXTRA_BOUNCE_INTENT));
				}
				else
				{
					RootViewController.goHomeInitial(getIntent().getData());
				}
				finish();
			}
		}
	}

	/**
	 * Initialises the crash reporter with CRITTERCISM_APP_ID; a JSONException while filling the
	 * option object is ignored.
	 */
	private void initializeCrittercism()
	{
		String myCustomNotificationTitle = "Android-Crittercism-tag =-=-=-=";
		String myCustomVersionName = "My Custom Version Name";
		//default settings
		JSONObject crittercismConfig = new JSONObject();
		try {
		  crittercismConfig.put("delaySendingAppLoad", true);
		  crittercismConfig.put("notificationTitle", myCustomNotificationTitle);
		  crittercismConfig.put("shouldCollectLogcat", true);
		  crittercismConfig.put("customVersionName", myCustomVersionName);
		} catch (JSONException e) {
		}
		 
		//Initialize Crittercism
		Crittercism.init(getApplicationContext(), CRITTERCISM_APP_ID);

	}


	private boolean confirmSDCard()
	{
		String storageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as available; read-only or removed storage fails the check.
		boolean bExternalStorage = (Environment.MEDIA_MOUNTED
				.equals(storageState));
		if (!bExternalStorage)
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("External Storage Required")
					.setMessage(
							"You must have external storage in your device in order to play this game.")
					.setCancelable(true)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									finish();
								}
							}).create();
			dialog.show();
			return false;
		}

		return true;
	}

	public void onRegisterForRemoteNotificationsShow()
	{
		++dialogCount;
	}

	public void onRegisterForRemoteNotificationsDismissed()
	{
		--dialogCount;
	}

	/**
	 * Creates the application and delegate, then runs the launch callback and the launch
	 * notification with one empty options dictionary. Afterwards,
	 * Application.instance().application() is no longer null, which onCreate checks on later
	 * launches.
	 */
	private Runnable startUIApplication()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "Running application startup...");
				Application.instance().createApplicationAndDelegate();

				UIApplication uiapplication = Application
						.instance().application();
				UIApplicationDelegate delegate = Application
						.instance().delegate();

				NSDictionary launchOptions = NSDictionary.dictionary();
				delegate.applicationDidFinishLaunchingWithOptions(
						uiapplication, launchOptions);
				NSNotificationCenter.defaultCenter()
						.postNotificationNameObjectAndUserInfo(
								"UIApplicationDidFinishLaunchingNotification",
								UIApplication
										.sharedApplication(), launchOptions);
			}
		};
	}

	private Runnable updateLocalFiles()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				TTLocalFileMgr.sharedLocalFileMgr().updateLocalFiles();
			}
		};
	}

	private Runnable cycleSplashScreen()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Runs once, at 1000 ms; the splash flipper is optional, and a null
				// m_interstitialFSGL skips the ad.
				loadStartupImage();
				ViewFlipper splash = (ViewFlipper) findViewById(R.id.splash);
				if (splash != null)
				{
					splash.showNext();
				}
				showNextLoadingStatus();

				// Display the FSGL interstitial
				if (m_interstitialFSGL != null)
				{
					m_interstitialFSGL.showAd();
				}
			}
		};
	}

	private void loadStartupImage()
	{
		// Depends on sharedDelegate being non-null, which the earlier startUIApplication step
		// provides.
		File startupImage = new File(TTRAppDelegate.sharedDelegate()
				.startupImagePath());
		if (startupImage.exists())
		{
			Bitmap startupImageBitmap = BitmapFactory.decodeFile(startupImage
					.getAbsolutePath());
			// decodeFile returns null for unreadable data; that case and a zero-sized bitmap leave
			// the default image.
			if (startupImageBitmap != null
					&& startupImageBitmap.getWidth() > 0
					&& startupImageBitmap.getHeight() > 0)
			{
				ImageView tortelixFullScreenLogo = (ImageView) findViewById(R.id.startup_image_view);
				tortelixFullScreenLogo.setImageBitmap(startupImageBitmap);
			}
		}
	}

	private Runnable installHomeScreen()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// The flag stops any retry that is still queued from opening home a second time.
				if (!haveInstalledHomescreen)
				{
					if (!TTLocalFileMgr.sharedLocalFileMgr()
							.updateIsInProgress() && dialogCount <= 0)
					{
						// Invalidating stops the pending tip timer so it does not fire after this
						// activity finishes.
						if (loadingStatusTimer != null)
						{
							loadingStatusTimer.invalidate();
						}
						else
						{
							loadingStatusTimer = null;
						}

						haveInstalledHomescreen = true;
						Tapplication.dismissNetworkWaitMessage();
						finish();

						RootViewController.goHomeInitial(getIntent().getData());
						
					}
					else
					{
						Handler handler = new Handler(Looper.getMainLooper());
						// Posts a fresh runnable each time; for example, if the file update ends
						// at 7.2 s, the check at 7.5 s opens home.
						handler.postDelayed(installHomeScreen(), 500);
					}
				}
			}
		};
	}

	/**
	 * Loads the "status" array from loading.plist in the external files directory once. It shows a
	 * random entry and removes it, so no tip repeats, then schedules itself again in 2 seconds
	 * with a non-repeating timer. If the plist is missing, it returns before scheduling, which
	 * ends the cycle.
	 */
	@SelectorTarget
	public void showNextLoadingStatus()
	{
		if (loadingStrings == null)
		{
			NSDictionary tipDict = NSDictionary.dictionaryWithContentsOfFile(
					PathUtils.combine(Application.instance().getExternalFilesDir(), "loading.plist"));
			if (tipDict == null)
			{
				return;
			}

			loadingStrings = NSArray.arrayWithCollection(tipDict
					.arrayForKey("status"));
		}

		int loadingStringsCount = loadingStrings.count();
		if (loadingStringsCount > 0)
		{
			// With 4 tips left, the index is 0 to 3; once the list is empty, the text stays as it
			// is but the timer keeps running.
			int index = random.nextInt(loadingStringsCount);
			loadingStatus.setText(loadingStrings.objectAtIndex(index));
			loadingStrings.removeObjectAtIndex(index);
		}

		loadingStatusTimer = NSTimer
				.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
						2.0, this, new Selector("showNextLoadingStatus"),
						null, false);
	}
}
