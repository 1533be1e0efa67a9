package speech

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin of the "com.chat/common" channel, on which MainActivity sends "deeplinkCallback" to
 * Flutter. Flutter calls no method on it, so every incoming call is answered as not implemented.
 */
class CommonPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.chat/common")
        channel?.setMethodCallHandler { _, result -> result.notImplemented() }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }
}
