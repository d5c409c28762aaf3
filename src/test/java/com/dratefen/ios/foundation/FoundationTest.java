/*
 * Robolectric tests of the Foundation layer on Android. They cover plist files and parsing, URLs
 * and path extensions, Selector calls, dictionaries, the notification center, user defaults on
 * SharedPreferences, timers on the main looper, and the file manager. Files are written under the
 * app's internal files directory, and the shared notification center is left with none of the
 * observers that were added.
 */
package com.dratefen.ios.foundation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dratefen.android.Application;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Selector;
import com.tortelix.taptapcore.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	private final String dir = Application.instance().getInternalFilesDir();

	@Test
	public void plistFileRoundTripsEveryType() {
		// Arguments come as value, key pairs, ended here by null.
		NSDictionary nested = NSDictionary.dictionaryWithObjectsAndKeys("v", "k", null);
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("a", 2, 2.5, true, nested, new ArrayList<Object>(Arrays.asList(1))));
		Date date = new Date(1300000000000L);
		// Covers each plist type. 5000000000 is beyond the int range, so it must come back as a
		// Long, and the key a&<b> tests XML escaping.
		NSDictionary dict = NSDictionary.dictionaryWithObjectsAndKeys("text", "string", 42, "integer", 1.5, "real",
				false, "bool", NSData.dataWithBytesNoCopy(new byte[] {1, 2, 3}), "data", date, "date", list, "list", nested, "dict",
				5000000000L, "long", "escaped", "a&<b>");
		String path = dir + "/round.plist";
		assertTrue(dict.writeToFileAtomically(path, true));

		NSDictionary read = NSDictionary.dictionaryWithContentsOfFile(path);
		assertEquals("text", read.stringForKey("string"));
		assertEquals(Integer.valueOf(42), read.get("integer"));
		assertEquals(Double.valueOf(1.5), read.get("real"));
		assertEquals(Boolean.FALSE, read.get("bool"));
		// The data description prints the bytes in hex: 1, 2, 3 gives "010203".
		assertEquals("010203", ((NSData) read.get("data")).description());
		assertEquals(date, read.get("date"));
		// Whole numbers read back as Integer and reals as Double, and nested lists and
		// dictionaries compare equal to what was written.
		assertEquals(Arrays.asList("a", 2, 2.5, true, nested, Arrays.asList(1)), read.arrayForKey("list"));
		assertEquals("v", read.dictionaryForKey("dict").stringForKey("k"));
		assertEquals(Long.valueOf(5000000000L), read.get("long"));
		assertEquals("escaped", read.stringForKey("a&<b>"));
		// An atomic write must leave no .tmp file beside the target.
		assertFalse(new File(path + ".tmp").exists());
	}

	@Test
	public void urlsAndExtensionsKeepTheirPaths() {
		assertEquals("http://h.example/a/page.html?x=1#top", NSURL.URLWithString("http://h.example/a/page.html?x=1#top").fullURL());
		// The extension is taken from the last path component only. The dot in A1.track belongs to
		// a directory, so audio has none and gives "".
		assertEquals("", PathUtils.getExtension("Tracks/A1.track/audio"));
		assertEquals("m4a", PathUtils.getExtension("Tracks/A1.track/audio.m4a"));
	}

	public static class Adder {
		public int total;

		public void add(int amount) {
			total += amount;
		}
	}

	@Test
	public void selectorPassesANumberToAPrimitiveParameter() {
		Adder adder = new Adder();
		// invoke gets a boxed Integer 5, which the selector has to pass to the int parameter of
		// add.
		new Selector("add").invoke(adder, 5);
		assertEquals(5, adder.total);
	}

	@Test
	public void malformedPlistGivesAnError() {
		Out<NSError> error = new Out<NSError>();
		// The string element is never closed before </dict>, so parsing fails with a null result
		// and a filled error.
		Object plist = NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(
				new ByteArrayInputStream("<plist><dict><key>a</key><string>b</dict>".getBytes()),
				NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, error);
		assertNull(plist);
		assertNotNull(error.getValue());
		// A missing file gives null rather than an exception.
		assertNull(NSDictionary.dictionaryWithContentsOfFile(dir + "/missing.plist"));
	}

	@Test
	public void objectsAndKeysKeepAnUnterminatedLastPairAndSkipNullValues() {
		// The pairs are (1, a), (null, b) and (3, c). The last pair counts without an ending null,
		// and the null value drops b, leaving keys a and c in insertion order. integerForKey turns
		// "3" into 3, and intForKey gives 0 for the absent b.
		NSDictionary d = NSDictionary.dictionaryWithObjectsAndKeys("1", "a", null, "b", "3", "c");
		assertEquals(Arrays.asList("a", "c"), new ArrayList<String>(d.keySet()));
		assertEquals(Integer.valueOf(3), d.integerForKey("c"));
		assertEquals(0, d.intForKey("b"));
		// The key path x.a walks into d, stored under x, and returns its a value "1".
		assertEquals("1", NSDictionary.dictionaryWithObjectForKey(d, "x").valueForKeyPath("x.a"));
	}

	public static class Observer {
		final ArrayList<Object> seen = new ArrayList<Object>();

		public void got(NSNotification n) {
			seen.add(n.object());
		}

		public void bare() {
			seen.add("bare");
		}
	}

	@Test
	public void notificationsReachObserversUntilRemoved() {
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Observer a = new Observer(), b = new Observer();
		center.addObserverSelectorNameAndObject(a, new Selector("got"), "Ping", null);
		// a is added twice, yet the assertion below expects only one entry for each Ping it gets.
		center.addObserverSelectorNameAndObject(a, new Selector("got"), "Ping", null);
		// b gets Ping only from that exact sender, and its selector takes no argument, so it is
		// called with none.
		center.addObserverSelectorNameAndObject(b, new Selector("bare"), "Ping", "only this sender");
		center.postNotificationNameAndObject("Ping", "x");
		center.postNotificationNameAndObject("Other", "y");
		center.postNotificationNameObjectAndUserInfo("Ping", "only this sender", NSDictionary.dictionary());
		// The Other post reaches neither observer; the last Ping reaches both, giving a its second
		// entry.
		assertEquals(Arrays.asList("x", "only this sender"), a.seen);
		assertEquals(Arrays.asList("bare"), b.seen);

		center.removeObserver(a);
		center.postNotification(NSNotification.notificationWithNameAndObject("Ping", "z"));
		// Once removed, a gets nothing more and keeps its two entries.
		assertEquals(2, a.seen.size());
		center.removeObserver(b);
	}

	@Test
	public void userDefaultsStandOnSharedPreferences() {
		NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
		// For absent keys, boolForKey gives false, the boxed getters give null and
		// stringForKeySafe gives "".
		assertFalse(defaults.boolForKey("flag"));
		assertNull(defaults.booleanForKey("flag"));
		assertNull(defaults.integerForKey("count"));
		assertEquals("", defaults.stringForKeySafe("name"));
		defaults.setBooleanForKey(true, "flag");
		defaults.setIntegerForKey(7, "count");
		defaults.setStringForKey("ann", "name");
		defaults.setDictionaryForKey(NSDictionary.dictionaryWithObjectForKey("b", "a"), "dict");
		assertTrue(defaults.synchronize());

		// Reads the preferences file under the name the defaults use, to check that values land
		// there as plain boolean and int entries.
		android.content.SharedPreferences stored = Application.instance()
				.getSharedPreferences(defaults.getSharedPreferencesName(), Context.MODE_PRIVATE);
		assertTrue(stored.getBoolean("flag", false));
		assertEquals(7, stored.getInt("count", 0));
		assertEquals("b", defaults.dictionaryForKey("dict").stringForKey("a"));
		defaults.setStringForKey(null, "name");
		// Setting null removes the key.
		assertFalse(defaults.contains("name"));
		assertNull(NSUserDefaults.profileCacheUserDefaults().dictionaryRepresentation());
	}

	public static class Ticks {
		int count;

		public void tick(NSTimer timer) {
			count++;
		}
	}

	@Test
	public void timerFiresOnceOrUntilInvalidated() {
		Ticks once = new Ticks(), repeating = new Ticks();
		NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(0.5, once, new Selector("tick"), null, false);
		NSTimer timer = NSTimer.scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(0.5, repeating, new Selector("tick"), null, true);
		// Runs 1.6 s of main-looper time. The one-shot timer fires at 0.5 s only, and the
		// repeating one fires at 0.5, 1.0 and 1.5 s, three ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(1, once.count);
		assertEquals(3, repeating.count);
		timer.invalidate();
		// After invalidate, 2 s more must add no tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, repeating.count);
	}

	@Test
	public void fileManagerCreatesCopiesMovesListsAndRemoves() throws Exception {
		NSFileManager files = NSFileManager.defaultManager();
		String root = dir + "/fm";
		assertTrue(files.createDirectoryAtPath(root + "/a/b"));
		// Making a directory that already exists still returns true, and intermediate directories
		// are made along the way.
		assertTrue(files.createDirectoryAtPath(root + "/a/b"));
		assertTrue(NSData.dataWithBytesNoCopy("hi".getBytes()).writeToFileAtomically(root + "/a/b/f.txt", false));

		Out<NSError> error = new Out<NSError>();
		assertTrue(files.copyItemAtPathToPathAndError(root + "/a", root + "/copy", error));
		assertFalse(error.hasValue());
		assertTrue(files.moveItemAtPathToPath(root + "/copy", root + "/moved"));
		// This overload takes a File source instead of a path string.
		assertTrue(files.moveItemAtPathToPath(new File(root + "/moved/b/f.txt"), root + "/g.txt"));
		assertFalse(files.fileExistsAtPath(root + "/copy"));
		assertEquals("hi", NSData.dataWithContentsOfFile(root + "/g.txt").toString());
		assertTrue(files.fileExistsAtPathAndIsDirectory(root + "/moved/b"));
		assertFalse(files.fileExistsAtPathAndIsDirectory(root + "/g.txt"));

		// A null error out is accepted. Sorting by compareTo gives a, g.txt, moved.
		NSArray<String> names = files.contentsOfDirectoryAtPathAndError(root, null).sortedArrayUsingSelector(new Selector("compareTo"));
		assertEquals("a,g.txt,moved", names.componentsJoinedByString(","));
		// A missing directory lists as an empty array, not null.
		assertEquals(0, files.contentsOfDirectoryAtPath(root + "/none").length);

		assertTrue(files.removeItemAtPath(root + "/a"));
		assertFalse(files.fileExistsAtPath(root + "/a/b/f.txt"));
		Out<NSError> removeError = new Out<NSError>();
		// Removing a path that is already gone returns false and fills the error.
		assertFalse(files.removeItemAtPathAndError(root + "/a", removeError));
		assertNotNull(removeError.getValue());
		Out<NSError> copyError = new Out<NSError>();
		assertFalse(files.copyItemAtPathToPathAndError(root + "/none", root + "/x", copyError));
		assertNotNull(copyError.getValue());
	}
}
