package speech

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * A plugin made with the activity that hosts the engine.
 */
class ActivityPlugin(val activity: Activity) : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
