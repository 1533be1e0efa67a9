package audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.FileOutputStream

/**
 * Records the microphone (16 kHz, 16-bit mono PCM) on its own thread into an AudioStream, and
 * saves the same audio as raw PCM at a path.
 */
class AudioStreamHelper(context: Context) {
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null
    private var stream: AudioStream? = null
    private var savePath: String? = null

    @Volatile
    private var recording = false

    /** Stops a recording still running first. Throws when the microphone or the file can't be opened. */
    @SuppressLint("MissingPermission")
    fun startRecording(stream: AudioStream, savePath: String) {
        stopRecording()
        val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), 3200)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, size)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("microphone not available")
        }
        val out = try {
            FileOutputStream(savePath)
        } catch (e: Exception) {
            record.release()
            throw e
        }
        record.startRecording()
        recording = true
        this.recorder = record
        this.stream = stream
        this.savePath = savePath
        thread = Thread({
            val buffer = ByteArray(size)
            out.use {
                while (recording) {
                    val n = record.read(buffer, 0, buffer.size)
                    if (n > 0) {
                        stream.write(buffer, n)
                        it.write(buffer, 0, n)
                    }
                }
            }
        }, "audio-record").apply { start() }
    }

    /** Stops, closes the stream and returns the path the audio was saved to; null when not recording. */
    fun stopRecording(): String? {
        val running = thread ?: return null
        recording = false
        running.join()
        recorder?.stop()
        recorder?.release()
        stream?.close()
        thread = null
        recorder = null
        stream = null
        return savePath
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
