// Stand-in for androidx.media3.exoplayer.scheduler.Scheduler, written for this project.
package androidx.media3.exoplayer.scheduler;

/** What a DownloadService hands back from getScheduler. */
public interface Scheduler {
}
