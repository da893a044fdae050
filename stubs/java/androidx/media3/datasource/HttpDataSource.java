// Stand-in for androidx.media3.datasource.HttpDataSource, written for this project.
package androidx.media3.datasource;

import java.io.IOException;

/** A DataSource that reads over HTTP; its failures are HttpDataSourceExceptions. */
public interface HttpDataSource extends DataSource {

    /** The request could not be made or read; dataSpec is the range that was asked for. */
    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status outside 200..299. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage, DataSpec dataSpec) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage),
                    null, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
