// Stand-in for androidx.media3.datasource.TransferListener, written for this project.
package androidx.media3.datasource;

/** Handed to data sources by their callers; the project only passes it on. */
public interface TransferListener {
}
