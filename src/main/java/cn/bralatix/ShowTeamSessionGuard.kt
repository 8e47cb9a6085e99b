/*
 * Returns to the home screen when no non-blank session is stored.
 */
package cn.bralatix

class ShowTeamSessionGuard(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (Store.get("session").isBlank()) {
            activity.showHome()
        }
    }
}
