// Stand-in for WorkManager's Room database as Room generates it (no registry serves the generated
// class): TaggedHolder only keeps it, as tag 3's payload.
package androidx.work.impl

class WorkDatabase_Impl
