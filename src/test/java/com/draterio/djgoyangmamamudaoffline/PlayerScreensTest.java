package com.draterio.djgoyangmamamudaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The host's part: hands the service intent the screen started to that manager. */
	private void handOn() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent.getComponent().getClassName().equals(AudioplayerPlaylistManager.class.getName())) {
			Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildService(Audioplayer_1588356159_888c5ce610_PlaylistManager.class, intent).create().get()
					.onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String titles(TrackListActivity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.tracks);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.append(((TextView) list.getChildAt(i)).getText()).append(';');
		}
		return titles.toString();
	}

	private void opensExpandedThenLoaded(Class<? extends TrackListActivity> screen) {
		ActivityController<? extends TrackListActivity> first = Robolectric.buildActivity(screen).setup();
		handOn(); // LOAD: none saved yet
		handOn(); // EXPAND from the string arrays, then SAVE
		assertEquals("Track 1;Track 2;Track 3;", titles(first.get()));
		first.pause().stop().destroy();
		ActivityController<? extends TrackListActivity> next = Robolectric.buildActivity(screen).setup();
		handOn(); // LOAD: the saved one
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Track 1;Track 2;Track 3;", titles(next.get()));
		next.pause().stop().destroy();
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
}
