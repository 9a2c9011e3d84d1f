package com.moghalis.smsprovider

import contacts.plugin.ContactsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import ringtone.plugin.RingtonePlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(RingtonePlugin())
        flutterEngine.plugins.add(ContactsPlugin())
    }
}
