package com.ralrevio.player;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Scheduled job (EpgStore.schedule, id 3602) that refreshes the guide of every remembered
 * source in the background.
 */
public class EpgRefreshJob extends JobService {
    /**
     * Its own daemon thread, so a long feed download does not hold Updates.io.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "epg-refresh");
        t.setDaemon(true);
        return t;
    });
    Future<?> task;
    volatile boolean cancelled;

    /**
     * Returns true because the work continues on the worker; jobFinished reports its end.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        cancelled = false;
        task = worker.submit(() -> {
            try {
                // The stop flag is checked before each source.
                EpgStore.refreshKnown(this, () -> cancelled);
            } finally {
                // Skipped after onStopJob, which already answered the system.
                if (!cancelled) jobFinished(parameters, false);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        cancelled = true;
        Future<?> active = task;
        if (active != null) active.cancel(true);
        return true;
    }
}
