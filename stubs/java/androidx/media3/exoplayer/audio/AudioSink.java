// Stand-in for androidx.media3.exoplayer.audio.AudioSink, written for this project.
package androidx.media3.exoplayer.audio;

/** Where decoded audio would be written; the stand-in player decodes none. */
public interface AudioSink {
}
