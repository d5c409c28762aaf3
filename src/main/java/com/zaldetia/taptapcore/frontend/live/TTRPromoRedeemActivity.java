/*
 * Lets the player type a promo code, check it with the shared TTRPromoManager on a background
 * thread, and, when the code passes, leave this screen and hand the track URL to the app
 * delegate's command-URL handler. Three static fields carry context between launches: the web view
 * passed to that handler, the activity to make current again, and a flag that also closes the
 * command activity. Those fields are set through the static setters before the screen starts. A
 * second button shows an embedded web page; pressing back while it is visible hides it and fills
 * in a code from the promo manager.
 */
package com.zaldetia.taptapcore.frontend.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmevia.network.DMOBackendConnection;
import com.dratefen.android.Activity;
import com.dratefen.ios.foundation.NSURL;
import com.zaldetia.taptapcore.frontend.commonnonviews.TTRAppDelegate;
import com.zaldetia.taptapcore.frontend.home.TTRCmdActivity;
import com.zaldetia.taptapcore.network.TTRWebView;
import com.tortelix.taptaprevenge4.R;

public class TTRPromoRedeemActivity extends Activity
{
	public static final String		EXTRA_TRACK_URL			= "com.zaldetia.taptapcore.frontend.commonviews.extra.URL";
	public static final String		EXTRA_TRACK_ID			= "com.zaldetia.taptapcore.frontend.commonviews.extra.ID";
	public static final String		EXTRA_TRACK_WV			= "com.zaldetia.taptapcore.frontend.commonviews.extra.WebView";

	/**
	 * Set through setWebView and passed to handleCommandURL after a valid code; if it is still
	 * null when onCreate runs, isCmdAct is set.
	 */
	static TTRWebView webView = null;
	/**
	 * When true, the success path also calls TTRCmdActivity.killCmdActivity; it is only ever set
	 * to true in this file.
	 */
	static boolean					isCmdAct = false;
	// parent activity for return
	private static android.app.Activity			parentActivity	= null;
	/**
	 * Stores the activity that setCurrent switches back to after a successful code; if none was
	 * stored, that step is skipped.
	 */
	public static void setParentAct(android.app.Activity act){
		parentActivity = act;
	}
	
	EditText						codeEntry				= null;
	Button							codeButton				= null;
	Button							faceBookButton			= null;
	String							track_url				= null;
	WebView							wView					= null;
	Handler							handler					= null;
	/**
	 * Copy of the entry text kept by the TextWatcher, so the worker thread in submitCode reads
	 * this string instead of the view.
	 */
	String							m_TextEntry				= "";
	ViewGroup						viewRoot				= null;

	String							track_id				= "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the features of the window
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);                        

		// Both extras are cast to String; a missing extra leaves null here.
		track_id = (String) this.getIntent().getSerializableExtra(EXTRA_TRACK_ID);
		track_url = (String) this.getIntent().getSerializableExtra(EXTRA_TRACK_URL);
		
		if( webView == null ){
			isCmdAct = true ;
		}

		setContentView(R.layout.promo_code_view);

		codeButton = (Button) findViewById(R.id.get_submit_button);
		faceBookButton = (Button) findViewById(R.id.get_mobile_site_button);
		codeEntry = (EditText) findViewById(R.id.code_entry);

		
		// Must follow setContentView because it looks up the fb_web view, and it fills wView,
		// which the key handlers read.
		setupSpecializedWebViewClient();
		
		// apply background if one is set
		viewRoot = (ViewGroup)codeButton.getParent();
		if( viewRoot != null )
		{
			// Index 1 picks which background the promo manager returns; a null bitmap keeps the
			// layout's own background.
			Bitmap bg = TTRPromoManager.getInstance().getBG(1);
			if(bg != null){
				BitmapDrawable bmpDraw = new BitmapDrawable(getResources(),bg);
				viewRoot.setBackgroundDrawable(bmpDraw);
			}
		}

		// Main-looper handler, so results from submitCode's worker thread can safely touch views
		// and dialogs.
		handler = new Handler(getMainLooper());

		faceBookButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				launchWebView();
			}

		});

		codeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				submitCode();
			}

		});

		// setup codeEntry.
		codeEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		// Add Text Changed Listener
		codeEntry.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (s.length() > 0)
				{
					m_TextEntry = s.toString();
				}
				else
				{
					m_TextEntry = "";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Add On Return Key
		codeEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				submitCode();
				return true;
			}
		});

	}
	
	//need a stub for coming back from cmd activity
	public static void setWebView(TTRWebView view){
		webView = view;
	}

	/**
	 * Shows the invalid-code dialog on the UI thread.
	 */

	protected void showCodeError()
	{
		// Called from the worker thread in submitCode, so the dialog is built inside a posted
		// runnable on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				AlertDialog.Builder bldr = new AlertDialog.Builder(
						TTRPromoRedeemActivity.this);
				bldr.setTitle(R.string.promo_code_error_title);
				bldr.setMessage(R.string.promo_code_error_body);
				bldr.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				bldr.show();
			}
		});
	}

	protected void submitCode()
	{

		// A new thread is started on each call, so testPromoCode runs off the UI thread;
		// submitting twice runs two checks.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Test
				boolean bTestResult = TTRPromoManager.getInstance()
						.testPromoCode(m_TextEntry);
				if (bTestResult == true)
				{
					// Success work is posted to the main thread because it finishes this activity
					// and switches activities.
					handler.post(new Runnable() {
						@Override
						public void run()
						{

							// save security for code made
							TTRPromoManager.getInstance().saveCodeTrackAuth(track_id);

							// Finish 2 Activities to return to root
							finish();
							if( parentActivity != null )
								setCurrent(parentActivity);
							
							TTRAppDelegate.sharedDelegate().handleCommandURL(webView,
									NSURL.URLWithString(track_url));
							
							if( isCmdAct == true )
								TTRCmdActivity.killCmdActivity();
						}
					});
				}
				else
					showCodeError();

			}
		};
		t.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the back key-down while the web view is showing stops the default back
		// handling, so onKeyUp alone reacts.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (wView.getVisibility() == View.VISIBLE))
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (wView.getVisibility() == View.VISIBLE))
		{
			wView.setVisibility(View.GONE);

			// Pull up next code
			String code = TTRPromoManager.getInstance().getPromoCode(0);
			codeEntry.setText(code);
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	protected void launchWebView()
	{
		wView.setVisibility(View.VISIBLE);

		// The dev flag picks the dev or prod page; TTRLoadingActivity sets it to false at startup.
		if (DMOBackendConnection.getDevFlag())
			wView.loadUrl(getString(R.string.promo_facebook_dev_url));
		else
			wView.loadUrl(getString(R.string.promo_facebook_prod_url));
	}

	private void setupSpecializedWebViewClient()
	{
		wView = (WebView) findViewById(R.id.fb_web);
		wView.setWebViewClient(new TTRPromoCodeWebViewClient(this));

		wView.setVisibility(View.GONE);
		// These calls depend on the progress window features that onCreate requests before
		// setContentView.
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
		TTRPromoRedeemActivity activity = this;
		wView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				((Activity)activity).setProgress(progress * 100);
			}
		});
	}

}
