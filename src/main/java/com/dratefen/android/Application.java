package com.dratefen.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dratefen.ios.uikit.UIApplication;
import com.dratefen.ios.uikit.UIApplicationDelegate;
import com.quaredor.orbital.util.Selector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Android application of the program. It makes the UIApplication and the app's delegate, whose
 * class the manifest names in the application's meta-data "UIApplicationDelegate", and hands out
 * the folders the program keeps its files in.
 */
public class Application extends android.app.Application {
	public static final String DELEGATE_CLASS_KEY = "UIApplicationDelegate";
	private static final String ASSETS_FALSE_DIR = "/android_asset";

	private static volatile Application instance;

	private UIApplication application;
	private UIApplicationDelegate delegate;

	public Application() {
		instance = this;
	}

	public static Application instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Null until createApplicationAndDelegate has run in this process.
	 */
	public UIApplication application() {
		return application;
	}

	public UIApplicationDelegate delegate() {
		return delegate;
	}

	/**
	 * Makes the delegate, calls its init (whose result is not used) and makes the UIApplication.
	 * The delegate is not told of the launch here: the launching screen does that. Later calls
	 * do nothing.
	 */
	public synchronized void createApplicationAndDelegate() {
		if (application != null)
			return;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String delegateClass = info.metaData.getString(DELEGATE_CLASS_KEY);
			delegate = (UIApplicationDelegate) Class.forName(delegateClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create the application delegate", e);
		}
		new Selector("init").invokeIfRespondsToSelector(delegate);
		application = new UIApplication(delegate);
	}

	public String getInternalFilesDir() {
		return getFilesDir().getAbsolutePath();
	}

	public String getExternalFilesDir() {
		return getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * The app's folder on external storage, which holds both its files and its cache.
	 */
	public String getExternalDir() {
		return getExternalFilesDir(null).getParentFile().getAbsolutePath();
	}

	/**
	 * The path of name in the external cache; nothing is created.
	 */
	public String getExternalCacheDir(String name) {
		return new File(getExternalCacheDir(), name).getAbsolutePath();
	}

	/**
	 * The path of name in the internal cache; nothing is created.
	 */
	public String getInternalCacheDir(String name) {
		return new File(getCacheDir(), name).getAbsolutePath();
	}

	/**
	 * The folder under which NSBundle shows the app's assets as files. It does not exist on disk:
	 * openFile and NSFileManager read paths under it from the assets.
	 */
	public String getAssetsFalseDir() {
		return ASSETS_FALSE_DIR;
	}

	public InputStream openFile(String path) throws IOException {
		if (path.startsWith(ASSETS_FALSE_DIR + "/"))
			return getAssets().open(path.substring(ASSETS_FALSE_DIR.length() + 1));
		return new FileInputStream(path);
	}
}
