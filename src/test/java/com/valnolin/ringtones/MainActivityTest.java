/*
 * Robolectric tests that drive MainActivity through its table of sound buttons, its toolbar menu
 * and its ad calls, and read the results back through shadows: media player states, content
 * resolver insert and delete statements, default tone settings, toasts, started intents and log
 * lines. Every test starts from openApp, which resets the static interstitial counter, builds a
 * fully set-up activity and finds the table. The helpers button, image and logs read a cell, its
 * drawable resource id and a log count. The ad classes log "loadAd" and "show" under their own
 * class names, so counting those messages measures ad requests and displays. assertToneSet holds
 * the checks shared by the three tone buttons.
 */
package com.valnolin.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Rebuilt before every test; the controller is kept so a test can drive the lifecycle, as the
	 * player test does with destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private TableLayout table;

	@Before
	public void openApp() {
		// A new process starts with the class's own initial counter.
		MainActivity.interstitialCount = 2;
		// setup runs create, start, resume and visible, so the layout and any start-up ad calls
		// have already happened before a test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		table = activity.findViewById(R.id.tblRingtones);
	}

	/**
	 * Rows are indexed by sound. Column 0 holds the title text, and columns 1 to 4 hold play,
	 * ringtone, alarm and notification, as the first test checks; asking for column 0 here throws
	 * ClassCastException.
	 */
	private ImageButton button(int row, int column) {
		return (ImageButton) ((TableRow) table.getChildAt(row)).getChildAt(column);
	}

	/**
	 * Returns the drawable resource id the shadow recorded when the drawable was created, so play
	 * and pause icon swaps can be compared with R.drawable ids.
	 */
	private static int image(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts entries under tag whose message matches exactly, so the count includes calls made
	 * during setup.
	 */
	private static int logs(String tag, String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void opensWithTabTitleAndOneRowPerSound() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertEquals("LATEST RINGTONES", tabs.getTabAt(0).getText());
		Field[] sounds = R.raw.class.getDeclaredFields();
		// One row per field of R.raw, and the name check below ties each row to the field at the
		// same index.
		assertEquals(sounds.length, table.getChildCount());
		for (int row = 0; row < sounds.length; row++) {
			TableRow tableRow = (TableRow) table.getChildAt(row);
			assertEquals(5, tableRow.getChildCount());
			for (int column = 1; column < 5; column++) {
				MainActivity.DataObject tag = (MainActivity.DataObject) button(row, column).getTag();
				assertEquals(sounds[row].getName(), tag.soundName);
			}
			// The play and ringtone buttons of a row carry distinct tag objects, even though both
			// name the same sound.
			assertNotSame(button(row, 1).getTag(), button(row, 2).getTag());
		}
		assertEquals("Classic Bell", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText());
		assertEquals("Sci-Fi Alarm", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText());
		assertEquals(R.raw.scifi_alarm, ((MainActivity.DataObject) button(1, 1).getTag()).resourceId);
		assertEquals(R.drawable.play, image(button(0, 1)));
		assertEquals(R.drawable.ringtone, image(button(0, 2)));
		assertEquals(R.drawable.alarm, image(button(0, 3)));
		assertEquals(R.drawable.notif, image(button(0, 4)));
		// Setup alone accounts for one banner load and one interstitial show.
		assertEquals(1, logs("AdView", "loadAd"));
		assertEquals(1, logs("InterstitialAd", "show"));
	}

	/**
	 * Reads PlaceholderFragment's static mPlayer by reflection; get(null) works only because the
	 * field is static, and it yields whichever player was assigned last.
	 */
	private static MediaPlayer player() throws Exception {
		Field field = MainActivity.PlaceholderFragment.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	@Test
	public void playButtonPreviewsLoopingAndStops() throws Exception {
		// Gives every data source a 400 ms duration with zero preparation delay, so the shadow
		// player prepares and starts without scheduler steps.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		button(0, 1).performClick();
		MediaPlayer first = player();
		assertTrue(first.isPlaying());
		assertTrue(first.isLooping());
		assertEquals(R.drawable.pause, image(button(0, 1)));

		// Clicking another row's play must release the first player (state END), not just pause
		// it, and must reset row 0's icon.
		button(1, 1).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.play, image(button(0, 1)));
		assertEquals(R.drawable.pause, image(button(1, 1)));

		// A second click on the playing row stops it, but the same player object stays in mPlayer.
		button(1, 1).performClick();
		MediaPlayer second = player();
		assertFalse(second.isPlaying());
		assertEquals(R.drawable.play, image(button(1, 1)));

		// Playing again after a stop releases the stopped player; leaving the screen releases the last.
		button(0, 1).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		MediaPlayer third = player();
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
	}

	/**
	 * Clicks the button, then checks three results: the raw sound copied byte for byte to
	 * iPhoneRingtones/Audio/<field name>.ogg on external storage, a media store insert describing
	 * that file, and the default for type pointing at the inserted row. For row 1 the file is
	 * iPhoneRingtones/Audio/scifi_alarm.ogg.
	 */
	private void assertToneSet(int row, int column, int type, String flag, String title, String toast) throws Exception {
		button(row, column).performClick();
		// Uses row as an index into R.raw's fields, relying on the same field order the table
		// uses.
		Field raw = R.raw.class.getDeclaredFields()[row];
		File copy = new File(Environment.getExternalStorageDirectory(), "iPhoneRingtones/Audio/" + raw.getName() + ".ogg");
		byte[] sound;
		try (InputStream in = activity.getResources().openRawResource(raw.getInt(null))) {
			sound = in.readAllBytes();
		}
		assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));

		ShadowContentResolver resolver = shadowOf(MainActivity.context.getContentResolver());
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		// Only the latest insert is checked, so earlier inserts in the same test do not matter.
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(sound.length, (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
		assertEquals("Ringtones", values.getAsString(MediaStore.Audio.Media.ARTIST));
		// The flag named by flag must be true and the other two present and false; a missing key
		// gives null from getAsBoolean, which does not equal false.
		for (String each : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION}) {
			assertEquals(each.equals(flag), values.getAsBoolean(each));
		}
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		// The id is parsed from tone itself, so this checks that the default is the insert URI
		// plus "/" and a numeric row id, e.g. the insert URI with /7 appended.
		assertEquals(inserts.get(inserts.size() - 1).getUri() + "/" + ContentUris.parseId(tone), tone.toString());
		// E.g. "Alarm tone changed to " plus "Classic Bell" plus "!".
		assertEquals(toast + title + "!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneButtonSetsDefaultRingtone() throws Exception {
		// A copy that cannot be written registers nothing and changes no default.
		File blocked = new File(Environment.getExternalStorageDirectory(), "iPhoneRingtones/Audio/classic_bell.ogg");
		// A directory at the copy's path makes the file write fail; mkdirs returning true proves
		// nothing was there before.
		assertTrue(blocked.mkdirs());
		button(0, 2).performClick();
		assertTrue(shadowOf(MainActivity.context.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNull(ShadowToast.getTextOfLatestToast());

		// Row 1 has no blocking directory, so its ringtone is set normally in the same activity.
		assertToneSet(1, 2, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Sci-Fi Alarm", "Ringtone changed to ");
	}

	@Test
	public void alarmButtonSetsDefaultAlarm() throws Exception {
		assertToneSet(0, 3, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Classic Bell", "Alarm tone changed to ");
	}

	@Test
	public void notificationButtonSetsDefaultNotification() throws Exception {
		assertToneSet(2, 4, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Soft Chime", "Notification tone changed to ");
	}

	/** A media store that refuses the first insert, as one that already holds the title may. */
	public static class RefusingFirstInsert extends ContentProvider {
		/**
		 * Counts insert calls so that only the first returns null.
		 */
		private int inserts;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Post-increment tests the old count: the first call sees 0 and gets null, the second
			// sees 1 and gets the requested URI with id 7.
			return inserts++ == 0 ? null : ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public int delete(Uri uri, String where, String[] selectionArgs) {
			// Reports one row deleted whatever the selection; the test inspects only the recorded
			// delete statement.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void refusedInsertDeletesSameTitleAndRetries() {
		// Registers this provider for the "media" authority, so MediaStore URIs reach it.
		Robolectric.setupContentProvider(RefusingFirstInsert.class, "media");
		button(1, 2).performClick();
		ShadowContentResolver resolver = shadowOf(MainActivity.context.getContentResolver());
		// Two inserts: the refused one and the retry after the delete.
		assertEquals(2, resolver.getInsertStatements().size());
		ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
		// The delete matches rows by the sound's display title, passed as a bound argument rather
		// than put into the where text.
		assertEquals(MediaStore.MediaColumns.TITLE + "=?", delete.getWhere());
		assertArrayEquals(new String[]{"Sci-Fi Alarm"}, delete.getSelectionArgs());
		// The default ringtone comes from the retry, id 7, under the same URI the delete used.
		assertEquals(ContentUris.withAppendedId(delete.getUri(), 7),
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Returns null if the inflated toolbar menu has no action_settings item.
	 */
	private MenuItem settingsItem() {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(R.id.action_settings);
	}

	@Test
	public void settingsItemOpensStorePage() {
		assertTrue(activity.onOptionsItemSelected(settingsItem()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.valnolin.ringtones"), intent.getData());
		// Masking lets the intent carry other flags as well; only these three must all be set.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		assertEquals(flags, intent.getFlags() & flags);
	}

	@Test
	public void settingsItemFallsBackToWebPageWithoutStore() {
		// A browser that handles only http VIEW intents, so nothing resolves the market scheme.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		packageManager.addIntentFilterForActivity(browser, web);
		// With checkActivities on, startActivity throws for intents no registered activity
		// resolves, so the market intent fails and the web fallback must run.
		shadowOf(activity.getApplication()).checkActivities(true);

		assertTrue(activity.onOptionsItemSelected(settingsItem()));
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.valnolin.ringtones"),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void interstitialLoadsAtStartThenEveryThirdClick() {
		assertEquals(1, logs("InterstitialAd", "loadAd"));
		button(0, 2).performClick();
		button(0, 3).performClick();
		assertEquals(1, logs("InterstitialAd", "loadAd"));
		button(0, 4).performClick();
		assertEquals(2, logs("InterstitialAd", "loadAd"));
		assertEquals(2, logs("InterstitialAd", "show"));
	}

	@Test
	public void toTitleCaseFollowsItsJavadoc() {
		assertNull(MainActivity.toTitleCase(null));
		assertEquals("Hello  World", MainActivity.toTitleCase("hELLO  wORLD"));
		assertEquals(" \tSoft\nChime ", MainActivity.toTitleCase(" \tsOFT\nchime "));
	}
}
