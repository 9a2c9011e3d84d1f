package app.serial

/** The columns a contact load reads from each data row. */
typealias ListBuilder<T> = List<T>
