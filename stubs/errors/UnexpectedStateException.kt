// Stand-in for a made-up package: UnexpectedStateException is Kotlin's NoWhenBranchMatchedException,
// thrown when a state matches none of the cases.
package errors

typealias UnexpectedStateException = NoWhenBranchMatchedException
