/*
 * Robolectric tests that open each track-list screen and stand in for the Android host by handing
 * every service intent the screen starts to the matching playlist manager, one intent per handOn
 * call, in the order they were started. From there the tests check the rows the screen shows and
 * that a saved playlist is reused on the next start. They also check that tapping a track shows a
 * progress dialog, keeps the screen on, and then shows either an info dialog or a toast. A last
 * group checks how many grid columns the list uses on phone and tablet sizes.
 */
package com.draterio.djgoyangmamamudaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * The one application that every screen and service here shares: its files directory holds the
	 * saved playlists, and its shadow records the service starts that handOn consumes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The host's part: hands the service intent the screen started to that manager. */
	private void handOn() {
		// Each call takes the oldest service start not yet taken, so a test must call handOn
		// exactly once for every start it expects, in order.
		Intent intent = shadowOf(app).getNextStartedService();
		// Intents for AudioplayerPlaylistManager go to it, and every other intent goes to the
		// 888c5ce610 manager.
		if (intent.getComponent().getClassName().equals(AudioplayerPlaylistManager.class.getName())) {
			// onHandleIntent runs here on the test thread, in place of the IntentService worker
			// thread, so the job is finished when this returns.
			Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildService(Audioplayer_1588356159_888c5ce610_PlaylistManager.class, intent).create().get()
					.onHandleIntent(intent);
		}
		// Idling the main looper delivers the manager's broadcasts, so the screen has reacted
		// before the next step starts, perhaps by starting another service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep, about 5 seconds in all, and idles the main looper
	 * each time so results posted from background work get run; if the condition is still false
	 * after that, the test fails.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Joins the text of each attached list row, each followed by ';', for example "Track 1;Track
	 * 2;Track 3;". Every row must be a TextView.
	 */
	private static String titles(TrackListActivity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.tracks);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.append(((TextView) list.getChildAt(i)).getText()).append(';');
		}
		return titles.toString();
	}

	private void opensExpandedThenLoaded(Class<? extends TrackListActivity> screen) {
		// On this first open no playlist file exists yet, so the screen needs two hand-ons, and
		// the second open needs only one.
		ActivityController<? extends TrackListActivity> first = Robolectric.buildActivity(screen).setup();
		handOn(); // LOAD: none saved yet
		handOn(); // EXPAND from the string arrays, then SAVE
		assertEquals("Track 1;Track 2;Track 3;", titles(first.get()));
		first.destroy();
		ActivityController<? extends TrackListActivity> next = Robolectric.buildActivity(screen).setup();
		handOn(); // LOAD: the saved one
		// No further start means the saved file was loaded without another EXPAND.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Track 1;Track 2;Track 3;", titles(next.get()));
		next.destroy();
	}

	@Test
	public void audioplayerActivityOpens() {
		opensExpandedThenLoaded(AudioplayerActivity.class);
	}

	@Test
	public void a6fd4eec37Opens() {
		opensExpandedThenLoaded(Audioplayer_1588316647_a6fd4eec37.class);
	}

	@Test
	public void s888c5ce610Opens() {
		opensExpandedThenLoaded(Audioplayer_1588356159_888c5ce610.class);
	}

	@Test
	public void screensSharingAManagerTakeOnlyTheirOwnBroadcasts() {
		// Both screens are opened before any intent is handed on, so each screen also receives the
		// broadcasts meant for the other.
		ActivityController<AudioplayerActivity> launcher = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		ActivityController<Audioplayer_1588316647_a6fd4eec37> other = Robolectric
				.buildActivity(Audioplayer_1588316647_a6fd4eec37.class).setup();
		for (int i = 0; i < 4; i++) {
			handOn(); // the two LOADs, each answered by one EXPAND, of the screen whose playlist is not saved
		}
		assertNull(shadowOf(app).getNextStartedService());
		// Both files exist only if each screen answered the not-loaded broadcast for its own file
		// with its own EXPAND and SAVE.
		assertTrue(new File(app.getFilesDir(), launcher.get().playlistFile).exists());
		assertTrue(new File(app.getFilesDir(), other.get().playlistFile).exists());
		launcher.destroy();
		other.destroy();
	}

	/** Opens the screen on a saved playlist of these tracks, titled A, B, C... */
	private ActivityController<? extends TrackListActivity> openOn(Class<? extends TrackListActivity> screen,
			String... paths) throws Exception {
		// The activity is built but not yet created, so its playlistFile can be read and the file
		// written before the screen's first LOAD.
		ActivityController<? extends TrackListActivity> controller = Robolectric.buildActivity(screen);
		AudioItem[] tracks = new AudioItem[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// Titles run 'A' + i, so three paths are titled A, B and C. Each has a blank
			// description and the type audio/mpeg.
			tracks[i] = new AudioItem(String.valueOf((char) ('A' + i)), paths[i], "", "audio/mpeg");
		}
		new Playlist.PlaylistStorage(new Playlist("saved", "Saved", Arrays.asList(tracks)))
				.save(app, controller.get().playlistFile);
		// setup creates, starts and resumes the screen, and that starts the LOAD handed on next.
		controller.setup();
		handOn(); // LOAD
		return controller;
	}

	private File tagged(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		// An empty file is enough for it to exist. The shadow retriever supplies the tags for its
		// path.
		new FileOutputStream(file).close();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
		return file;
	}

	/** Taps track i: dialog 3 shows, the screen kept on, till the screen removes it; returns dialog 2's text, if shown. */
	private static String tapForInfo(TrackListActivity screen, int i) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.tracks);
		list.getChildAt(i).performClick();
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		await(() -> shadowOf(screen).getDialogById(3) == null);
		Dialog info = ShadowDialog.getLatestDialog();
		// If the progress dialog is still the latest one, no dialog 2 followed, and null is
		// returned.
		if (info instanceof ProgressDialog) { // dialog 3 was the last shown: no dialog 2
			return null;
		}
		assertTrue(info.isShowing());
		// The keep-screen-on flag must be cleared again once the info is shown.
		assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
		info.dismiss();
		return text;
	}

	/** A tagged file, then a non-local track (blank tags, not the last track's), then a missing file. */
	private TrackListActivity showsTrackInfo(Class<? extends TrackListActivity> screen, String tagShown)
			throws Exception {
		// This file is never created, so the third track cannot be read.
		File missing = new File(app.getFilesDir(), "missing.mp3");
		ActivityController<? extends TrackListActivity> controller = openOn(screen, tagged("tagged.mp3").getPath(),
				"content://media/external/audio/media/7", missing.getPath());
		TrackListActivity activity = controller.get();
		String info = tapForInfo(activity, 0);
		assertTrue(info, info.startsWith("Name: A\n") && info.contains(tagShown) && info.contains("Singer")
				&& info.contains("Record") && info.endsWith("tagged.mp3"));
		info = tapForInfo(activity, 1);
		assertTrue(info, info.startsWith("Name: B\n") && !info.contains("Singer")
				&& info.endsWith("Path: content://media/external/audio/media/7"));
		assertNull(tapForInfo(activity, 2));
		// When the file is missing, a toast replaces the info dialog.
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		controller.destroy();
		// The destroyed activity is returned so the caller can still read its trackInfoError.
		return activity;
	}

	@Test
	public void audioplayerActivityShowsTrackInfo() throws Exception {
		AudioplayerActivity screen = (AudioplayerActivity) showsTrackInfo(AudioplayerActivity.class, "Title: Song");
		assertTrue(screen.trackInfoError.contains("missing.mp3"));
	}

	@Test
	public void a6fd4eec37ShowsTrackInfo() throws Exception {
		Audioplayer_1588316647_a6fd4eec37 screen = (Audioplayer_1588316647_a6fd4eec37) showsTrackInfo(
				Audioplayer_1588316647_a6fd4eec37.class, "Title: Song");
		assertTrue(screen.trackInfoError.contains("missing.mp3"));
	}

	@Test
	public void s888c5ce610ShowsTrackInfo() throws Exception {
		Audioplayer_1588356159_888c5ce610 screen = (Audioplayer_1588356159_888c5ce610) showsTrackInfo(
				Audioplayer_1588356159_888c5ce610.class, "Genre: Dangdut");
		assertTrue(screen.trackInfoError.contains("missing.mp3"));
	}

	private static int columnsAfterLayout() {
		// Idling after setup lets layout run. The list needs a non-zero width before its column
		// count means anything.
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.tracks);
		assertTrue(list.getWidth() > 0);
		ViewGroup parent = (ViewGroup) list.getParent(); // detached and attached again: the same columns
		parent.removeView(list);
		parent.addView(list);
		int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
		controller.destroy();
		return columns;
	}

	@Test
	public void gridKeepsBaseColumnsOnPhoneAndNearestToReferenceOnTablet() {
		// With the default qualifiers, the phone case, the column count stays at BASE_SPAN_COUNT.
		assertEquals(TrackListActivity.BASE_SPAN_COUNT, columnsAfterLayout());
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		// the list is 1280 px wide, the reference column 800 / 2 = 400 px: 3 columns of 426 px are nearest
		assertEquals(3, columnsAfterLayout());
	}

	@Test
	public void fileUrisAreLocalUntaggableFilesShowBlankTagsUnreadableOnesFail() throws Exception {
		// This file exists, but the retriever is set to refuse it.
		File notAudio = new File(app.getFilesDir(), "notes.txt");
		new FileOutputStream(notAudio).close();
		// Setting a data source on this path now throws IllegalArgumentException. The screen must
		// still show the track, with blank tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(notAudio.getPath()), new IllegalArgumentException());
		ActivityController<? extends TrackListActivity> controller = openOn(AudioplayerActivity.class,
				Uri.fromFile(tagged("tagged.mp3")).toString(), notAudio.getPath(), app.getFilesDir().getPath());
		AudioplayerActivity screen = (AudioplayerActivity) controller.get();
		assertTrue(tapForInfo(screen, 0).contains("Artist: Singer\n"));
		assertTrue(tapForInfo(screen, 1).contains("Title: \nArtist: \nAlbum: \n"));
		assertNull(tapForInfo(screen, 2)); // a directory: -3
		// For the directory, trackInfoError starts with "unreadable".
		assertTrue(screen.trackInfoError.startsWith("unreadable"));
		controller.destroy();
	}
}
