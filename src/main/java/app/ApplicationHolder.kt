package app

import android.app.Application
import java.io.Closeable

/**
 * Publishes the application while it is open (in NaturalUserConfig.init), for the traffic sources
 * to read as ApplicationHolder.holder.application.
 */
class ApplicationHolder(application: Application) : Closeable {
    init {
        holder.application = application
    }

    override fun close() {
        holder.application = null
    }

    companion object holder {
        @Volatile
        var application: Application? = null
            private set
    }
}
