/*
 * Stand-in for the device that hosts the program: under Robolectric nothing starts the activities
 * that the program asks for, so this does, the way Android would: it launches the launcher
 * intent, lets the main looper run while background threads work, brings each started activity
 * to the front (pausing, stopping or destroying the one below), and describes what the user sees.
 * The device also has a browser, a mail app and the market, which take the intents the program
 * sends outside (kept in opened), covering the program until the user goes back; the browser
 * loads the page it is given and follows its redirect to an app's URL; its web views report each page they load as finished, as
 * WebView does; its media player plays WAV audio, whose length it reads from the file; its display
 * gives each GL view a surface and draws frames while the view renders continuously. The user's
 * part: following a link on the page shown, tapping the screen or a view, dragging a slider,
 * pressing back, and the page's answers to the JavaScript the program evaluates, given through
 * the page bridge. Its GPS reports the position the test puts the device at, and the device may
 * lose its network.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

public class Host {
	/** An activity the host runs, and whether it is in front (resumed) or only created or stopped. */
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		boolean resumed;
		boolean started;

		Entry(ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private final Set<WebView> engines = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
	private final Set<GLSurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>());
	/** Whether another app of the device covers the program. */
	private boolean covered;
	/** The intents that other apps of the device took. */
	public final List<Intent> opened = new ArrayList<Intent>();

	/**
	 * The device has its external storage mounted, as the program requires, and a browser, a mail
	 * app and the market; an intent that no app takes fails as it does on a device.
	 */
	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application()).checkActivities(true);
		install("com.android.browser", filter(Intent.ACTION_VIEW, "http", "https"));
		install("com.android.vending", filter(Intent.ACTION_VIEW, "market"));
		IntentFilter mail = filter(Intent.ACTION_SEND);
		try {
			mail.addDataType("text/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		install("com.android.email", mail);
		DataSource.setFileDescriptorTransform(Host::media);
	}

	/**
	 * The media player's view of an open file: the file itself, with the length its WAV header
	 * gives; any other audio fails to play.
	 */
	private static String media(FileDescriptor fd, long offset) {
		try {
			Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
			try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
				byte[] header = new byte[44];
				file.readFully(header);
				ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE"))
					ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("Not audio this player plays: " + path));
				else
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
							new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
			}
			return path;
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Installs an app on the device whose one screen takes the intents of the filter. */
	public static void install(String packageName, IntentFilter filter) {
		ComponentName screen = new ComponentName(packageName, packageName + ".Main");
		shadowOf(application().getPackageManager()).addActivityIfNotPresent(screen);
		shadowOf(application().getPackageManager()).addIntentFilterForActivity(screen, filter);
	}

	public static IntentFilter filter(String action, String... schemes) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes)
			filter.addDataScheme(scheme);
		return filter;
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The device is at this position: the user allows the program its location, and the GPS
	 * reports this fix from now on.
	 */
	public void locate(double latitude, double longitude) {
		shadowOf(application()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
	}

	/** The device loses its Wi-Fi and mobile connections, and says so to the apps that listen. */
	public void disconnect() {
		ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		shadowOf(manager).setActiveNetworkInfo(null);
		application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** Starts the program from its launcher intent, as the home screen does. */
	public Activity launch() {
		return start(application().getPackageManager().getLaunchIntentForPackage(application().getPackageName()));
	}

	/**
	 * Brings up the activity the intent names on top of the others; an intent that another app
	 * takes goes to it. FLAG_ACTIVITY_CLEAR_TOP ends a running one of that class and those above.
	 */
	public Activity start(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo app = application().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (!app.activityInfo.packageName.equals(application().getPackageName())) {
				opened.add(intent);
				cover(top());
				endFinished();
				browse(intent);
				return null;
			}
			intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		}
		covered = false;
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			for (int i = 0; i < stack.size(); i++)
				if (type.isInstance(stack.get(i).activity()))
					for (Entry above : stack.subList(i, stack.size()))
						above.activity().finish();
		Entry below = top();
		if (below != null && below.resumed) {
			below.controller.pause();
			below.resumed = false;
		}
		Entry entry = new Entry(Robolectric.buildActivity(type, intent));
		stack.add(entry);
		entry.controller.create();
		if (!entry.activity().isFinishing()) {
			entry.controller.start().postCreate(null).resume().visible();
			entry.started = entry.resumed = true;
			if (below != null && below.started) {
				below.controller.stop();
				below.started = false;
			}
		}
		settle();
		return entry.activity();
	}

	/**
	 * Lets the program run for the given time of its clock: the main looper runs what falls due,
	 * and background threads get real time to answer.
	 */
	public void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			settle();
			if (front() != null && front().getWindow() != null)
				display(front().getWindow().getDecorView());
			settle();
		}
	}

	/**
	 * Runs until the condition holds, or the time is up: that much of the program's time, and at
	 * least ten seconds of real time for the work of servers and background threads. Gives whether
	 * it holds.
	 */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
		long realEnd = System.currentTimeMillis() + 10000;
		for (long t = 0; (t < millis || System.currentTimeMillis() < realEnd) && !condition.getAsBoolean(); t += 50)
			run(50);
		return condition.getAsBoolean();
	}

	/**
	 * The display: a GL view gets its surface the first time it shows (GLSurfaceView's own GL
	 * thread cannot draw here and is ended), then a frame each time while it renders continuously.
	 */
	private void display(View view) {
		if (view instanceof GLSurfaceView && view.getVisibility() == View.VISIBLE) {
			GLSurfaceView surface = (GLSurfaceView) view;
			GLSurfaceView.Renderer renderer;
			try {
				Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
				field.setAccessible(true);
				renderer = (GLSurfaceView.Renderer) field.get(surface);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			if (surfaces.add(surface)) {
				ShadowGLSurfaceView.reset();
				surface.surfaceCreated(surface.getHolder());
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
			}
			if (surface.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
				renderer.onDrawFrame(null);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				display(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The user taps the screen at this point of the front screen's window. */
	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			front().getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * The user taps a view; a row of a list that does not take the tap itself is its item that the
	 * list reports clicked, if the list lets it be clicked.
	 */
	public void tap(View view) {
		if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			if (!(list.getAdapter() instanceof android.widget.ListAdapter) || ((android.widget.ListAdapter) list.getAdapter()).isEnabled(position))
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		settle();
	}

	/** The user drags a slider to this position and lets go. */
	public void slide(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onProgressChanged(bar, bar.getProgress(), true);
		listener.onStopTrackingTouch(bar);
		settle();
	}

	/** The user presses a view long, which opens its context menu. */
	public void longPress(View view) {
		view.performLongClick();
		settle();
	}

	/** Runs until the front activity is of the given type, or the time is up; gives the front one. */
	public Activity runUntil(Class<? extends Activity> type, long millis) {
		runUntil(() -> type.isInstance(front()), millis);
		return front();
	}

	/**
	 * The web views' engine: from now on each page a web view loads is reported to its client as
	 * started and finished; a page that was loading already finishes now.
	 */
	private void engine(View view) {
		if (view instanceof WebView && engines.add((WebView) view)) {
			final WebView web = (WebView) view;
			shadowOf(web).performSuccessfulPageLoadClientCallbacks();
			final String url = web.getUrl();
			if (url != null && shadowOf(web).getWebViewClient() != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						shadowOf(web).getWebViewClient().onPageFinished(web, url);
					}
				});
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				engine(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The web view of the front screen. */
	public WebView page() {
		return find(front().getWindow().getDecorView(), WebView.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The user follows a link on the page shown: the web view's client gets the URL first, as
	 * WebView gives it; a link the client leaves alone is loaded by the web view, into its
	 * history.
	 */
	public void follow(String url) {
		WebView web = page();
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
			if (!web.canGoBack() && web.getUrl() != null)
				shadowOf(web).pushEntryToHistory(web.getUrl());
			shadowOf(web).pushEntryToHistory(url);
		}
	}

	/**
	 * The browser loads a web page it is given; a page that redirects to another app's URL (as a
	 * sign-in page does to the app that asked) hands that URL on to the device. A page that does
	 * not load just shows nothing.
	 */
	private void browse(Intent intent) {
		String url = intent.getDataString();
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || url == null || !url.startsWith("http"))
			return;
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setInstanceFollowRedirects(false);
			String location = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
			if (location != null && !location.startsWith("http"))
				start(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
		} catch (IOException e) {
			return;
		}
	}

	/** Another app comes to the front: the program's screen below it pauses and stops. */
	private void cover(Entry below) {
		if (below == null)
			return;
		if (below.resumed)
			below.controller.pause();
		if (below.started)
			below.controller.stop();
		below.started = below.resumed = false;
		covered = true;
	}

	/** The user presses the back key; in another app that covers the program, it goes back to it. */
	public void back() {
		if (covered) {
			covered = false;
			top().controller.restart().resume();
			top().started = top().resumed = true;
		} else {
			front().onBackPressed();
		}
		settle();
	}

	/**
	 * The page answers the last script the program evaluated in it with this result, through the
	 * page bridge ttrEvalResult that the program installed.
	 */
	public void answer(String result) throws ReflectiveOperationException {
		WebView web = page();
		Matcher call = Pattern.compile("ttrEvalResult\\.setResult\\('([^']*)'").matcher(shadowOf(web).getLastLoadedUrl());
		if (!call.find())
			throw new IllegalStateException("No evaluation is waiting: " + shadowOf(web).getLastLoadedUrl());
		Object bridge = shadowOf(web).getJavascriptInterface("ttrEvalResult");
		Method setResult = bridge.getClass().getMethod("setResult", String.class, String.class);
		setResult.setAccessible(true);
		setResult.invoke(bridge, call.group(1), result);
	}

	/** How many screens are running. */
	public int screens() {
		return stack.size();
	}

	public Activity front() {
		return top() == null ? null : top().activity();
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts what the program asked for and ends what finished, bringing back the one below. */
	private void settle() {
		for (Entry entry : stack)
			if (entry.activity().getWindow() != null)
				engine(entry.activity().getWindow().getDecorView());
		// Robolectric hands out the newest first; they are started in the order asked for.
		List<Intent> asked = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(application()).getNextStartedActivity()) != null)
			asked.add(0, next);
		for (Intent intent : asked)
			start(intent);
		endFinished();
	}

	/** Ends the activities that finished; one at the top brings back the one below, unless another app covers it. */
	private void endFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (!entry.activity().isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			end(entry);
			Entry below = top();
			if (wasTop && !covered && below != null && !below.resumed && !below.activity().isFinishing()) {
				if (!below.started)
					below.controller.restart();
				below.controller.resume();
				below.started = below.resumed = true;
			}
		}
	}

	private static void end(Entry entry) {
		if (entry.resumed)
			entry.controller.pause();
		if (entry.started)
			entry.controller.stop();
		entry.controller.destroy();
	}

	/** Ends every activity, as the process ending would. */
	public void finishAll() {
		while (!stack.isEmpty())
			end(stack.remove(stack.size() - 1));
	}

	/**
	 * A new process for the next launch: a new application object over the same files, so the
	 * program starts up again as it does when Android has ended it.
	 */
	public void restartProcess(Class<? extends Application> type) {
		finishAll();
		try {
			Application fresh = type.getDeclaredConstructor().newInstance();
			Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
			attach.setAccessible(true);
			attach.invoke(fresh, application().getBaseContext());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the user sees: the front activity, its texts, the page its web view shows, a dialog. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = front();
		out.append("Screen: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
		if (activity != null && activity.getWindow() != null)
			describe(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("  dialog: ");
			if (dialog instanceof AlertDialog)
				out.append(shadowOf((AlertDialog) dialog).getTitle()).append(" - ").append(shadowOf((AlertDialog) dialog).getMessage());
			out.append('\n');
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("  notice: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
			if (data != null)
				out.append("  page: ").append(data.baseUrl == null ? "(given inline)" : data.baseUrl).append("\n    ").append(data.data.replaceAll("\\s+", " ").trim()).append('\n');
			else if (web.getLastLoadedUrl() != null)
				out.append("  page: ").append(web.getLastLoadedUrl()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			if (group instanceof android.widget.ViewFlipper) {
				describe(((android.widget.ViewFlipper) group).getCurrentView(), out);
				return;
			}
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), out);
		}
	}
}
