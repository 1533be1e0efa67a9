package speech

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import audio.AudioStream
import audio.AudioStreamHelper
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bridges the "com.chat/stt" method channel to continuous Azure speech recognition, with "start"
 * and "stop" calls from Flutter.
 */
class SpeechPlugin(flutterEngine: FlutterEngine) : FlutterPlugin {
    private var channel: MethodChannel? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioStreamHelper: AudioStreamHelper? = null
    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null

    private var isRecognizing: Boolean = false

    // Map to convert language codes to Azure's format
    private val languageCodes =
        mapOf(
            "en" to "en-US",
            "de" to "de-DE",
            "fr" to "fr-FR",
            "ja" to "ja-JP",
            "pt" to "pt-PT",
            "es" to "es-ES",
            "zh" to "zh-CN",
        )

    /**
     * Holds final phrases only. A partial phrase is added and removed within onIntermediateResult.
     */
    private val results =
        mutableListOf<String>() // create a list to hold the processed phrases for result
    /**
     * The latest text for the whole session. It is read by stopWithCallback when reporting.
     */
    private var recognizedText: String = ""

    // -- result helper
    private fun reportResult(
        result: MethodChannel.Result,
        isSuccess: Boolean,
        resultText: String,
        errMsg: String,
    ) {
        val rm =
            mapOf(
                "isSuccess" to isSuccess,
                "error" to errMsg,
                "resultText" to resultText,
            )
        // Errors are also sent through success(), never error(). The Flutter side has to read
        // "isSuccess" and "error" from the map.
        result.success(rm)
    }

    private fun reportError(
        result: MethodChannel.Result,
        errMsg: String,
    ) {
        reportResult(result, false, "", errMsg)
    }

    // Function to initialize Azure Speech Config
    private fun initSpeechConfig(
        token: String,
        language: String?,
        region: String = "eastus",
    ): Boolean {
        try {
            // Create SpeechConfig object using the provided token and region(eastus)
            val config = SpeechConfig.fromAuthorizationToken(token, region)
            // Determine the speech recognition language to use based on the provided language code
            val languageCode = language ?: Locale.getDefault().language
            // Only the two-letter keys above are mapped. Any other code, such as "it" or "en-GB",
            // falls back to "en-US". A null language uses the device locale's language, so "de" on
            // a German device gives "de-DE".
            val target = languageCodes[languageCode] ?: "en-US"
            // Set the speech recognition language in the SpeechConfig
            config.speechRecognitionLanguage = target
            speechConfig = config
            return true
        } catch (e: Exception) {
            println(e.message)
            return false
        }
    }

    // 1.Function to start the speech recognition
    private fun startRecognition(
        token: String,
        savePath: String,
        languageCode: String?,
        result: MethodChannel.Result,
    ) {
        // A second start stops the running session first. Its callback result is ignored and the
        // call starts again. Because isRecognizing is cleared before that callback runs, the
        // repeated call takes the normal start path, and only it answers the Flutter result.
        if (isRecognizing) {
            // Stop the running session first, then start again
            this.stopWithCallback(
                {
                        isSuccess: Boolean,
                        resultText: String,
                        errMsg: String,
                    ->
                    startRecognition(token, savePath, languageCode, result)
                },
            )
            return
        }
        // Initialize SpeechConfig with the provided token and language code
        val initOK = this.initSpeechConfig(token, languageCode)
        // On failure the previous speechConfig stays as it was, and no session is started.
        if (!initOK) {
            this.reportError(result, "initSpeechRecognition failed")
            return
        }
        try {
            // 1.init speechRecognizer
            // Clear the results from the previous recognition session
            this.recognizedText = ""
            this.results.clear()
            val audioStream = AudioStream()
            // Initialize the audio configuration from an audio stream input
            val audioInput = AudioConfig.fromStreamInput(audioStream)
            // Initialize the speech recognizer with the speech configuration and audio input
            val reco = SpeechRecognizer(this.speechConfig, audioInput)
            // Service receives intermediate result
            reco.recognizing.addEventListener {
                    _: Any?,
                    eventArgs: SpeechRecognitionEventArgs,
                ->
                onIntermediateResult(eventArgs)
            }
            // Service receives final recognized result
            reco.recognized.addEventListener {
                    _: Any?,
                    eventArgs: SpeechRecognitionEventArgs,
                ->
                onFinalResult(eventArgs)
            }
            // 2.record audio
            Log.i(TAG, "startSpeechRecognition ----1")
            // Audio capture feeds audioStream, which is the recognizer's input. No recording
            // starts if the plugin has not been attached to an engine yet.
            this.audioStreamHelper?.startRecording(audioStream, savePath)
            Log.i(TAG, "startSpeechRecognition ----2")
            // 3.Start the speechRecognizer
            GlobalScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        reco.startContinuousRecognitionAsync().get()
                    }
                } catch (ex: Exception) {
                    // The service refused to start: recording stops and the call is answered.
                    withContext(Dispatchers.Main) {
                        this@SpeechPlugin.audioStreamHelper?.stopRecording()
                        Log.e(TAG, "startSpeechRecognition error:" + ex.message)
                        reportResult(result, false, "", ex.message.toString())
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    // The flag turns true only after the service confirms the start. A stop that
                    // arrives before then is answered with "reco is not start".
                    this@SpeechPlugin.isRecognizing = true
                    Log.e(TAG, "startSpeechRecognition success(true)")
                    reportResult(result, true, "", "")
                    Log.i(TAG, "startSpeechRecognition ----3")
                }
            }
            this.recognizer = reco
        } catch (ex: Exception) {
            // Log an error message if an exception occurs
            Log.e(TAG, "startSpeechRecognition error:" + ex.message)
            reportResult(result, false, "", ex.message.toString())
        }
    }

    // 2.Function for changed result
    // Function to handle intermediate recognition results in the speech recognition process
    private fun onIntermediateResult(eventArgs: SpeechRecognitionEventArgs) {
        val s = eventArgs.result.text
        // Log the intermediate results if needed
        Log.i(TAG, "Intermediate result received: $s")
        // Add the intermediate result to the list of results
        this.results.add(s)
        // Concatenate the recognized text from the results list
        val resultText = TextUtils.join(" ", this.results).toString()
        // Update the recognized text with the concatenated result
        this.recognizedText = resultText
        // Note: This is for the initial recognition results. These are not final.
        this.results.removeAt(this.results.size - 1) // remove it after saved
    }

    // Function to handle the recognized result
    private fun onFinalResult(eventArgs: SpeechRecognitionEventArgs) {
        val s = eventArgs.result.text
        // Log the recognized string for debugging purposes
        Log.i(TAG, "Final result received: $s")
        // Each final phrase is appended and kept for the rest of the session. The results are only
        // cleared by the next start.
        this.results.add(s) // add new
        val resultText = TextUtils.join(" ", this.results).toString()
        this.recognizedText = resultText
    }

    // -- MethodChannel set
    // Function that handles method calls from the Flutter side
    private fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        Log.e(TAG, "fromFlutter method:${call.method}")
        when (call.method) {
            // If the method is "start", handle the start of speech recognition
            "start" -> {
                // Retrieve arguments from the method call: token, savePath, and optionally languageCode
                val token = call.argument<String>("token")!!
                val savePath = call.argument<String>("savePath")!!
                val languageCode = call.argument<String?>("languageCode")
                // Start the speech recognition process
                startRecognition(token, savePath, languageCode, result)
            }
            // If the method is "stop", handle the stop of speech recognition
            "stop" -> {
                // Stop the speech recognition process and handle the result
                stopRecognition(result)
            }
            else -> {
                // If the method is not recognized, return a not implemented error
                result.notImplemented()
            }
        }
    }

    // Function to stop the speech recognition process
    private fun stopRecognition(result: MethodChannel.Result) {
        stopWithCallback(
            callback = {
                    isSuccess: Boolean,
                    resultText: String,
                    errMsg: String,
                ->
                this.reportResult(result, isSuccess, resultText, errMsg)
            },
        )
    }

    // Function to stop speech recognition and execute a callback with the result
    private fun stopWithCallback(callback: (isSuccess: Boolean, resultText: String, errMsg: String) -> Unit) {
        if (this.isRecognizing) {
            // Recording stops at once, before the recognizer finishes stopping. The saved path is
            // "" when no helper is attached.
            val audioSavedPath = this.audioStreamHelper?.stopRecording() ?: ""
            val reco = this.recognizer
            if (reco != null) {
                GlobalScope.launch {
                    // 1.stop
                    withContext(Dispatchers.IO) {
                        // Use a coroutine to stop the continuous recognition asynchronously on an IO thread
                        reco.stopContinuousRecognitionAsync().get()
                    }
                    withContext(Dispatchers.Main) {
                        Log.e(TAG, "Continuous recognition stopped. resultText:${this@SpeechPlugin.recognizedText}, $audioSavedPath")
                        // Set the recognizing flag to false
                        this@SpeechPlugin.isRecognizing = false
                        // 2.report
                        if (this@SpeechPlugin.recognizedText.isEmpty()) {
                            callback(false, this@SpeechPlugin.recognizedText, "")
                        } else {
                            callback(true, this@SpeechPlugin.recognizedText, "")
                        }
                    }
                }
            } else {
                // Without a recognizer the flag is reset here, so a later start is not routed
                // through a stop.
                this.isRecognizing = false
                callback(false, "", "reco is null")
            }
        } else {
            callback(false, "", "reco is not start")
        }
    }

    // -- FlutterPlugin
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.channel =
            MethodChannel(
                binding.binaryMessenger,
                "com.chat/stt",
            )
        // The helper needs the application context, so it only exists after attachment.
        this.audioStreamHelper = AudioStreamHelper(binding.applicationContext)
        this.channel?.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // A running session ends with the engine: recording and the recognizer stop.
        this.stopWithCallback { _, _, _ -> }
        this.channel?.setMethodCallHandler(null)
    }

    companion object {
        private const val TAG: String = "STTPluginAndroid"
    }
}
