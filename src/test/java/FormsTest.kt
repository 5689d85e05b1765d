/*
 * Robolectric tests of the send-post and support forms. Before each one a user is registered and
 * logged in, and storage permission is granted, ahead of MainActivity being launched. Forms are
 * reached through the drawer, filled by setting the shown fragment's fields and sent with the
 * shared send button. Results are checked through toasts, the fragment then shown and what
 * lastPosts.php returns from the server. Two tests point the app at a server answering 500, then
 * back at ApiServer, and leave the screen before the retried request is answered.
 */
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.fragments.HomeFragment
import com.torravex.messenger.fragments.SendpostFragment
import com.torravex.messenger.fragments.SupportFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Send a post and support, and their refusal of empty fields. */
class FormsTest : AppTest() {
    /**
     * One address serves as both the registered email and the stored username.
     */
    private val me = "me@x.com"

    @Before
    fun loggedIn() {
        register(me)
        logIn(me)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Types into a field of whichever fragment place_holder currently shows.
     */
    private fun MainActivity.type(id: Int, text: String) = shown()!!.view<EditText>(id).setText(text)

    @Test
    fun sendPostWithPictureIsStored() {
        val activity = launch().openDrawerItem(R.id.nav_sendPost)
        assertTrue(activity.shown() is SendpostFragment)
        activity.type(R.id.editTextPostSubject, "My trip")
        activity.type(R.id.editTextPost, "Two days in Yazd")

        // A picked picture by a resource address: a file or content address goes through
        // ImageDecoder, which here needs java.io opened to Robolectric (--add-opens).
        val picture = Uri.parse("android.resource://${app.packageName}/drawable/ic_logo")
        click(activity.shown()!!.view(R.id.btnSelectImage))
        // Takes the picker intent that the button started, so the result can be delivered back
        // against it.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picture))

        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        // A successful send returns to the home screen.
        waitFor("HomeFragment") { activity.shown() is HomeFragment }
        val stored = call("lastPosts.php", "page" to "0", "id_usr" to me, post = false)
        // The stored post carries the subject and a picture path; on a fresh server the first
        // picture is number 1.
        assertTrue(stored, stored.contains("\"subject\":\"My trip\"") && stored.contains("/pics/1.jpg"))
    }

    @Test
    fun sendPostErrorStatusThenLeavingBeforeTheAnswer() {
        val activity = launch().openDrawerItem(R.id.nav_sendPost)
        activity.type(R.id.editTextPostSubject, "My trip")
        activity.type(R.id.editTextPost, "Two days in Yazd")
        answerAllWith(500)
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        waitForToast("خطا در اتصال!!")
        useStandIn()
        // The retry is clicked and the screen popped before the looper runs, so its answer arrives
        // with the form gone.
        activity.shown()!!.view<View>(R.id.btnSendImageRequest).performClick()
        activity.supportFragmentManager.popBackStackImmediate()
        runFor()
        // The post sent just before leaving is still stored.
        assertTrue(call("lastPosts.php", "page" to "0", post = false).contains("\"subject\":\"My trip\""))
    }

    @Test
    fun supportReportIsSent() {
        val activity = launch().openDrawerItem(R.id.nav_support)
        assertTrue(activity.shown() is SupportFragment)
        activity.shown()!!.view<Spinner>(R.id.spinner).setSelection(2)
        activity.type(R.id.editTextPost, "The app stops")
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        waitForToast("گزارش شما با موفقیت به ما ارسال گردید.")
        // After a report, the home screen is shown in the form's own container, not in
        // place_holder.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.rel_sendpost_fragment) is HomeFragment)
    }

    @Test
    fun emptyFieldsAreRefused() {
        val activity = launch().openDrawerItem(R.id.nav_sendPost)
        activity.type(R.id.editTextPost, "no subject")
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        waitForToast("لطفا همه را تکمیل کنید")
        // A missing subject sends nothing, so the server still has no posts.
        assertEquals("[]", call("lastPosts.php", "page" to "0", post = false))

        ShadowToast.reset()
        activity.openDrawerItem(R.id.nav_support)
        activity.type(R.id.editTextPost, "no subject chosen")
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        // First the spinner is left unchosen and then the text is empty; each attempt gives one
        // refusal toast, two in all.
        activity.shown()!!.view<Spinner>(R.id.spinner).setSelection(1)
        activity.type(R.id.editTextPost, "")
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("لطفا همه را تکمیل کنید", ShadowToast.getTextOfLatestToast())
        // Once a second has passed on the clock, nothing has been placed in the form's container,
        // so neither refusal moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.rel_sendpost_fragment))
    }

    @Test
    fun supportOnAnErrorAndWhenLeft() {
        val activity = launch().openDrawerItem(R.id.nav_support)
        activity.shown()!!.view<Spinner>(R.id.spinner).setSelection(2)
        activity.type(R.id.editTextPost, "The app stops")
        answerAllWith(500)
        click(activity.shown()!!.view(R.id.btnSendImageRequest))
        waitForToast("خطا در اتصال!!")
        useStandIn()
        // The retry is sent to ApiServer, and back leaves the form before its answer arrives.
        activity.shown()!!.view<View>(R.id.btnSendImageRequest).performClick()
        activity.back()
    }
}
