package app.contacts2

/** What the watcher tells of its state; the change-events work gives it its members. */
internal interface StateListener
