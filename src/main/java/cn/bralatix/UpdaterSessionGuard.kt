/*
 * Sends the activity home once the stored session is blank.
 */
package cn.bralatix

class UpdaterSessionGuard(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (Store.get("session").isBlank()) {
            activity.showHome()
        }
    }
}
