package core

import android.app.Application

/**
 * The application class the app builds on.
 */
open class BaseApplication : Application()
