// Stand-in for Room's Migration (package made up): a schema change from startVersion to endVersion.
package migration

open class DatabaseMigration(@JvmField val startVersion: Int, @JvmField val endVersion: Int)
