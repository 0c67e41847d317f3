/*
 * Lists every raw sound resource on a single tabbed page, with buttons to preview each one in a
 * loop or to make it the default ringtone, alarm or notification sound. onCreate wires the
 * toolbar, pager and tabs, stores the base context in the static context field that changeTone and
 * the menu handler read, and creates one interstitial that shows itself as soon as it loads. The
 * fragment builds its rows by reflecting over the fields of R.raw and tags each button with a
 * DataObject holding the resource id and name. Every button click ends in requestNewInterstitial,
 * which uses the static interstitialCount to decide whether to load an ad. Setting a default goes
 * through changeTone: copy the sound to external storage, insert a MediaStore row, then call
 * RingtoneManager.
 */
package com.valnolin.ringtones;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity {

	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so the static requestNewInterstitial can reach it; onCreate must assign it before any
	 * click calls that method.
	 */
	static InterstitialAd mInterstitialAd;
	/**
	 * Starting at 2 makes the first call, from onCreate, load at once and reset the counter to 0;
	 * calls two and three raise it to 1 and 2, so call four loads again.
	 */
	public static int interstitialCount = 2;
	private ViewPager mViewPager;
	/**
	 * Static copy of the base context, set in onCreate; changeTone has no other way to reach a
	 * ContentResolver or resources.
	 */
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = getBaseContext();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		TabLayout tabLayout = findViewById(R.id.tabs);
		// Tab labels come from SectionsPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(mViewPager);

		// Create the InterstitialAd and set the adUnitId.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Showing here means each successful load from requestNewInterstitial puts a
				// full-screen ad up with no separate show step.
				mInterstitialAd.show();
			}

			@Override
			public void onAdClosed() {

			}
		});
		// The counter is still 2 here, so this first call loads an ad.
		requestNewInterstitial();
	}

	// Loads an interstitial on every third call.
	private static void requestNewInterstitial() {
		if (interstitialCount == 2) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
					.build();
			mInterstitialAd.loadAd(adRequest);
			// Reset to 0, not 1, so the next two calls only count up before another load.
			interstitialCount = 0;
		} else {
			interstitialCount++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// This item opens the app's store listing, built from the package name, rather than a
			// settings screen.
			final Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
			// The flags keep the store out of this activity's back stack and open it as its own
			// task.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				// Falls back to the web listing when no installed app handles the market scheme.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies raw resource toneName to external storage as toneName.ogg, registers it in MediaStore
	 * and makes it the system default for toneType, a RingtoneManager TYPE_ constant. toneName
	 * must be an exact raw resource name, because it builds the file name, the resource URI and
	 * the title. Returns false when the copy or the default change fails.
	 */
	public static boolean changeTone(final String toneName, final int toneType) {
		// The result of mkdirs is ignored; if the folder still can't be written, the
		// FileOutputStream below throws and changeTone returns false.
		File folder = new File(Environment.getExternalStorageDirectory(), "/iPhoneRingtones/Audio/");
		if (!folder.exists()) {
			//noinspection ResultOfMethodCallIgnored
			folder.mkdirs();
		}
		final String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		final String sdCardSoundsFolder = sdCardRoot + "/iPhoneRingtones/Audio/";
		// The folder string already ends in a slash, so for toneName "scifi_beep" this gives
		// ".../iPhoneRingtones/Audio//scifi_beep.ogg"; an existing file of that name is
		// overwritten.
		final String newFileName = sdCardSoundsFolder + "/" + toneName + ".ogg";
		File file = new File(newFileName);
		// Addresses the raw resource by name, so toneName has to match an R.raw field exactly.
		Uri mUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + toneName);

		ContentResolver mCr = context.getContentResolver();
		AssetFileDescriptor soundFile = null;
		try {
			soundFile = mCr.openAssetFileDescriptor(mUri, "r");
		} catch (FileNotFoundException e) {
			//do nothing
		}
		try {
			// Copies in 1024-byte chunks, writing only the i bytes actually read, until read
			// returns -1 at end of stream.
			byte[] readData = new byte[1024];
			FileInputStream fis = soundFile.createInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			int i = fis.read(readData);
			while (i != -1) {
				fos.write(readData, 0, i);
				i = fis.read(readData);
			}
			fos.close();
			fis.close();
			soundFile.close();
		} catch (IOException e) {
			// Returning here leaves MediaStore and the current default untouched.
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// Title transform: "scifi_laser_blast" becomes "scifi laser blast", then "Scifi Laser
		// Blast", then "Sci-Fi Laser Blast"; the same chain appears in the delete, the toasts and
		// the row labels and must stay identical for the delete to match.
		values.put(MediaStore.MediaColumns.TITLE, toTitleCase(toneName.replace("_", " ")).replace("Scifi", "Sci-Fi"));
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
		// For the three TYPE_ constants the click handlers pass, exactly one of these three flags
		// is true.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, (toneType == RingtoneManager.TYPE_RINGTONE));
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (toneType == RingtoneManager.TYPE_NOTIFICATION));
		values.put(MediaStore.Audio.Media.IS_ALARM, (toneType == RingtoneManager.TYPE_ALARM));
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		// Picks the audio content URI for the storage volume that holds this path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri newUri = mCr.insert(uri, values);
		// A null insert is treated as a clash with an existing row, which is deleted by title
		// before retrying once.
		if (newUri == null) {
			String where = MediaStore.MediaColumns.TITLE + "=?";
			String[] selectionArgs = {toTitleCase(toneName.replace("_", " ")).replace("Scifi", "Sci-Fi")};
			// The match is on title alone, so any audio row on that volume with this title is
			// removed, not only the one for this file.
			mCr.delete(uri, where, selectionArgs);
			newUri = mCr.insert(uri, values);
		}
		// Any Throwable is printed and reported as false, so the click handlers show no toast.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(context, toneType, newUri);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Upper-cases the first non-whitespace character of each whitespace-separated word and
	 * lower-cases the rest, keeping whitespace as is: "sci FI  beep" becomes "Sci Fi  Beep". Null
	 * gives null and "" gives "".
	 */
	public static String toTitleCase(final String input) {
		if (input == null)
			return null;

		final StringBuilder titleCase = new StringBuilder(input);

		// True at the start and after any whitespace, so leading or repeated spaces are skipped
		// until the next word starts.
		boolean nextTitleCase = true;

		for (int i = 0, len = titleCase.length(); i < len; i++) {
			char c = titleCase.charAt(i);

			if (nextTitleCase) {
				if (!Character.isWhitespace(c)) {
					titleCase.setCharAt(i, Character.toTitleCase(c));
					nextTitleCase = false;
				}
			} else {
				if (Character.isWhitespace(c)) {
					nextTitleCase = true;
				} else {
					titleCase.setCharAt(i, Character.toLowerCase(c));
				}
			}
		}
		return titleCase.toString();
	}

	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";
		Field[] fields;
		/**
		 * The preview button clicked last in this fragment; null until the first click, which is
		 * how the first-play branch is chosen.
		 */
		ImageButton lastButton = null;
		/**
		 * Static, so one player is shared by all instances of this fragment and only one preview
		 * plays at a time.
		 */
		private static MediaPlayer mPlayer;
		public View.OnClickListener ClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton b = (ImageButton) v;
				DataObject selected_item = (DataObject) v.getTag();
				if (lastButton == null) {
					b.setImageResource(R.drawable.pause);
					mPlayer = MediaPlayer.create(v.getContext(), selected_item.resourceId);
					mPlayer.setLooping(true);
					mPlayer.start();
				} else {
					// After a same-button stop the player is stopped but not released; the next
					// click lands in the not-playing branch, which releases it.
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
						// Reference comparison works because every button gets its own DataObject,
						// so equal tags mean the same button.
						if (lastButton.getTag() == b.getTag()) {
							lastButton.setImageResource(R.drawable.play);
							b.setImageResource(R.drawable.play);
						} else {
							lastButton.setImageResource(R.drawable.play);
							b.setImageResource(R.drawable.pause);
							mPlayer.release();
							mPlayer = MediaPlayer.create(v.getContext(), selected_item.resourceId);
							mPlayer.setLooping(true);
							mPlayer.start();
						}
					} else {
						lastButton.setImageResource(R.drawable.play);
						b.setImageResource(R.drawable.pause);
						mPlayer.release();
						mPlayer = MediaPlayer.create(v.getContext(), selected_item.resourceId);
						mPlayer.setLooping(true);
						mPlayer.start();
					}
				}
				lastButton = b;
				// Preview taps count toward the interstitial counter just like tone changes.
				requestNewInterstitial();
			}
		};
		/**
		 * Sets the default of one type and confirms it with a toast when that succeeded. The title
		 * uses the same transformation as the MediaStore entry.
		 */
		public View.OnClickListener NotificationToneClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				DataObject selected_item = (DataObject) v.getTag();
				if (changeTone(selected_item.soundName, RingtoneManager.TYPE_NOTIFICATION))
					Toast.makeText(getActivity(), "Notification tone changed to " + toTitleCase(selected_item.soundName.replace("_", " ")).replace("Scifi", "Sci-Fi") + "!", Toast.LENGTH_LONG).show();
				requestNewInterstitial();
			}
		};
		/**
		 * Same flow as the notification listener, with the alarm type.
		 */
		public View.OnClickListener AlarmToneClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				DataObject selected_item = (DataObject) v.getTag();
				if (changeTone(selected_item.soundName, RingtoneManager.TYPE_ALARM))
					Toast.makeText(getActivity(), "Alarm tone changed to " + toTitleCase(selected_item.soundName.replace("_", " ")).replace("Scifi", "Sci-Fi") + "!", Toast.LENGTH_LONG).show();
				requestNewInterstitial();
			}
		};
		/**
		 * Same flow again, with the ringtone type.
		 */
		public View.OnClickListener RingToneClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				DataObject selected_item = (DataObject) v.getTag();
				if (changeTone(selected_item.soundName, RingtoneManager.TYPE_RINGTONE))
					Toast.makeText(getActivity(), "Ringtone changed to " + toTitleCase(selected_item.soundName.replace("_", " ")).replace("Scifi", "Sci-Fi") + "!", Toast.LENGTH_LONG).show();
				requestNewInterstitial();
			}
		};

		/**
		 * The 1-based page number goes into the argument bundle so it survives re-creation of the
		 * fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			// Initializes the ads SDK each time this view is created, before the banner below
			// loads.
			MobileAds.initialize(rootView.getContext(),
					"ca-app-pub-0000000000000000~0000000000");

			AdView mAdView = rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			TableLayout tl = rootView.findViewById(R.id.tblRingtones);
			// Serves only as the receiver for Field.getInt, which ignores it for the static fields
			// of R.raw.
			final R.raw playableResources = new R.raw();
			// Rows follow the order getDeclaredFields returns, which Java does not guarantee to be
			// alphabetical.
			fields = R.raw.class.getDeclaredFields();
			// One row per raw sound resource
			for (int i = 0; i < fields.length; i++) {
				TableRow tr = new TableRow(rootView.getContext());
				tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView tv = new TextView(rootView.getContext());
				tv.setText(toTitleCase(fields[i].getName().replace("_", " ")).replace("Scifi", "Sci-Fi"));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tr.addView(tv);

				ImageButton btnGreen = new ImageButton(rootView.getContext());
				btnGreen.setImageResource(R.drawable.play);
				btnGreen.setLayoutParams(lp);

				btnGreen.setOnClickListener(ClickListener);
				btnGreen.setBackgroundColor(Color.TRANSPARENT);
				// If reading the field fails, the button is left without a tag.
				try {
					DataObject dao = new DataObject();
					dao.soundName = fields[i].getName();
					dao.resourceId = fields[i].getInt(playableResources);
					btnGreen.setTag(dao);
				} catch (Exception ex) {
				}
				tr.addView(btnGreen);

				ImageButton btnRing = new ImageButton(rootView.getContext());
				btnRing.setImageResource(R.drawable.ringtone);
				btnRing.setLayoutParams(lp);

				// The ringtone, alarm and notification buttons pass the same DataObject contents
				// to their listeners, which differ only in tone type.
				btnRing.setOnClickListener(RingToneClickListener);
				btnRing.setBackgroundColor(Color.TRANSPARENT);
				try {
					DataObject dao = new DataObject();
					dao.soundName = fields[i].getName();
					dao.resourceId = fields[i].getInt(playableResources);
					btnRing.setTag(dao);
				} catch (Exception ex) {
				}
				tr.addView(btnRing);

				ImageButton btnAlarm = new ImageButton(rootView.getContext());
				btnAlarm.setImageResource(R.drawable.alarm);
				btnAlarm.setLayoutParams(lp);

				btnAlarm.setOnClickListener(AlarmToneClickListener);
				btnAlarm.setBackgroundColor(Color.TRANSPARENT);
				try {
					DataObject dao = new DataObject();
					dao.soundName = fields[i].getName();
					dao.resourceId = fields[i].getInt(playableResources);
					btnAlarm.setTag(dao);
				} catch (Exception ex) {
				}
				tr.addView(btnAlarm);

				ImageButton btnNotif = new ImageButton(rootView.getContext());
				btnNotif.setImageResource(R.drawable.notif);
				btnNotif.setLayoutParams(lp);

				btnNotif.setOnClickListener(NotificationToneClickListener);
				btnNotif.setBackgroundColor(Color.TRANSPARENT);
				try {
					DataObject dao = new DataObject();
					dao.soundName = fields[i].getName();
					dao.resourceId = fields[i].getInt(playableResources);
					btnNotif.setTag(dao);
				} catch (Exception ex) {
				}
				tr.addView(btnNotif);

				// Each row holds a label and four buttons: preview, ringtone, alarm, notification.
				tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return rootView;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The player is static, so it would otherwise keep playing after the page is gone.
			if (mPlayer != null) {
				// Clearing the field lets a new fragment, whose lastButton starts null, create a
				// fresh player on its first click.
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	/**
	 * Inner class; it creates one PlaceholderFragment per page.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Only position 0 is ever created, so the strip shows one tab.
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			// Any position other than 0 or 1 gets a null title.
			switch (position) {
				case 0:
					title = "LATEST RINGTONES";
					break;
				case 1:
					title = "ALERT TONES";
					break;
			}
			return title;
		}
	}

	/**
	 * Tag payload for each button: resourceId feeds MediaPlayer.create, soundName feeds changeTone
	 * and the toast text.
	 */
	static class DataObject {
		public int resourceId;
		public String soundName;
	}
}
