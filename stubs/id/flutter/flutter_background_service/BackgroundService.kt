// Stand-in for the flutter_background_service plug-in's service (a Flutter plug-in, served by no
// registry): app.contacts2.ContactEventTask kind 8 hands it data received for the Dart side.
package id.flutter.flutter_background_service

import org.json.JSONObject

class BackgroundService {
    val received = mutableListOf<JSONObject>()

    companion object {
        @JvmStatic
        fun receiveData(service: BackgroundService, data: JSONObject) {
            service.received.add(data)
        }
    }
}
