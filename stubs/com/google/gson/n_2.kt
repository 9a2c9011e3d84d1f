// Stand-in for a shrunk name that gson's releases lack: n_2 is gson's own JsonIOException.
package com.google.gson

typealias n_2 = JsonIOException
