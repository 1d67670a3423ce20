/*
 * Each onStartCommand queues one task on a single-thread executor, so downloads run in arrival
 * order and never overlap. download() moves a record from wait to running and streams the HTTP
 * body to a file or document. Every 64 KiB it checks the stored state and publishes progress, and
 * the final state is stored and broadcast last. A download is stopped by writing DOWNLOAD_STOP to
 * its record, which the loop sees at its next check. Listeners such as DownloadProgress subscribe
 * through register().
 */
package com.video.naruto.shippuden.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;

import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads one DownloadDB record per DOWNLOAD_START ("dlid" extra), one after another on a single
 * worker thread, into its folder: a plain path or a document tree URI. Progress and state are kept
 * in DownloadDB and broadcast as DOWNLOAD_PROGRESS. The service stops after the last one.
 */
public class DownloadServices extends Service {

    public static final String DOWNLOAD_START = "com.video.naruto.DOWNLOAD_START";
    public static final String DOWNLOAD_PROGRESS = "com.video.naruto.DOWNLOAD_PROGRESS";
    /**
     * These state strings are stored in DownloadDB and sent in the "state" extra; they are
     * compared with StringUtils.equals.
     */
    public static final String DOWNLOAD_WAIT = "wait";
    public static final String DOWNLOAD_RUNNING = "running";
    public static final String DOWNLOAD_FINISH = "finish";
    public static final String DOWNLOAD_FAILED = "failed";
    public static final String DOWNLOAD_STOP = "stop";

    /**
     * Bytes between progress publications and stop checks; with 8 KiB reads, that is every eighth
     * full read.
     */
    private static final int STEP = 64 * 1024;

    /**
     * The single thread runs downloads one at a time; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Registers a receiver for this app's DOWNLOAD_PROGRESS broadcasts.
     */
    public static void register(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(DOWNLOAD_PROGRESS);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Action and dlid are read on the calling thread; the task uses only these captured
        // values.
        final boolean start = DOWNLOAD_START.equals(intent.getAction());
        final String dlid = intent.getStringExtra("dlid");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    download(dlid);
                }
                // stops only when no later start is queued
                stopSelf(startId);
            }
        });
        // Not sticky: if the process is killed, the system doesn't restart the service to
        // redeliver queued starts.
        return START_NOT_STICKY;
    }

    /**
     * Only a waiting record is fetched, so one stopped by stopList before its turn never starts.
     * A download that sees DOWNLOAD_STOP between chunks ends and keeps that state.
     */
    private void download(String dlid) {
        DownloadDB downloadDB = new DownloadDB(this);
        // Also returns when there is no record, since its state is then not "wait".
        if (!StringUtils.equals(downloadDB.state(dlid), DOWNLOAD_WAIT)) {
            return;
        }
        HashMap<String, String> data = downloadDB.data(dlid);
        // Marked running before any network work, so a second start for the same dlid fails the
        // check above and is skipped.
        downloadDB.updateState(dlid, DOWNLOAD_RUNNING);

        NetUtils netUtils = new NetUtils(this);
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        // Starts as finish; a stop or an exception changes it.
        String state = DOWNLOAD_FINISH;
        long downloaded = 0;
        long size = 0;
        try (Response response = httpClient.build()
                .newCall(new Request.Builder().url(data.get("url")).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new FileNotFoundException(data.get("url") + " HTTP " + response.code());
            }
            // contentLength is -1 when the length is unknown; clamping makes 0 mean unknown until
            // the end.
            size = Math.max(body.contentLength(), 0);
            // The first broadcast carries the size with 0 bytes, before any data is written.
            publish(downloadDB, dlid, downloaded, size, DOWNLOAD_RUNNING);

            String savePath = data.get("savePath");
            String filename = data.get("filename");
            OutputStream out;
            // "1" means savePath is a document tree URI string; otherwise it is a plain directory
            // path.
            if (StringUtils.equals(data.get("isUri"), "1")) {
                DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(savePath));
                DocumentFile file = tree == null ? null : tree.createFile(data.get("mimeType"), filename);
                if (file == null) {
                    throw new FileNotFoundException(savePath + " " + filename);
                }
                out = getContentResolver().openOutputStream(file.getUri());
            } else {
                // FileOutputStream overwrites an existing file with the same name.
                out = new FileOutputStream(new File(savePath, filename));
            }

            // Both streams are closed on leaving the block, including after the break and after
            // exceptions.
            try (InputStream in = body.byteStream(); OutputStream output = out) {
                byte[] buffer = new byte[8192];
                long published = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloaded += read;
                    // After eight reads of 8192 bytes, downloaded is 65536 and published is 0, so
                    // 65536 >= 65536 triggers a check; shorter reads just delay it.
                    if (downloaded - published >= STEP) {
                        // The stop check comes before publishing, so no "running" broadcast
                        // follows a stop.
                        if (StringUtils.equals(downloadDB.state(dlid), DOWNLOAD_STOP)) {
                            state = DOWNLOAD_STOP;
                            break;
                        }
                        published = downloaded;
                        publish(downloadDB, dlid, downloaded, size, DOWNLOAD_RUNNING);
                    }
                }
            }
            if (size == 0 && state.equals(DOWNLOAD_FINISH)) {
                // the reply gave no length
                size = downloaded;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any error (bad HTTP status, missing folder or file, I/O) marks the download failed;
            // downloaded keeps the bytes written so far.
            state = DOWNLOAD_FAILED;
        }
        // Stored before the broadcast, so a receiver that reads DownloadDB sees the final state.
        downloadDB.updateState(dlid, state);
        // This is the only broadcast whose state is not running; DownloadProgress shares the file
        // when it reads finish.
        publish(downloadDB, dlid, downloaded, size, state);
    }

    /**
     * Stores the progress and broadcasts it with the given state.
     */
    private void publish(DownloadDB downloadDB, String dlid, long downloaded, long size, String state) {
        downloadDB.updateProgress(dlid, downloaded, size);
        Intent intent = new Intent(DOWNLOAD_PROGRESS);
        // setPackage delivers the broadcast only to this app's receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("dlid", dlid);
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("size", size);
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but does not interrupt a running one.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
}
