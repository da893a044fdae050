// Stand-in for androidx.media3.exoplayer.scheduler.PlatformScheduler, written for this project.
package androidx.media3.exoplayer.scheduler;

import android.content.Context;

/** Keeps the job id it is given; the stand-in DownloadService schedules no jobs. */
public final class PlatformScheduler implements Scheduler {
    private final Context context;
    private final int jobId;

    public PlatformScheduler(Context context, int jobId) {
        this.context = context;
        this.jobId = jobId;
    }
}
