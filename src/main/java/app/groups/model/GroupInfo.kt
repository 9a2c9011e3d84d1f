package app.groups.model

/** The group list's name for a group: the same [Group]. */
typealias GroupInfo = Group
