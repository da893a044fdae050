package com.ralrevio.player;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.Future;

/**
 * Scheduled job that polls announcements and checks for a new release,
 * notifying the user when one is found.
 */
public class UpdateJob extends JobService {
    Future<?> task;
    volatile boolean cancelled;

    /**
     * Returns true because the work continues on Updates.io; jobFinished reports its end.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        cancelled = false;
        task = Updates.io.submit(() -> {
            try {
                Lang.init(this);
                if (!cancelled) {
                    // Announcement failures do not stop the release check.
                    try { Announcements.poll(this); } catch (Exception ignored) { }
                }
                if (cancelled) return;
                Updates.Release release = Updates.fetch();
                if (!cancelled) Updates.notify(this, release);
            } catch (Exception ignored) {
                // Failures are skipped; the next scheduled run tries again.
            } finally {
                // Skipped after onStopJob, which already answered the system and asked for a
                // retry.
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
