// Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecSelector, written for this project.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** Chooses the decoders that may be used for a MIME type. */
public interface MediaCodecSelector {
    /** The device's decoders (android.media.MediaCodecList) for the type, with the features asked for. */
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) continue;
                CodecCapabilities capabilities = codec.getCapabilitiesForType(type);
                if (requiresSecureDecoder && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback)) continue;
                if (requiresTunnelingDecoder && !capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)) continue;
                decoders.add(new MediaCodecInfo(codec.getName(), mimeType, codec.isHardwareAccelerated(), codec.isSoftwareOnly()));
            }
        }
        return decoders;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
                                         boolean requiresTunnelingDecoder);
}
