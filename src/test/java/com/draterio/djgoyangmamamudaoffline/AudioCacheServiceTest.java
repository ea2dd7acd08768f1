/*
 * Drives the cache service end to end under Robolectric. Each test starts a job on an
 * AudioCacheService, then plays the host by building and running, in start order, each worker
 * service the code started, while a local HTTP server hands out a fixed byte pattern. A receiver
 * records every local broadcast for later checks, and the main looper is idled after each step so
 * posted work and broadcasts are delivered. Services built during a test are kept and destroyed in
 * tearDown.
 */
package com.draterio.djgoyangmamamudaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Each job starts at AudioCacheService; the test plays the host's part: it runs the services the
 * code starts, and serves the tracks over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * P prefixes every action and X every extra name: P plus AudioCache.action.DOWNLOAD, or X plus
     * FROM_URI.
     */
    private static final String P = "com.draterio.djgoyangmamamudaoffline.";
    private static final String X = P + "extra.";
    /**
     * The body of every response. It is static, so each setUp refills it.
     */
    private static final byte[] TRACK = new byte[20000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Server threads write to this list while the test reads it, hence the copy-on-write list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Holds back the second half of a /slow response until counted down, either by the cancel test
     * or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every AudioCacheService built, so tearDown destroys them all, including ones a test
     * replaced.
     */
    private final List<ServiceController<AudioCacheService>> created = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheServiceTest.this.broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        for (int i = 0; i < TRACK.length; i++) {
            // The cast keeps the low eight bits, so index 300 holds 44.
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes by path prefix. /page answers as HTML, /missing answers 404 with no body, /slow
        // sends half and then waits, and anything else sends the whole track as audio/mpeg. Every
        // answer declares TRACK.length bytes.
        this.server.createContext("/", exchange -> {
            this.accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String name = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", name.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.startsWith("/slow")) {
                    // half now, the rest once the test releases it
                    out.write(TRACK, 0, TRACK.length / 2);
                    out.flush();
                    this.release.await();
                    out.write(TRACK, TRACK.length / 2, TRACK.length / 2);
                } else if (!name.startsWith("/missing")) {
                    out.write(TRACK);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool, so a waiting /slow handler does not block other requests.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
        this.app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every action the tests look for, each prefixed with P.
        for (String action : ("AudioCache.broadcast.STATUS_CHANGE AudioCache.broadcast.DOWNLOADING AudioCache.broadcast.DOWNLOADED "
                + "AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.DELETED AudioCache.broadcast.ERROR AudioCache.broadcast.SAVED "
                + "AudioCache.broadcast.LOADED AudioCache.broadcast.CANCELLED FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.ERROR FileDownloader.broadcast.CANCELLED "
                + "AudioCacheLoader.broadcast.LOADED AudioCacheUpdater.broadcast.SAVED").split(" ")) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        // Built after the receiver is registered, so no broadcast sent during creation is missed.
        this.service = create();
    }

    /** The broadcast manager outlives a test, so the test's receivers leave with it. */
    @After
    public void tearDown()
    {
        // Frees any /slow handler still waiting, so its thread can finish.
        this.release.countDown();
        this.server.stop(0);
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        this.created.forEach(ServiceController::destroy);
        // Runs the work that destroying the services posted to the main looper.
        idle();
    }

    private AudioCacheService create()
    {
        this.created.add(Robolectric.buildService(AudioCacheService.class).create());
        return this.created.get(this.created.size() - 1).get();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private static void idle()
    {
        // Runs queued main-looper tasks. LocalBroadcastManager delivers to receivers there, so
        // without this call nothing reaches broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last local broadcast of that action, or null. */
    private Intent last(String action)
    {
        Intent result = null;
        for (Intent intent : this.broadcasts) {
            // Later matches replace earlier ones, so the newest broadcast of that action is
            // returned.
            result = (P + action).equals(intent.getAction()) ? intent : result;
        }
        return result;
    }

    /** Polls, for at most 10 s, until a broadcast of that action arrives. */
    private Intent await(String action) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms. Each round idles the main looper so broadcasts sent from
        // worker threads get delivered.
        for (int i = 0; i < 1000 && last(action) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return last(action);
    }

    private static void handle(IntentService service, Intent intent) throws Exception
    {
        // onHandleIntent is protected, so reflection calls it. It then runs on the calling thread,
        // synchronously, not on the service's own worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** The host's part: creates the next service the code started, which must be of that class, and runs its intent. */
    private <T extends IntentService> T run(Class<T> type) throws Exception
    {
        // Takes the oldest started intent still queued, so calls to run must follow the order in
        // which the code started services.
        Intent intent = shadowOf(this.app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with that intent and created, then the intent is handled and the main looper
        // idled.
        T started = Robolectric.buildService(type, intent).create().get();
        handle(started, intent);
        idle();
        return started;
    }

    private void start(String action, String... extras)
    {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Extras come in name and value pairs: start("DELETE", "FROM_URI", key) puts key under X +
        // FROM_URI.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + extras[i], extras[i + 1]);
        }
        // Calls onStartCommand directly, with start id 1.
        this.service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Makes that file current; as it is not on disk yet, its load ends in FILE_NOT_FOUND. */
    private void useFile(String filename) throws Exception
    {
        this.service.setCurrentFile(filename);
        // setCurrentFile starts a loader. Running it here takes its intent off the queue, so later
        // run calls see the next one.
        run(AudioCacheLoader.class);
    }

    private String download(String path) throws Exception
    {
        String key = url(path);
        // downloadWithDefaults returns true when it accepts the request. The FileDownloader it
        // started is then run here to completion.
        assertTrue(this.service.downloadWithDefaults(key));
        run(FileDownloader.class);
        return key;
    }

    private JSONObject savedItem(String filename) throws Exception
    {
        // The saved cache is a JSON array of items, and index 0 is the first one.
        return new JSONArray(new String(Files.readAllBytes(this.app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
    }

    private PendingIntent autoplay()
    {
        // A broadcast with the action "autoplay". autoplayed checks whether it was sent.
        return PendingIntent.getBroadcast(this.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed()
    {
        return shadowOf(this.app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction()));
    }

    @Test
    public void downloadFetchesTheTrackMarksItPlaysItAndSavesTheCache() throws Exception
    {
        // A current file is set first, so the save that follows the download has a file to write.
        useFile("job1");
        String key = url("/track.mp3");
        this.service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", key)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()), 0, 1);
        // The item is QUEUED before the downloader runs, and the service is already in the
        // foreground.
        assertEquals(CacheItem.CacheStatus.QUEUED, this.service.getCacheItem(key).status);
        assertNotNull(shadowOf(this.service).getLastForegroundNotification());
        run(FileDownloader.class);
        // The downloader asks the server for audio.
        assertEquals("audio/*", this.accepts.get(0));
        assertEquals(key, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress report covers all 20000 bytes.
        assertEquals(TRACK.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(TRACK.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(this.service.getFilePath(key), path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getCacheItem(key).status);
        assertTrue(this.service.isCachedOnDisk(key));
        // Once the file is complete, the autoplay intent fires and the service leaves the
        // foreground.
        assertTrue(autoplayed());
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // The download then starts a saver, which writes the item into job1.
        run(AudioCacheSaver.class);
        assertEquals(key, savedItem("job1").getString("key"));
    }

    @Test
    public void aCachedTrackWhoseFileExistsIsNotDownloadedAgain() throws Exception
    {
        String key = download("/track.mp3");
        // A second request for a key whose file is on disk starts no downloader and reports the
        // existing path.
        assertTrue(this.service.downloadWithDefaults(key));
        idle();
        assertEquals(this.service.getFilePath(key), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, this.service.getCacheItem(key).status);
        assertNull(shadowOf(this.app).getNextStartedService());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesItsPartialFile() throws Exception
    {
        String key = url("/slow.mp3");
        this.service.downloadWithDefaults(key);
        Intent request = shadowOf(this.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // The downloader runs on its own thread, because /slow blocks it halfway while the test
        // checks progress.
        Thread worker = new Thread(() -> {
            try {
                handle(downloader.get(), request);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        long received = await("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0);
        // Only the first 10000 bytes were sent, so progress is above 0 and at most half.
        assertTrue(received > 0 && received <= TRACK.length / 2);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, this.service.getCacheItem(key).status);
        NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The download notification shows the same received count against the 20000-byte total.
        assertEquals(received, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // cancelDownload starts another intent for the downloader. startCommand with start id 2
        // delivers it to the running instance while handle still waits on the worker.
        this.service.cancelDownload(key);
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 2);
        // Releasing the rest of the body lets the blocked read return, after which the downloader
        // sees the cancel.
        this.release.countDown();
        worker.join(10000);
        assertNotNull(await("FileDownloader.broadcast.CANCELLED"));
        // The partial file is gone and the item is CANCELLED.
        assertFalse(new File(this.service.getFilePath(key)).exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, this.service.getCacheItem(key).status);
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String key = download("/track.mp3");
        String path = this.service.getFilePath(key);
        // DELETE removes the file but keeps the item, now READY and no longer on disk.
        start("DELETE", "FROM_URI", key);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.service.isCachedOnDisk(key));
        assertEquals(CacheItem.CacheStatus.READY, this.service.getCacheItem(key).status);
    }

    @Test
    public void aBoundClientReadsAndSetsItems() throws Exception
    {
        @SuppressWarnings("unchecked")
        CacheService cache = ((LocalBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
        String key = url("/other.mp3");
        assertFalse(cache.hasItem(key));
        // An unknown key still gives an item, with an empty path.
        assertEquals("", cache.getCacheItem(key).path);
        cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
        idle();
        assertEquals(key, last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(X + "FILE"));
        assertEquals("QUEUED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
        // Progress and the downloaded flag are written straight into the item, and both read back
        // below.
        cache.setItemProgress(key, 5);
        cache.setItemDownloaded(key, true);
        assertTrue(cache.hasItem(key));
        assertEquals(5, cache.getCacheItem(key).progress);
        assertTrue(cache.isCachedOnDisk(key));
        String downloaded = download("/track.mp3");
        File file = new File(cache.getFilePath(downloaded));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        // The downloaded file lies in the cache directory, and getCacheKey maps its path back to
        // the key that getFilePath was given.
        assertEquals(downloaded, cache.getCacheKey(file.getPath()));
    }

    @Test
    public void saveCacheWritesTheMapToTheAppsFile() throws Exception
    {
        String key = url("/saved.mp3");
        // The item is marked downloaded, so the saved JSON records that flag.
        this.service.setItemDownloaded(key, true);
        start("SAVE_CACHE", "FILENAME", "job6");
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        // The saver runs in the foreground while it writes.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("job6", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(key, savedItem("job6").getString("key"));
        assertTrue(savedItem("job6").getBoolean("downloaded"));
        // With ONLY_IF_CHANGED set and nothing changed since the save, no saver is started.
        this.service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "job6")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void loadCacheReadsTheAppsFileIntoTheCurrentMap() throws Exception
    {
        useFile("job7");
        // job7 is not on disk yet, so its load reports an error.
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        // another instance writes the file
        AudioCacheService current = this.service;
        // A second instance writes job7. The first instance, made current again, lacks the key
        // until it loads.
        this.service = create();
        String key = url("/loaded.mp3");
        this.service.setItemDownloaded(key, true);
        start("SAVE_CACHE", "FILENAME", "job7");
        run(AudioCacheSaver.class);
        this.service = current;
        assertFalse(this.service.hasItem(key));
        // LOAD_CACHE with no filename loads the current file, job7, without merging.
        start("LOAD_CACHE");
        run(AudioCacheLoader.class);
        assertFalse(last("AudioCacheLoader.broadcast.LOADED").getBooleanExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("job7", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(this.service.isCachedOnDisk(key));
        // getCacheMap is static, so the loaded map can be looked up by filename.
        assertTrue(AudioCacheService.getCacheMap("job7").isCached(key));
    }

    @Test
    public void setCurrentFileSwitchesAndLoadIfNotMissingMergesAndDeletes() throws Exception
    {
        // a track from before any file is current stays, in a new file here and one on disk below
        String early = url("/early.mp3");
        this.service.setItemDownloaded(early, true);
        // The load of job8a fails because the file is missing, yet the earlier item stays.
        useFile("job8a");
        assertTrue(this.service.isCachedOnDisk(early));
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        this.service.setItemDownloaded(first, true);
        // Switching files starts a saver for job8a, then a loader for the missing job8b, so the
        // current map no longer holds first.
        this.service.setCurrentFile("job8b");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(this.service.hasItem(first));
        this.service.setItemDownloaded(second, true);
        // job8a is on disk, so its items are merged into the current map and its file is deleted.
        // The test polls for up to 10 s until the file is gone.
        this.service.loadIfNotMissing("job8a");
        run(AudioCacheLoader.class);
        assertTrue(this.service.isCachedOnDisk(first));
        assertTrue(this.service.isCachedOnDisk(second));
        assertTrue(AudioCacheService.getCacheMap("job8b").isCached(first));
        for (int i = 0; i < 1000 && this.app.getFileStreamPath("job8a").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(this.app.getFileStreamPath("job8a").exists());
        // With job8a gone, loadIfNotMissing starts nothing.
        this.service.loadIfNotMissing("job8a");
        assertNull(shadowOf(this.app).getNextStartedService());
        // job8c holds an empty array. A fresh instance downloads a track and then switches to
        // job8c, and the downloaded item keeps its path and stays on disk.
        Files.write(this.app.getFileStreamPath("job8c").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        this.service = create();
        String track = download("/track.mp3");
        String path = this.service.getFilePath(track);
        this.service.setCurrentFile("job8c");
        run(AudioCacheLoader.class);
        assertEquals(path, this.service.getFilePath(track));
        assertTrue(this.service.isCachedOnDisk(track));
        assertTrue(new File(path).exists());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedByTheUpdater() throws Exception
    {
        useFile("job9a");
        String key = url("/track.mp3");
        // The download is queued under job9a, then job9b is made current before the downloader
        // runs.
        this.service.download(key, false, true, autoplay());
        this.service.setCurrentFile("job9b");
        run(FileDownloader.class);
        // The finished item is not in job9b's map.
        assertFalse(this.service.hasItem(key));
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // Services run in start order: downloader, saver, loader, then an updater that records the
        // download in job9a's file while in the foreground.
        AudioCacheUpdater updater = run(AudioCacheUpdater.class);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        String path = last("AudioCacheUpdater.broadcast.SAVED").getStringExtra(X + "PATH");
        // The path the updater saved matches the path the download reported.
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(path).exists());
        assertTrue(autoplayed());
        JSONObject item = savedItem("job9a");
        assertEquals(key, item.getString("key"));
        assertEquals(path, item.getString("path"));
        assertTrue(item.getBoolean("downloaded"));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void pastItsSizeTheCacheDropsTheOldestItemAndDeletesItsFile() throws Exception
    {
        String key = download("/track.mp3");
        String path = this.service.getFilePath(key);
        // The downloaded item plus getDefaultCacheSize new keys is one more than the size, so the
        // oldest item, the downloaded one, is dropped. With a size of 3, key0 to key2 push it out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            this.service.setItemStatus("key" + i, CacheItem.CacheStatus.QUEUED);
        }
        assertFalse(this.service.hasItem(key));
        assertTrue(this.service.hasItem("key0"));
        // The file deletion is reported through a broadcast, so the test waits for it.
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(key, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aWrongTypeAnHttpErrorOrNoNetworkEndsTheDownload() throws Exception
    {
        for (String page : new String[] { "/page.mp3", "/missing.mp3" }) {
            String key = download(page);
            String message = last("FileDownloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE");
            // /page fails on its text/html type and /missing on its 404 status, and the message
            // names the cause.
            assertTrue(message, message.contains(page.equals("/page.mp3") ? "text/html" : "404"));
            // The same message arrives as the FILE extra of the cache's ERROR broadcast.
            assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE"));
            assertEquals(CacheItem.CacheStatus.ERROR, this.service.getCacheItem(key).status);
            assertFalse(new File(this.service.getFilePath(key)).exists());
        }
        ConnectivityManager connectivity = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is refused at once: it returns false and starts
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(this.service.downloadWithDefaults(url("/track.mp3")));
        assertNull(shadowOf(this.app).getNextStartedService());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedWithItsPath() throws Exception
    {
        String key = download("/track.mp3");
        File file = new File(this.service.getFilePath(key));
        // a directory that is not empty cannot be deleted
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        // deleteCacheFile still returns true. The failure arrives as an ERROR broadcast with the
        // formatted message, and the item stays marked as on disk.
        assertTrue(this.service.deleteCacheFile(key));
        assertEquals(this.app.getString(R.string.unable_to_delete_file, file.getPath()),
                await("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(this.service.isCachedOnDisk(key));
    }

    @Test
    public void aSaverOrLoaderDestroyedBeforeItsWorkEndsReportsCancelled() throws Exception
    {
        this.service.setItemDownloaded(url("/track.mp3"), true);
        for (String action : new String[] { "SAVE_CACHE", "LOAD_CACHE" }) {
            // The filename is the action's name, so each job's CANCELLED broadcast can be told
            // apart.
            start(action, "FILENAME", action);
            Intent intent = shadowOf(this.app).getNextStartedService();
            Class<? extends IntentService> type = action.equals("SAVE_CACHE") ? AudioCacheSaver.class : AudioCacheLoader.class;
            // The worker is created and destroyed before onHandleIntent runs, so the job ends as
            // cancelled.
            handle(Robolectric.buildService(type, intent).create().destroy().get(), intent);
            idle();
            assertEquals(action, last("AudioCache.broadcast.CANCELLED").getStringExtra(X + "FILENAME"));
        }
        // The cancelled save wrote no file, and the cancelled load left no map under its name.
        assertFalse(this.app.getFileStreamPath("SAVE_CACHE").exists());
        assertNull(AudioCacheService.getCacheMap("LOAD_CACHE"));
    }
}
