package app.contacts2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kind 0 turns a list of contact changes into JSON and posts it to the
 * watcher's event sink; any other kind renders a collection element.
 */
internal class DiffSerializer(
    private val kind: Int,
    private val target: Any,
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        if (kind != 0) {
            // Uses an identity check, so a collection holding itself prints a placeholder instead
            // of recursing.
            return if (value === (target as Collection<*>)) {
                "(this Collection)"
            } else {
                value.toString()
            }
        }
        val watcher = target as ContactWatcher
        val changes = value as List<ContactChange>
        val array = JSONArray()
        for (change in changes) {
            val obj = JSONObject()
            obj.put("type", change.type.jsonValue())
            obj.put("contactId", change.contactId)
            array.put(obj)
        }
        val json = array.toString()
        // JSON is built on the calling thread. Only delivery to the sink is moved to the main
        // thread.
        watcher.mainHandler.post(
            ContactEventTask(
                watcher,
                1,
                json
            )
        )
        return Unit
    }
}
