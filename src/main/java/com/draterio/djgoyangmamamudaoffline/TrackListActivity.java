/*
 * Runs a shared list screen. onCreate registers a local receiver and asks the playlist manager
 * service to load this screen's file. The manager's broadcasts then either fill the adapter or,
 * when nothing was loaded, set an empty playlist and ask the manager to expand and save one. The
 * loaded playlist lives in the manager's static state, and the adapter shares its track list.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * What the three player screens share: the track list in a ColumnGridLayoutManager grid, filled
 * from the playlist their manager loads (or, when none is saved yet, expands from the app's string
 * arrays and saves), and dialogs 3 (loading) and 2 (track info). A tap on a track shows dialog 3,
 * keeps the screen on and hands the track to the screen's loadTrackInfo. The manager is
 * AudioplayerPlaylistManager unless a screen overrides the five methods that name it.
 */
abstract class TrackListActivity extends Activity {
	static final int BASE_SPAN_COUNT = 2;

	/**
	 * Uses the concrete subclass's simple name, so each screen has its own id and file: a subclass
	 * named Foo uses id Foo and file Foo.json.
	 */
	final String playlistId = getClass().getSimpleName();
	final String playlistFile = playlistId + ".json";
	private final TrackAdapter adapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// two screens share AudioplayerPlaylistManager's broadcasts: each takes only its own
			if (!playlistFile.equals(intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME))
					&& !playlistId.equals(intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID))) {
				// Returns only when both extras differ, so a match on either the file or the id is
				// enough to accept the broadcast.
				return;
			}
			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// Sets an empty playlist named after the screen's title, then asks the manager to
				// expand the string arrays and save the result.
				setPlaylist(new Playlist(playlistId, getTitle().toString()));
				startService(expandIntent());
			} else {
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED both land here. The adapter shares the
				// loaded playlist's list rather than copying it.
				adapter.tracks = getPlaylist().tracks;
				adapter.notifyDataSetChanged();
			}
		}
	};

	abstract void loadTrackInfo(AudioItem item);

	String getActionPrefix() {
		return AudioplayerPlaylistManager.getPrefix();
	}

	Class<?> getPlaylistManager() {
		return AudioplayerPlaylistManager.class;
	}

	Intent loadIntent(String filename) {
		return AudioplayerPlaylistManager.loadIntent(this, filename);
	}

	Playlist getPlaylist() {
		return AudioplayerPlaylistManager.getLoadedPlaylist();
	}

	void setPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
		tracks.setAdapter(adapter);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// Registered before the load is started, so the receiver already exists when the manager
		// replies.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(loadIntent(playlistFile));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate. Without it, the process-wide broadcast manager
		// would keep a reference to the destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** The four managers read the same extra keys, AudioplayerPlaylistManager's. */
	private Intent expandIntent() {
		// An explicit intent to the screen's manager class, with the action under that manager's
		// prefix. The extras carry resource ids, not the strings themselves.
		Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManager());
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, playlistFile);
		// Asks the manager to write the expanded playlist to playlistFile, so the next onCreate
		// finds it with load.
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	void stopScreenBacklightOverride() {
		// Undoes the keep-screen-on flag that a track tap sets.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void startBackgroundService() {
		startService(new Intent(this, AudioService.class));
	}

	void stopBackgroundService() {
		stopService(new Intent(this, AudioService.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are plain numbers shared with subclasses: 3 while track info loads, 2 for its
		// result.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.loading_track_info);
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			// a message now, so that onPrepareDialog has a message view to fill; removed once
			// closed, so that each opening is made and prepared anew from the screen's fields
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(2);
				}
			});
			return dialog;
		}
		// Other ids go to Activity's default handling.
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements View.OnClickListener {
		/**
		 * Starts empty so the grid shows nothing until a playlist broadcast arrives.
		 */
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			// One listener, the adapter itself, serves every row; each row's tag says which track
			// it shows.
			view.setOnClickListener(this);
			// ViewHolder is abstract, so an empty anonymous subclass is created.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(tracks.get(position).title);
			// The track is stored on the view so onClick can recover it without looking up a
			// position.
			holder.itemView.setTag(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public void onClick(View view) {
			// Shows the loading dialog and keeps the screen on before the subclass's loadTrackInfo
			// receives the tapped track.
			showDialog(3);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			loadTrackInfo((AudioItem) view.getTag());
		}
	}
}
