/*
 * Each playlist job is run against each of the four manager classes. Reflection covers the names
 * that differ between them: the static get/set pair for the current playlist, the status query,
 * the loading query and the load-intent factory. Every test hands intents straight to
 * onHandleIntent and gathers two records: the local broadcasts sent, and a status line written
 * each time the manager stores a preference. It then compares both records with the expected
 * sequences. setUp clears the static current playlist and AudioService.playlist, so no playlist
 * leaks from one run into the next.
 */
package com.draterio.djgoyangmamamudaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Runs each playlist job on each of the four managers, as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extras prefix is the same for every manager, while action and broadcast names use the
	 * per-manager prefix.
	 */
	private static final String EXTRA = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row gives the manager class, the id used in its action prefix, the suffix of its
		// static get/set playlist methods, and the names of its status query, its loading query
		// and its load-intent factory. "{0}" names each run after the class.
		return Arrays.asList(new Object[][] {
				{ AudioplayerPlaylistManager.class, "Audioplayer_1588316647_a6fd4eec37", "LoadedPlaylist", "getStatus", "isLoading", "loadIntent" },
				{ Audioplayer_1588316641_9acfca6ebf_PlaylistManager.class, "Audioplayer_1588316641_9acfca6ebf", "CurrentPlaylist", "getStatus", "isLoadingOrExpanding", "createLoadIntent" },
				{ Audioplayer_1588316647_d72f87c606_PlaylistManager.class, "Audioplayer_1588316647_d72f87c606", "CurrentPlaylist", "getStatus", "isLoadingOrExpanding", "createLoadIntent" },
				{ Audioplayer_1588356159_888c5ce610_PlaylistManager.class, "Audioplayer_1588356159_888c5ce610", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "createLoadIntent" } });
	}

	private final Class<? extends IntentService> managerClass;
	private final String prefix;
	private final String playlistAccessor;
	private final String statusQuery;
	private final String loadingQuery;
	private final String loadIntentHelper;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/** Each stored status, with what isLoading(OrExpanding), isExpanding and isSavingOrExpanding answered then. */
	private final List<String> statuses = new ArrayList<>();
	private IntentService manager;

	public PlaylistManagerTest(Class<? extends IntentService> managerClass, String id, String playlistAccessor,
			String statusQuery, String loadingQuery, String loadIntentHelper) {
		this.managerClass = managerClass;
		// For the first row this gives
		// "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316647_a6fd4eec37.PlaylistManager.".
		this.prefix = "com.draterio.djgoyangmamamudaoffline." + id + ".PlaylistManager.";
		this.playlistAccessor = playlistAccessor;
		this.statusQuery = statusQuery;
		this.loadingQuery = loadingQuery;
		this.loadIntentHelper = loadIntentHelper;
	}

	@Before
	public void setUp() throws Exception {
		setCurrent(null);
		AudioService.playlist = null;
		manager = Robolectric.buildService(managerClass).create().get();
		IntentFilter filter = new IntentFilter();
		// Intents that carry the default category can match only if the filter lists it. Intents
		// with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The managers commit each status on this thread, so the listener sees every one as it is set.
		SharedPreferences prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * The listener is kept in a field because SharedPreferences holds its listeners weakly, and a
	 * listener with no other reference could be collected and stop reporting.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener listener = this::onStatusStored;

	private void onStatusStored(SharedPreferences prefs, String key) {
		try {
			// This records lines such as "LOADING true false false": the status, then the loading,
			// isExpanding and isSavingOrExpanding answers.
			statuses.add(query(statusQuery) + " " + query(loadingQuery) + " " + query("isExpanding") + " " + query("isSavingOrExpanding"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private Object query(String name) throws Exception {
		// The queries are static and take a ContextWrapper, so they are invoked with a null
		// target.
		return managerClass.getDeclaredMethod(name, ContextWrapper.class).invoke(null, app);
	}

	private Playlist current() throws Exception {
		// This calls the static getter, getLoadedPlaylist or getCurrentPlaylist according to the
		// row.
		return (Playlist) managerClass.getDeclaredMethod("get" + playlistAccessor).invoke(null);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		managerClass.getDeclaredMethod("set" + playlistAccessor, Playlist.class).invoke(null, playlist);
	}

	/** Hands an intent to the manager's worker, then lets the broadcasts arrive. */
	private Intent handle(Intent intent) throws Exception {
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		// onHandleIntent is protected in IntentService, so it must be made accessible before it is
		// invoked.
		onHandleIntent.setAccessible(true);
		// Clearing first means each handle call sees only its own broadcasts and statuses.
		broadcasts.clear();
		statuses.clear();
		onHandleIntent.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last broadcast, or null if none was sent.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Intent action(String name) {
		// This is an explicit intent to the manager class, with an action such as the prefix
		// followed by "action.LOAD".
		return new Intent(prefix + "action." + name, null, app, managerClass);
	}

	private Intent expandIntent(String filename) {
		// The resource ids of four parallel string arrays, one entry per track.
		// SAVE_AFTER_EXPANDING makes a SAVE follow the EXPAND, which shows up as PLAYLIST_SAVED
		// after PLAYLIST_EXPANDED.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(String filename) throws Exception {
		return (Intent) managerClass.getDeclaredMethod(loadIntentHelper, Context.class, String.class).invoke(null, app, filename);
	}

	private List<String> actions() {
		List<String> result = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Stripping the prefix and "broadcast." leaves short names such as "PLAYLIST_LOADED".
			result.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
		}
		return result;
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesAndTheNextStartLoadsIt() throws Exception {
		// These playback settings must survive both the expand and the later reload from the file.
		Playlist playlist = new Playlist("player", "Player");
		playlist.currentIndex = 2;
		playlist.shuffle = true;
		playlist.repeat = true;
		playlist.currentPosition = 1500;
		setCurrent(playlist);

		handle(expandIntent("player.json"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals("player", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// During SAVING only isSavingOrExpanding answers true, and every answer is false once
		// EXPANDED or SAVED is stored.
		assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
				"SAVING false false true", "SAVED false false false"), statuses);
		Playlist expanded = current();
		assertEquals(3, expanded.tracks.size());
		assertEquals("Track 2", expanded.tracks.get(1).title);
		assertEquals("/sdcard/Music/track_02.mp3", expanded.tracks.get(1).path);
		assertEquals("Second track", expanded.tracks.get(1).description);
		assertEquals("audio/mpeg", expanded.tracks.get(1).type);
		assertEquals(2, expanded.currentIndex);
		assertTrue(expanded.shuffle && expanded.repeat);
		assertEquals(1500, expanded.currentPosition);
		assertSame(expanded, AudioService.playlist);
		assertTrue(app.getFileStreamPath("player.json").exists());

		// With no current playlist, the reloaded one can only have come from the file.
		setCurrent(null);
		Intent loaded = handle(loadIntent("player.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
		assertEquals("player", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("player.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(Arrays.asList("LOADING true false false", "FRESH false false false"), statuses);
		Playlist reloaded = current();
		assertSame(reloaded, AudioService.playlist);
		assertEquals("Player", reloaded.name);
		assertEquals("Track 3", reloaded.tracks.get(2).title);
		assertEquals(2, reloaded.currentIndex);
		assertEquals(1500, reloaded.currentPosition);
		assertTrue(reloaded.shuffle && reloaded.repeat);
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
		setCurrent(new Playlist("mine", "Mine"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), actionsOf(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.json")));
		assertTrue(app.getFileStreamPath("mine.json").exists());

		// An empty filename fails the save even when a current playlist is set.
		Intent error = handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_SAVING", status(error));
		setCurrent(null);
		error = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.json"));
		assertEquals("ERROR_SAVING", status(error));
		// Expanding with no current playlist fails too.
		assertEquals("ERROR_EXPANDING", status(handle(expandIntent("mine.json"))));
	}

	private List<String> actionsOf(Intent intent) throws Exception {
		handle(intent);
		return actions();
	}

	@Test
	public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
		Intent notLoaded = handle(loadIntent("missing.json"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("NOT_FOUND", status(notLoaded));
		// A missing file leaves the current playlist unset.
		assertEquals(null, current());

		setCurrent(new Playlist("old", "Old"));
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
		setCurrent(null);
		// Sleeping ensures more than the 1 ms MAX_AGE_MILLISECS has passed since the save, so the
		// load must report STALE.
		Thread.sleep(5);
		Intent stale = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("STALE", status(stale));
		assertEquals(null, current());

		try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// Content that is not a saved playlist gives ERROR_LOADING rather than a not-loaded
		// broadcast.
		assertEquals("ERROR_LOADING", status(handle(loadIntent("broken.json"))));

		Intent error = handle(loadIntent(""));
		// An empty filename is sent as the general ERROR broadcast, not as PLAYLIST_NOT_LOADED.
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("ERROR_LOADING", status(error));
	}

	@Test
	public void cancelEndsLaterLoadsAndExpansions() throws Exception {
		setCurrent(new Playlist("player", "Player"));
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "player.json"));
		// CANCEL is sent through onStartCommand, where a start arrives, rather than to
		// onHandleIntent. Jobs handled after it then report cancellation.
		manager.onStartCommand(action("CANCEL"), 0, 1);

		Intent cancelled = handle(loadIntent("player.json"));
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("CANCELLED_LOADING", status(cancelled));
		handle(expandIntent("player.json"));
		assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
		// A cancelled expand still names the playlist it was for.
		assertEquals("player", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}
}
