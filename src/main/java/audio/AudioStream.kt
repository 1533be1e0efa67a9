package audio

import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The recognizer's audio input: the microphone's 16 kHz, 16-bit mono PCM, written by
 * AudioStreamHelper and pulled by the recognizer. read blocks until there is audio, and returns 0
 * once the stream is closed and drained.
 */
class AudioStream : PullAudioInputStreamCallback() {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private var current = ByteArray(0)
    private var offset = 0

    @Volatile
    private var closed = false

    fun write(data: ByteArray, length: Int) {
        if (!closed && length > 0) {
            chunks.put(data.copyOf(length))
        }
    }

    override fun read(dataBuffer: ByteArray): Int {
        while (offset == current.size) {
            val next = chunks.poll(100, TimeUnit.MILLISECONDS)
            if (next == null) {
                if (closed) return 0
                continue
            }
            current = next
            offset = 0
        }
        val n = minOf(dataBuffer.size, current.size - offset)
        System.arraycopy(current, offset, dataBuffer, 0, n)
        offset += n
        return n
    }

    override fun close() {
        closed = true
    }
}
