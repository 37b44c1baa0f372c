package top.oply.opuslib;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;

/**
 * Stand-in for opuslib's OpusTool, which no registry serves. It decodes with served pure-Java
 * packages: vorbis-java-core reads the Ogg Opus file and Concentus decodes its packets.
 */
public class OpusTool {

    private static final int MAX_FRAME_SIZE = 5760;

    /**
     * Decodes the Ogg Opus file at inPath into a 16-bit PCM .wav at outPath. The option is not
     * used. Returns 0, or -1 when the file can't be read or decoded.
     */
    public int decode(String inPath, String outPath, String option) {
        try (OpusFile opus = new OpusFile(new File(inPath))) {
            int channels = opus.getInfo().getNumChannels();
            OpusDecoder decoder = new OpusDecoder(48000, channels);
            short[] samples = new short[MAX_FRAME_SIZE * channels];
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            int skip = opus.getInfo().getPreSkip() * channels;
            for (OpusAudioData packet; (packet = opus.getNextAudioPacket()) != null; ) {
                byte[] data = packet.getData();
                int count = decoder.decode(data, 0, data.length, samples, 0, MAX_FRAME_SIZE, false) * channels;
                for (int i = Math.min(skip, count); i < count; i++) {
                    pcm.write(samples[i]);
                    pcm.write(samples[i] >> 8);
                }
                skip = Math.max(0, skip - count);
            }
            try (DataOutputStream wav = new DataOutputStream(new FileOutputStream(outPath))) {
                wav.writeBytes("RIFF");
                wav.writeInt(Integer.reverseBytes(36 + pcm.size()));
                wav.writeBytes("WAVEfmt ");
                wav.writeInt(Integer.reverseBytes(16));
                wav.writeShort(Short.reverseBytes((short) 1));
                wav.writeShort(Short.reverseBytes((short) channels));
                wav.writeInt(Integer.reverseBytes(48000));
                wav.writeInt(Integer.reverseBytes(48000 * channels * 2));
                wav.writeShort(Short.reverseBytes((short) (channels * 2)));
                wav.writeShort(Short.reverseBytes((short) 16));
                wav.writeBytes("data");
                wav.writeInt(Integer.reverseBytes(pcm.size()));
                pcm.writeTo(wav);
            }
            return 0;
        } catch (IOException | OpusException e) {
            return -1;
        }
    }
}
