package events

import io.flutter.plugin.common.EventChannel

/** Holds the event sink that ContactEventTask kind 9 sends a list of events to. */
class EventSinkHolder(val eventSink: EventChannel.EventSink)
