// Stand-in for the continuation (package made up) that a data-store update runs in; it is handed on
// to the transform and nothing here resumes it.
package coroutines

interface Continuation
