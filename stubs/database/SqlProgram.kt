// Stand-ins for the database library's query and program (no registry serves these names): a query
// gives its SQL and binds its arguments into a program, here the platform's own SQLite program,
// whose arguments are numbered from 1.
package database

import android.database.sqlite.SQLiteProgram

interface SqlQuery {
    fun sql(): String
    fun bind(statement: SqlProgram)
}

class SqlProgram(private val program: SQLiteProgram) {
    fun bindNull(index: Int) = program.bindNull(index)
    fun bindLong(index: Int, value: Long) = program.bindLong(index, value)
    fun bindDouble(index: Int, value: Double) = program.bindDouble(index, value)
    fun bindString(index: Int, value: String) = program.bindString(index, value)
    fun bindBlob(index: Int, value: ByteArray) = program.bindBlob(index, value)
}
