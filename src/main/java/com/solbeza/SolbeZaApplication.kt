package com.solbeza

import android.app.Application

class SolbeZaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppDependencies.init(this)
    }
}
