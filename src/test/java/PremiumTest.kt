/*
 * Checks the premium plans, the payment retry and the hidden visitors list against the ApiServer,
 * with the test user registered before each case. Most cases log in through launchLoggedIn; the
 * others start as a guest or switch to a server that fails every request. Opening the hidden
 * visits item shows the visitors list only when the activity's isPayment is set, and the payment
 * dialog otherwise.
 */
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.fragments.HidVisitFragment
import com.torravex.messenger.fragments.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Premium plans, payment confirmation and the premium-only profile visitors. */
class PremiumTest : AppTest() {
    private val me = "me@x.com"

    @Before
    fun registerMe() {
        register(me)
    }

    /**
     * Returns only once the status check has put the username in the toolbar, so later taps do not
     * race that answer.
     */
    private fun launchLoggedIn(): MainActivity {
        logIn(me)
        val activity = launch()
        val name = activity.findViewById<TextView>(R.id.txt_username_main)
        waitFor("the status check") { name.text.toString() == me }
        return activity
    }

    private fun MainActivity.openHiddenVisits() = openDrawerItem(R.id.nav_hid_view)

    private fun MainActivity.paymentDialog(): DialogPeyment? =
        supportFragmentManager.fragments.filterIsInstance<DialogPeyment>().singleOrNull()

    @Test
    fun planOpensThePaymentPageForTheUser() {
        val activity = launchLoggedIn()
        click(activity.findViewById(R.id.btn_payment))
        val dialog = activity.paymentDialog()!!
        val progress = dialog.requireView().findViewById<View>(R.id.progressBar)
        // Plan buttons are tapped only after the dialog's own status check ends.
        waitFor("the plan dialog's status check") { progress.visibility == View.GONE }
        click(dialog.requireView().findViewById(R.id.btn_plan_3))
        // The plan opens a view intent whose address carries the user's id and the plan's cost.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://payments.example/pay.php?id=$me&cost=450000", opened.data.toString())
    }

    @Test
    fun guestAskedForPlansIsSentToLogIn() {
        val activity = launch()
        answerAllWith(500)                              // no status check is sent for a guest
        activity.openHiddenVisits()
        runFor()
        // A guest gets the login screen and a help dialog, never the payment dialog.
        assertTrue(activity.shown() is LoginFragment)
        assertEquals(null, activity.paymentDialog())
        val notice = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(R.id.txt_dialog_help) }
        assertEquals("قبل از استفاده لازم هست وارد شوید", notice.single().text.toString())
    }

    @Test
    fun planStatusErrorShownAndClosingBeforeItsAnswerIsSafe() {
        val activity = launchLoggedIn()
        // Set after launch, so the startup check has already succeeded and only the dialog's own
        // status check fails.
        answerAllWith(500)
        val plans = activity.findViewById<View>(R.id.btn_payment)
        click(plans)
        waitForToast("خطا در اتصال!!")
        val dialog = activity.paymentDialog()!!
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.progressBar).visibility)
        dialog.dismiss()
        plans.performClick()                            // opened again and closed before the status check answers
        // The tap only commits the dialog. This post runs after that commit, so it dismisses the
        // new dialog before the failing answer comes back. runFor then delivers that answer, and
        // the case passes if nothing throws.
        Handler(Looper.getMainLooper()).post {
            activity.paymentDialog()!!.dismiss()
            activity.supportFragmentManager.executePendingTransactions()
        }
        runFor()
        assertEquals(null, activity.paymentDialog())
    }

    @Test
    fun visitorsArePremiumOnly() {
        register("visitor@x.com", fname = "Omid")
        // The visitor asks for this user's profile, which is the visit the list later reports.
        call("Users.php", "idt" to "visitor@x.com", "id" to me, post = false)
        val activity = launchLoggedIn()
        activity.openHiddenVisits()
        assertTrue(activity.paymentDialog() != null)
        assertFalse(activity.shown() is HidVisitFragment)

        activity.isPayment = true
        activity.openHiddenVisits()
        val list = activity.shown()!!.view<RecyclerView>(R.id.rel_userFragment_users)
        waitFor("the visitors") { list.adapter?.itemCount == 1 }
        val row = list.row(0)
        assertEquals("Omid Karimi", row.findViewById<TextView>(R.id.textView1).text.toString())
    }

    @Test
    fun paymentConfirmationFromBillingUnlocksNothing() {
        val activity = launchLoggedIn()
        val retry = activity.findViewById<View>(R.id.btn_error_pay)
        retry.visibility = View.VISIBLE // shown after a confirmation that did not reach the server
        // The retry sends A_Payment. After its answer hides the button, the user is still not
        // premium.
        click(retry)
        waitFor("A_Payment's answer") { retry.visibility == View.GONE }
        assertFalse(activity.isPayment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_payment).visibility)
        activity.openHiddenVisits()
        assertTrue(activity.paymentDialog() != null)
    }

    @Test
    fun visitorsOnAnErrorStatus() {
        val activity = launchLoggedIn()
        activity.isPayment = true
        answerAllWith(500)
        // With isPayment set and every request failing, the visitors screen shows its retry button
        // instead of a list.
        val retry = activity.openHiddenVisits().shown()!!.view<View>(R.id.btn_error_connection)
        waitFor("the retry button") { retry.visibility == View.VISIBLE }
    }
}
