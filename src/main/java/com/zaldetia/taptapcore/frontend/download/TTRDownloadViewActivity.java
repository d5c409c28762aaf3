/*
 * Downloads one or several track items one after another through a DownloadQueue, shows per-item
 * and overall progress, and when the last item is done registers the track locally and offers
 * difficulty buttons or the level-select screen. onCreate reads either a single serialized item
 * from the intent, or a file path from which an array written by serialize is read back.
 * downloadItem starts one queue per item. downloadQueueDidFinish puts the finished download under
 * its final track path, adds the track to the local database, and starts the next item from
 * downloadItems until that array is empty. downloadingItem, currentSongIndex, totalDownloads and
 * queue are shared across these steps, and keepUpdatingProgress keeps a 50 ms polling loop alive.
 */
package com.zaldetia.taptapcore.frontend.download;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratefen.android.Activity;
import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSArray;
import com.dratefen.ios.foundation.NSError;
import com.dratefen.ios.foundation.NSFileManager;
import com.dratefen.ios.foundation.NSString;
import com.quaredor.orbital.util.SelectorTarget;
import com.zaldetia.coresocial.utilities.Tapplication;
import com.zaldetia.taptapcore.frontend.pregame.TTRSelectLevelViewActivity;
import com.zaldetia.taptapcore.live.DownloadQueue;
import com.tortelix.taptapcore.PathUtils;
import com.tortelix.taptapcore.RootViewController;
import com.tortelix.taptapcore.TTRLocalTrackDatabase;
import com.tortelix.taptapcore.TTRTrack;
import com.tortelix.taptaprevenge4.R;
import com.tortelix.ttr.widget.TTRImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class TTRDownloadViewActivity extends Activity implements
		DownloadQueue.DownloadQueueDelegate {

	/**
	 * The single-item action carries the item itself as a Serializable extra, while the multi-item
	 * action carries only the file path that serialize returns.
	 */
	public static final String ACTION_DOWNLOAD_ITEM = "com.tortelix.taptapcore.TTRDownloadViewActivity.DOWNLOAD_ITEM";
	public static final String EXTRA_DOWNLOAD_ITEM = "DOWNLOAD_ITEM";

	public static final String ACTION_DOWNLOAD_ITEMS = "com.tortelix.taptapcore.TTRDownloadViewActivity.DOWNLOAD_ITEMS";
	public static final String EXTRA_DOWNLOAD_ITEMS = "DOWNLOAD_ITEMS";

	/**
	 * Implemented by whoever calls setDelegate; both callbacks are skipped when no delegate is
	 * set.
	 */
	public static interface DownloadViewControllerDelegate {
		public void downloadViewControllerDidCompleteDownloadingTrack(
				TTRDownloadViewActivity downloadViewActivity, TTRTrack track);

		public void downloadViewControllerAbortedDownloadWithError(
				NSError error);

	}

	private TTRDownloadableItem downloadingItem;
	/**
	 * One-based after the first downloadItem call, which increments it before each download
	 * starts.
	 */
	private int currentSongIndex;
	private int totalDownloads;

	/**
	 * Holds only the items not yet started; each one is removed right after its download begins.
	 */
	private NSArray<TTRDownloadableItem> downloadItems = new NSArray<TTRDownloadableItem>();

	private DownloadQueue queue;

	private Button easy;
	private Button medium;
	private Button hard;
	private Button extreme;
	private Button cancel;
	private TextView downloadingLabel;
	private TextView selectLevelLabel;
	private TextView titleLabel;
	private TextView artistLabel;

	private TTRImageView albumArtView;

	private ProgressBar progress;

	private DownloadViewControllerDelegate delegate;
	/**
	 * Set when the polling loop starts so that chaining to the next item does not schedule a
	 * second loop; cleared once the last item finishes.
	 */
	private boolean keepUpdatingProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		easy = (Button) findViewById(R.id.download_easy);
		medium = (Button) findViewById(R.id.download_medium);
		hard = (Button) findViewById(R.id.download_hard);
		extreme = (Button) findViewById(R.id.download_extreme);
		cancel = (Button) findViewById(R.id.download_cancel);
		downloadingLabel = (TextView) findViewById(R.id.download_downloading_label);
		selectLevelLabel = (TextView) findViewById(R.id.download_select_level_label);
		titleLabel = (TextView) findViewById(R.id.download_title_label);
		artistLabel = (TextView) findViewById(R.id.download_artist_label);
		albumArtView = (TTRImageView) findViewById(R.id.download_album_art_view);
		progress = (ProgressBar) findViewById(R.id.download_progress);
		progress.setProgress(50);
		progress.setMax(100);
		progress.setIndeterminate(false);

		View.OnClickListener play = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playNow(v);
			}
		};
		easy.setOnClickListener(play);
		medium.setOnClickListener(play);
		hard.setOnClickListener(play);
		extreme.setOnClickListener(play);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// Both counters are still zero here, so the label reads "Downloading 0 of 0" until
		// downloadItem updates it.
		downloadingLabel.setText(String.format("Downloading %d of %d",
				currentSongIndex, totalDownloads));
		selectLevelLabel.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else if (ACTION_DOWNLOAD_ITEM.equals(intent.getAction())) {
			TTRDownloadableItem item = (TTRDownloadableItem) intent
					.getSerializableExtra(EXTRA_DOWNLOAD_ITEM);
			if (item == null) {
				finish();
			} else {
				NSString.intValue(item.getAttributes().stringForKey("price"));
				downloadItem(item);
			}
		} else if (ACTION_DOWNLOAD_ITEMS.equals(intent.getAction())) {
			String file = intent.getStringExtra(EXTRA_DOWNLOAD_ITEMS);
			// deserialize returns null on any read failure, so a missing or unreadable file ends
			// the activity just like an empty list.
			NSArray<TTRDownloadableItem> items = deserialize(file);
			if (items == null || items.count() <= 0) {
				finish();
			} else {
				downloadItems(items);
			}
		}

		Tapplication.dismissNetworkWaitMessage();
	}

	@Override
	public String group() {
		return "Download";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delegate is detached before cancelling so the cancelled queue cannot report back
		// into this destroyed activity.
		if (queue != null) {
			queue.setDelegate(null);
			queue.cancelAllDownloads();
			queue = null;
		}
	}

	/**
	 * The title shows the current item's own percentage, while the bar shows overall progress.
	 * With 4 downloads, item 3 at 0.5 gives 0.5 / 4 = 0.125 plus 2 / 4 = 0.5, so the bar is at 62.
	 * When queue is null the loop ends without rescheduling itself.
	 */
	private void updateDownloadProgress() {
		if (queue != null) {
			float p = queue.progress();
			titleLabel.setText(String.format("%s: %d%%",
					downloadingItem.getTitle(), (int) (p * 100)));

			if (totalDownloads > 1) {
				// item progress
				p /= totalDownloads;

				// amount per song
				p += (float) (currentSongIndex - 1) / totalDownloads;
			}
			progress.setProgress((int) (p * 100));
			progress.invalidate();

			if (keepUpdatingProgress) {
				progress.postDelayed(new Runnable() {

					@Override
					public void run() {
						updateDownloadProgress();
					}
				}, 50);
			}
		}
	}

	public void downloadItem(TTRDownloadableItem item) {
		downloadingItem = item;
		// The single-item path never sets totalDownloads, so this raises it from 0 to 1; the
		// multi-item path has already set it to the item count.
		totalDownloads = Math.max(1, totalDownloads);
		currentSongIndex++;
		// Label and art updates go through runOnUiThread so they run on the UI thread whichever
		// thread calls this method.
		if (hasUI()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					titleLabel.setText(downloadingItem.getTitle());
					artistLabel.setText(downloadingItem.getSubtitle());
					downloadingLabel.setText(String.format(
							"Downloading %d of %d", currentSongIndex,
							totalDownloads));
					albumArtView.setImageWithURL(downloadingItem
							.getDownloadIconURL().toString(), null);
				}
			});

		}
		// For id abc and type zip the name under Tracks is abc.zip, and the download lands in
		// abc.zip.download unless the item asks not to overwrite, in which case it goes straight
		// to the final name.
		String finalBasePath = PathUtils.combine("Tracks", item
				.getUniqueIdentifier() + "." + item.getType());
		String destinationPath = finalBasePath;
		if (!item.isShouldNotOverwriteWhenDownloading()) {
			destinationPath += ".download";
		}
		queue = downloadingItem.downloadToPath(destinationPath);
		queue.setDelegate(this);
		queue.start();
		// Only the first download starts the polling loop; later items reuse the loop that is
		// already running.
		if (hasUI() && !keepUpdatingProgress) {
			keepUpdatingProgress = true;
			updateDownloadProgress();
		}
	}

	/**
	 * titleLabel is bound in onCreate, so this is false only before the views exist.
	 */
	private boolean hasUI() {
		return titleLabel != null;
	}

	private void downloadItems(NSArray<TTRDownloadableItem> itemArray) {
		downloadItems = itemArray.copy();
		if (downloadItems.count() > 0) {
			TTRDownloadableItem firstItem = downloadItems.objectAtIndex(0);
			// totalDownloads is set before downloadItem so the first label reads "1 of N" rather
			// than "1 of 1".
			totalDownloads = downloadItems.count();
			downloadItem(firstItem);
			downloadItems.removeObjectAtIndex(0);
		}
	}

	private void playNow(View sender) {
		// Only a single download starts a game. If the sender matches none of the four buttons,
		// the game starts at level 0. With several downloads the activity just finishes.
		if (totalDownloads == 1) {
			int level = 0;
			if (easy.equals(sender)) {
				level = TTRTrack.EASY_DIFFICULTY;
			} else if (medium.equals(sender)) {
				level = TTRTrack.MEDIUM_DIFFICULTY;
			} else if (hard.equals(sender)) {
				level = TTRTrack.HARD_DIFFICULTY;
			} else if (extreme.equals(sender)) {
				level = TTRTrack.EXTREME_DIFFICULTY;
			}
			TTRTrack track = TTRLocalTrackDatabase.sharedDatabase()
					.trackForUniqueID(downloadingItem.getUniqueIdentifier());
			RootViewController.getInstance().startOnePlayerGame(track, level);
		}
		finish();
	}

	private void cancel() {
		if (queue != null) {
			queue.cancelAllDownloads();
			queue.setDelegate(null);
			queue = null;
		}
		finish();
	}

	/**
	 * With several downloads it opens the level-select screen, clearing the activities above it,
	 * and finishes. With one download it shows a button for each difficulty the installed track
	 * has. Kids difficulty has no button and is skipped.
	 */
	private void showPlayButtons(TTRTrack lastTrackDownloaded) {
		if (hasUI()) {
			cancel.setVisibility(View.GONE);
			downloadingLabel.setText("Download Ready");
			if (totalDownloads > 1) {
				titleLabel.setText(String.format("%d songs", totalDownloads));
			}
			progress.setVisibility(View.GONE);
			selectLevelLabel.setVisibility(View.VISIBLE);

			if (totalDownloads > 1) {
				Intent intent = new Intent(Activity.current(),
						TTRSelectLevelViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				com.zaldetia.taptapcore.frontend.root.RootViewController.startActivity(intent);
				finish();
			} else {
				TTRTrack track = TTRLocalTrackDatabase.sharedDatabase()
						.trackForUniqueID(downloadingItem.getUniqueIdentifier());
				// A track that could not be loaded offers no level.
				Integer[] levels = track == null ? new Integer[0] : track.getDifficultyLevels();
				for (int i = 0; i < levels.length; i++) {
					Button b = null;
					int level = levels[i];
					switch (level) {
					case TTRTrack.KIDS_DIFFICULTY:
						break;
					case TTRTrack.EASY_DIFFICULTY:
						b = easy;
						break;
					case TTRTrack.MEDIUM_DIFFICULTY:
						b = medium;
						break;
					case TTRTrack.HARD_DIFFICULTY:
						b = hard;
						break;
					case TTRTrack.EXTREME_DIFFICULTY:
						b = extreme;
						break;
					}
					if (b != null) {
						b.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void downloadQueueDidDownloadURLToDestinationPath(DownloadQueue q,
			String sourceURL, String destinationPath) {
	}

	/**
	 * The final and temporary paths are rebuilt from downloadingItem in the same way downloadItem
	 * built them.
	 */
	@SelectorTarget
	@Override
	public void downloadQueueDidFinish(DownloadQueue q) {
		String finalBasePath = PathUtils.combine("Tracks", downloadingItem
				.getUniqueIdentifier()
				+ "."
				+ downloadingItem.getType());
		String basePath = finalBasePath + ".download";
		// Any existing final directory is deleted on both internal and external storage before the
		// temporary one is renamed into its place. A failed move is only logged, and the track
		// load below then decides whether anything is registered.
		if (!queue.isShouldNotOverwriteDestination()) {
			// remove old directories
			String internalFinalBasePath = PathUtils.combine(Application
					.instance().getInternalFilesDir(), finalBasePath);
			String externalFinalBasePath = PathUtils.combine(Application
					.instance().getExternalFilesDir(), finalBasePath);
			NSFileManager.defaultManager().removeItemAtPath(
					internalFinalBasePath);
			NSFileManager.defaultManager().removeItemAtPath(
					externalFinalBasePath);

			// move the temporary download into place
			String internalBasePath = PathUtils.combine(Application.instance()
					.getInternalFilesDir(), basePath);
			String externalBasePath = PathUtils.combine(Application.instance()
					.getExternalFilesDir(), basePath);

			if (NSFileManager.defaultManager().moveItemAtPathToPath(
					internalBasePath, internalFinalBasePath) == false) {
				Log.e("TTRDownloadViewActivity", "Unable to move temporary");
			}
			if (NSFileManager.defaultManager().moveItemAtPathToPath(
					externalBasePath, externalFinalBasePath) == false) {
				Log.e("TTRDownloadViewActivity", "Unable to move temporary");
			}
		}

		// The track is loaded from the final path across both storage roots; if it loads as null,
		// nothing is added to the database.
		TTRTrack newTrack = new TTRTrack().initWithContentsOfDirectory(
				Application.instance().getInternalFilesDir(),
				Application.instance().getExternalFilesDir(), finalBasePath);
		if (newTrack != null) {
			TTRLocalTrackDatabase.sharedDatabase().addTrack(newTrack);
		}

		// The finished queue is detached and cleared before chaining, so downloadItem can install
		// a fresh queue for the next item.
		queue.setDelegate(null);
		queue = null;
		if (downloadItems.count() > 0) {
			TTRDownloadableItem firstItem = downloadItems.objectAtIndex(0);
			downloadItem(firstItem);
			downloadItems.removeObjectAtIndex(0);
		} else {
			keepUpdatingProgress = false;

			if (delegate != null) {
				delegate.downloadViewControllerDidCompleteDownloadingTrack(
						this, downloadItems == null ? null : newTrack);
			}

			showPlayButtons(newTrack);
		}

	}

	/**
	 * Shows the state name the queue reports in the downloading label, if the views are bound.
	 */
	@Override
	public void retryDownload(String newStateName) {
		if (downloadingLabel != null) {
			downloadingLabel.setText(newStateName);
		}
	}

	@Override
	public void downloadQueueDidAbort(DownloadQueue q, NSError error) {
		// Deletes the temporary download on both storages, tells the delegate, and stops the
		// queue. Items still waiting in downloadItems are not started, and the screen stays open
		// showing "Failed".
		String finalBasePath = PathUtils.combine("Tracks", downloadingItem
				.getUniqueIdentifier()
				+ "."
				+ downloadingItem.getType());
		String basePath = finalBasePath + ".download";

		String internalBasePath = PathUtils.combine(Application.instance()
				.getInternalFilesDir(), basePath);
		String externalBasePath = PathUtils.combine(Application.instance()
				.getExternalFilesDir(), basePath);

		NSFileManager.defaultManager().removeItemAtPath(internalBasePath);
		NSFileManager.defaultManager().removeItemAtPath(externalBasePath);
		if (delegate != null) {
			delegate.downloadViewControllerAbortedDownloadWithError(error);
		}
		queue.setDelegate(null);
		queue.cancelAllDownloads();
		queue = null;

		downloadingLabel.setText("Failed");

		progress.setVisibility(View.INVISIBLE);
	}

	public void setDelegate(DownloadViewControllerDelegate d) {
		delegate = d;
	}

	/**
	 * Writes the array with Java object serialization to a fixed items.dat file in the external
	 * cache, so each call replaces the previous file. The returned absolute path is what goes into
	 * EXTRA_DOWNLOAD_ITEMS. Returns null if writing fails.
	 */
	public static String serialize(NSArray<TTRDownloadableItem> items) {
		File file = new File(Application.instance().getExternalCacheDir(
				"items.dat"));
		try {
			file.getParentFile().mkdirs();
			OutputStream output = new FileOutputStream(file);
			ObjectOutputStream objectStream = new ObjectOutputStream(output);
			objectStream.writeObject(items);
			objectStream.close();
			output.close();
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			Log.e("TTR", "Failed to serialize downloadable items.", e);
		} catch (IOException e) {
			Log.e("TTR", "Failed to serialize downloadable items.", e);
		}
		return null;
	}

	/**
	 * Reads back the array that serialize wrote; any missing file, stream error or unknown class
	 * is logged and yields null.
	 */
	@SuppressWarnings("unchecked")
	private static NSArray<TTRDownloadableItem> deserialize(String file) {
		try {
			InputStream input = new FileInputStream(file);
			ObjectInputStream objectStream = new ObjectInputStream(input);
			NSArray<TTRDownloadableItem> objectGraph = (NSArray<TTRDownloadableItem>) objectStream
					.readObject();
			objectStream.close();
			input.close();
			return objectGraph;
		} catch (FileNotFoundException e) {
			Log.e("TTR", "Failed to deserialize downloadable items.", e);
		} catch (IOException e) {
			Log.e("TTR", "Failed to deserialize downloadable items.", e);
		} catch (ClassNotFoundException e) {
			Log.e("TTR", "Failed to deserialize downloadable items.", e);
		}
		return null;
	}
}
