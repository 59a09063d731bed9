/*
 * Runs drone file downloads in the background. onStartCommand turns ACTION_START intents into
 * DownloadTask runnables on one worker thread, so files download one at a time in start order.
 * ACTION_STOP intents reach the queued or running task through mTasks, keyed by file name. Each
 * task writes into DOWNLOAD_PATH, resumes a partial file with an HTTP Range request, and reports
 * through local broadcasts built by send.
 */
package com.app.funsnap.DownLoadServer;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.app.funsnap.bean.ConnectIP;
import com.app.funsnap.bean.DownLoadModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads drone files from http://<ConnectIP.IP><PATH><NAME> into DOWNLOAD_PATH, one at a time.
 * ACTION_START ("fileInfo") queues a file; ACTION_STOP ("fileInfo", "isDeleteFile") stops it and,
 * with isDeleteFile, deletes the partial file, which is otherwise resumed by the next start.
 * Progress goes out as local broadcasts: ACTION_UPDATE ("finished" percent, "fileInfo"),
 * ACTION_FINISHED ("fileInfo"), and ACTION_PAUSE when a download stops or fails.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getName();
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/FwCamera/FwCache/";
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_FINISHED = "ACTION_FINISHED";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    /**
     * One worker thread, so queued tasks run strictly one after another; a task stopped while
     * still waiting leaves at once through the check at the top of run.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Live tasks by file name, shared by the main thread in onStartCommand and by the worker; a
     * second start of the same name replaces the entry, so a stop reaches only the newest task.
     */
    private Map<String, DownloadTask> mTasks = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to start or stop; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        DownLoadModel downLoadModel = (DownLoadModel) intent.getSerializableExtra("fileInfo");
        if (ACTION_START.equals(intent.getAction())) {
            DownloadTask task = new DownloadTask(downLoadModel);
            mTasks.put(downLoadModel.getFileName(), task);
            mExecutor.execute(task);
        } else if (ACTION_STOP.equals(intent.getAction())) {
            boolean isDeleteFile = intent.getBooleanExtra("isDeleteFile", false);
            DownloadTask task = mTasks.remove(downLoadModel.getFileName());
            if (task != null) {
                // mDeleteFile is written before mStop; both are volatile, so once the worker sees
                // mStop it also sees the delete choice its catch block reads.
                task.mDeleteFile = isDeleteFile;
                task.mStop = true;
            } else if (isDeleteFile) {
                new File(DOWNLOAD_PATH, downLoadModel.getFileName()).delete();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow discards queued tasks without running them, so they send no broadcast, and
        // interrupts the worker.
        mExecutor.shutdownNow();
    }

    /**
     * Every broadcast carries the model and a percent; ACTION_PAUSE always sends 0.
     */
    private void send(String action, DownLoadModel downLoadModel, int finished) {
        Intent intent = new Intent(action);
        intent.putExtra("fileInfo", downLoadModel);
        intent.putExtra("finished", finished);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class DownloadTask implements Runnable {
        private DownLoadModel mDownLoadModel;
        /**
         * Polled by the worker before connecting and after each read, so a stop takes effect
         * within one buffer.
         */
        private volatile boolean mStop;
        private volatile boolean mDeleteFile;

        DownloadTask(DownLoadModel downLoadModel) {
            mDownLoadModel = downLoadModel;
        }

        @Override
        public void run() {
            File file = new File(DOWNLOAD_PATH, mDownLoadModel.getFileName());
            HttpURLConnection connection = null;
            try {
                // A task stopped while still queued ends in the catch block, which sends
                // ACTION_PAUSE.
                if (mStop) {
                    throw new InterruptedException("stopped before start");
                }
                file.getParentFile().mkdirs();
                URL url = new URL("http://" + ConnectIP.IP + mDownLoadModel.getDirectory() + mDownLoadModel.getFileName());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // A partial file left by a stop without delete is resumed where it ended.
                long start = file.length();
                if (start > 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                // Only a 206 answer means the server honoured the Range; any other code restarts
                // from byte 0, and the stream below truncates the file instead of appending.
                boolean resume = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!resume) {
                    start = 0;
                }
                // The content length of a 206 is only the remaining part, so the start is added
                // back: 1000 bytes on disk plus 4000 sent gives a total of 5000, and percents
                // count from 20.
                long total = start + connection.getContentLength();
                long done = start;
                // Starts at -1 so the first computed percent, even 0, is broadcast.
                int finished = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, resume)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (mStop) {
                            throw new InterruptedException("stopped");
                        }
                        out.write(buffer, 0, len);
                        done += len;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Only changes are sent, and 100 is held back until the stream has ended,
                        // so listeners never see 100 for a file that later fails.
                        if (percent != finished && percent < 100) {
                            finished = percent;
                            send(ACTION_UPDATE, mDownLoadModel, finished);
                        }
                    }
                }
                // The two-argument remove drops the entry only while it still maps to this task,
                // so a newer start for the same name keeps its entry.
                mTasks.remove(mDownLoadModel.getFileName(), this);
                send(ACTION_UPDATE, mDownLoadModel, 100);
                send(ACTION_FINISHED, mDownLoadModel, 100);
            } catch (Exception e) {
                // Every failure ends here, a stop included; the partial file stays for a later
                // resume unless the stop asked to delete it.
                Log.e(TAG, "download " + mDownLoadModel.getFileName() + ": " + e);
                mTasks.remove(mDownLoadModel.getFileName(), this);
                if (mDeleteFile) {
                    file.delete();
                }
                send(ACTION_PAUSE, mDownLoadModel, 0);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
