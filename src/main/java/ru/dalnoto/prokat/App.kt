/*
 * Application subclass whose context-attach and create hooks only delegate to the superclass,
 * adding no setup of its own.
 */
package ru.dalnoto.prokat

import android.app.Application
import android.content.Context

public class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
