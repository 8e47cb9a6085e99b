/*
 * Takes an Api snapshot, but only when no exit is pending.
 */
package cn.bralatix

internal object SnapshotUnlessExiting : () -> Unit {
    override fun invoke() {
        if (!Api.exitPending()) Api.snapshot()
    }
}
