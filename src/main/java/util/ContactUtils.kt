package util

import database.SqlProgram

object ContactUtils {
    /** Binds each argument by its type at its position, from 1; null arguments bind nothing. */
    fun bindArgs(statement: SqlProgram, bindArgs: Array<Any?>?) {
        if (bindArgs == null) return
        for ((i, arg) in bindArgs.withIndex()) {
            val index = i + 1
            when (arg) {
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(index, arg)
                is Float, is Double -> statement.bindDouble(index, (arg as Number).toDouble())
                is Long, is Int, is Short, is Byte -> statement.bindLong(index, (arg as Number).toLong())
                is String -> statement.bindString(index, arg)
                is Boolean -> statement.bindLong(index, if (arg) 1 else 0)
                else -> throw IllegalArgumentException("Cannot bind $arg at index $index")
            }
        }
    }
}
