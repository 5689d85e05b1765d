/*
 * Robolectric tests of the account screens against the ApiServer that AppTest starts for each
 * test. Each test seeds accounts through call and register, fakes a login by writing the stored
 * username, and launches MainActivity. It then drives the views and checks toasts, the screen
 * shown and what the server stored. The helpers open the account tab and wait on the profile text
 * to know when an answer has been applied. Several tests switch to a server answering 500, or
 * leave a screen before its answer arrives.
 */
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.dialog.DialogSocial
import com.torravex.messenger.dialog.DialogUpPic
import com.torravex.messenger.fragments.AccountFragment
import com.torravex.messenger.fragments.LoginFragment
import com.torravex.messenger.fragments.RegisterFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Log in, register and edit, account settings, profile picture, social links. */
class AccountTest : AppScreens() {
    /**
     * These arguments go to ApiServer.start before each test; the user "123" that
     * accountSettingsSavedAndLogOut logs in as, whose profile shows Reza Ahmadi, comes from them.
     */
    override fun serverOptions() = arrayOf("--telegram-user", "123", "reza_t", "Reza", "Ahmadi")

    /**
     * Shows LoginFragment while no username is stored and AccountFragment once one is, which is
     * why callers cast the result either way.
     */
    private fun MainActivity.openAccountTab(): Fragment? = openTab(R.id.nav_login)

    /** The account screen once its profile has loaded. */
    private fun MainActivity.account(): AccountFragment {
        val account = shown() as AccountFragment
        // The profile line is filled only from the server's answer, so non-empty text is the sign
        // that the profile request has come back.
        waitFor("the profile") { account.view<TextView>(R.id.txt_prf).text.isNotEmpty() }
        return account
    }

    /** Clicks a setting and waits until Profile.php's answer has refilled the screen. */
    private fun AccountFragment.change(id: Int) {
        // Clearing the text first makes the wait below succeed only after a new answer; with the
        // old text still there it would return at once, before the save is done.
        view<TextView>(R.id.txt_prf).text = ""
        click(view(id))
        waitFor("the saved setting") { view<TextView>(R.id.txt_prf).text.isNotEmpty() }
    }

    private fun profile(username: String) = call("Profile.php", "idt" to username)

    private fun LoginFragment.askCode(username: String) {
        view<EditText>(R.id.edt_fragmentAccount_userName).setText(username)
        // The same button first asks for a code and later sends it, which is why enterCode returns
        // it rather than clicking it.
        click(view(R.id.btn_fragmentAccount_register))
    }

    /** Types the code sent to [username] and gives the button that sends it. */
    private fun LoginFragment.enterCode(username: String): View {
        val pass = view<EditText>(R.id.edt_fragmentAccount_pass)
        waitFor("the code field") { pass.visibility == View.VISIBLE }
        pass.setText(server.loginCode(username))
        return view(R.id.btn_fragmentAccount_register)
    }

    @Test
    fun logInWithTheMailedCode() {
        register("ali@x.com")
        val login = launch().openAccountTab() as LoginFragment
        login.askCode("ali@x.com ")                 // a keyboard's trailing space is not stored
        click(login.enterCode("ali@x.com"))
        // Matching the name without the trailing space shows that the app trims it before storing.
        waitFor("the login") { storedUsername() == "ali@x.com" }
        // After login the account screen is placed in the rel_login container, not in
        // place_holder.
        val account = login.activity!!.shown(R.id.rel_login) as AccountFragment
        waitFor("the profile") { account.view<TextView>(R.id.txt_prf).text.startsWith("Ali Karimi") }
    }

    @Test
    fun loginRefusesUnknownUserAndWrongCode() {
        register("ali@x.com")
        val login = launch().openAccountTab() as LoginFragment
        login.askCode("nobody@x.com")
        waitForToast("نام کاربری یا کلمه عبور اشتباه است")
        val pass = login.view<EditText>(R.id.edt_fragmentAccount_pass)
        assertEquals(View.GONE, pass.visibility)

        login.askCode("ali@x.com")
        waitFor("the code field") { pass.visibility == View.VISIBLE }
        pass.setText("1")                           // codes have five digits
        click(login.view(R.id.btn_fragmentAccount_register))
        waitForToast("کد ورود اشتباه است")
        assertTrue(storedUsername().isNullOrEmpty())
    }

    private fun RegisterFragment.fill(email: String) {
        view<EditText>(R.id.txt_email_reg).setText(email)
        view<EditText>(R.id.txt_fname_reg).setText("Sara")
        view<EditText>(R.id.txt_lname_reg).setText("Rahimi")
        view<EditText>(R.id.txt_age_reg).setText("28")
        view<EditText>(R.id.txt_city_reg).setText("Rey")
        view<EditText>(R.id.txt_job_reg).setText("doctor")
        view<RadioButton>(R.id.radioWoman).isChecked = true
        view<RadioButton>(R.id.radioM).isChecked = true
        // Spinner positions 8 and 3 are later checked against the stored province and education,
        // and they are read back unchanged when the form is reopened for editing.
        view<Spinner>(R.id.spinner).setSelection(8)
        view<Spinner>(R.id.spinner_edu).setSelection(3)
    }

    private fun MainActivity.openSignUp(): RegisterFragment {
        click((openAccountTab() as LoginFragment).view(R.id.btn_website_signUp))
        return shown() as RegisterFragment
    }

    @Test
    fun registerThenEditProfile() {
        val activity = launch()
        val form = activity.openSignUp()
        form.fill("sara@x.com")
        click(form.view(R.id.btnRegister))
        waitFor("the login screen") { activity.shown() is LoginFragment }
        val notice = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_dialog_help)
        assertTrue(notice.text.startsWith("ثبت نام با موفقیت"))
        // A GET to Users.php with the email returns the stored record as JSON, which is searched
        // here for exact field fragments.
        val stored = call("Users.php", "idt" to "", "id" to "sara@x.com", post = false)
        for (field in listOf("\"province\":\"تهران\"", "\"education\":\"لیسانس\"", "\"gender\":\"زن\"", "\"marriage\":\"4\""))
            assertTrue(stored, stored.contains(field))

        logIn("sara@x.com")
        val account = activity.openAccountTab() as AccountFragment
        click(account.view(R.id.rel_prf_edit))
        val edit = activity.shown() as RegisterFragment
        val job = edit.view<EditText>(R.id.txt_job_reg)
        // The edit form fills itself from the server, so it is read only after the job field shows
        // the registered value.
        waitFor("the filled form") { job.text.toString() == "doctor" }
        assertEquals(8, edit.view<Spinner>(R.id.spinner).selectedItemPosition)
        assertEquals(3, edit.view<Spinner>(R.id.spinner_edu).selectedItemPosition)
        assertTrue(edit.view<RadioButton>(R.id.radioWoman).isChecked)
        job.setText("surgeon")
        click(edit.view(R.id.btnRegister))
        waitForToast("پروفایل با موفقیت ویرایش گردید.")
        waitFor("the account screen") { activity.shown() is AccountFragment }
        // The second read of the record confirms that the edit replaced the stored job, not only
        // the text on screen.
        assertTrue(call("Users.php", "idt" to "", "id" to "sara@x.com", post = false).contains("\"job\":\"surgeon\""))
    }

    @Test
    fun registerRefusesMissingFieldsAndKnownEmail() {
        // The email is registered first, so after the empty form is refused, the filled one is
        // refused as already known.
        register("sara@x.com")
        val form = launch().openSignUp()
        click(form.view(R.id.btnRegister))
        waitForToast("لطفا همه موارد را تکمیل نمایید.")
        form.fill("sara@x.com")
        click(form.view(R.id.btnRegister))
        waitForToast("ایمیل قبلا ثبت شده!")
    }

    @Test
    fun accountSettingsSavedAndLogOut() {
        logIn("123")
        val activity = launch()
        activity.openAccountTab()
        val account = activity.account()
        assertTrue(account.view<TextView>(R.id.txt_prf).text.startsWith("Reza Ahmadi"))
        assertEquals("نوع عضویت: عادی (رایگان)", account.view<TextView>(R.id.txt_type_account).text.toString())
        assertTrue(account.view<RadioButton>(R.id.radio_mess1).isChecked)
        // Each change waits for the profile to refill before the next click, so the four saves
        // reach the server one after another.
        account.change(R.id.radio_mess3)
        account.change(R.id.radio_album2)
        account.change(R.id.radio_tlg2)
        account.change(R.id.reciveTlgSwitch)
        val saved = profile("123")
        for (field in listOf("\"mess_acc\":\"3\"", "\"album_acc\":\"2\"", "\"tlg_display\":\"2\"", "\"send_tlg\":\"2\""))
            assertTrue(saved, saved.contains(field))

        // Choosing the hidden option opens the payment dialog instead of saving: the visible
        // option stays checked and the stored status stays 1.
        click(account.view(R.id.radio_hid2))         // hiding the profile is for premium members
        assertTrue(activity.supportFragmentManager.fragments.any { it is DialogPeyment })
        assertTrue(account.view<RadioButton>(R.id.radio_hid1).isChecked)
        assertTrue(profile("123").contains("\"status\":\"1\""))

        click(account.view(R.id.txt_fragmentAccount_exit))
        assertEquals("", storedUsername())
        assertTrue(activity.shown() is LoginFragment)
    }

    @Test
    fun pickedPictureBecomesTheProfilePicture() {
        register("ali@x.com")
        logIn("ali@x.com")
        val activity = launch()
        activity.openAccountTab()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val account = activity.account()
        click(account.view(R.id.btn_edit_photo))
        val dialog = activity.supportFragmentManager.findFragmentByTag("DialogUpPic") as DialogUpPic
        click(dialog.requireView().findViewById(R.id.btnSelectImage))
        // The select button starts a picker for a result; the picked file is handed to the dialog
        // directly below.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)

        val file = File(app.cacheDir, "picked.jpg")
        // A 48 by 36 picture, so its height of 36 later tells the loaded picture apart.
        file.outputStream().use { Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // the file's path as the Uri: under Robolectric, ImageView reads file:// and content:// Uris
        // through ImageDecoder, which can't open a file descriptor here
        dialog.onActivityResult(654, Activity.RESULT_OK, Intent().setData(Uri.parse(file.path)))
        click(dialog.requireView().findViewById(R.id.btnSendImageRequest))
        waitForToast("تصویر با موفقیت جایگزین گردید.")
        // On a fresh server the first upload is saved as picture 1, which the user record now
        // points to.
        assertTrue(call("Users.php", "idt" to "", "id" to "ali@x.com", post = false).contains("/pics/1.jpg\""))

        // After the upload the account screen is replaced, so the wait compares instances by
        // identity before reading the new one's picture.
        waitFor("a new account screen") { activity.shown() !== account }
        val picture = activity.account().view<ImageView>(R.id.profile_round)
        waitForPicture(picture, 36)
    }

    @Test
    fun socialLinksLoadedAndSaved() {
        register("ali@x.com")
        // The telegram link is stored before login so the dialog has something to load.
        call("Social.php", "idt" to "ali@x.com", "telegram" to "ali_t", "whatsapp" to "", "instagram" to "", "facebook" to "")
        logIn("ali@x.com")
        val activity = launch()
        activity.openAccountTab()
        click(activity.account().view(R.id.rel_social_edit))
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogSocial>().single()
        val telegram = dialog.requireView().findViewById<EditText>(R.id.txtTelegram)
        waitFor("the stored links") { telegram.text.toString() == "ali_t" }
        dialog.requireView().findViewById<EditText>(R.id.txtInstagram).setText("ali_i")
        click(dialog.requireView().findViewById(R.id.btn_social))
        waitForToast("اطلاعات با موفقیت ویرایش گردید.")
        assertEquals("""{"telegram":"ali_t","whatsapp":"","instagram":"ali_i","facebook":""}""",
            call("CheckUserSocial.php", "username" to "ali@x.com"))
    }

    @Test
    fun accountScreensShowServerErrors() {
        val activity = launch()
        // From here on every request gets a 500 with no body, so the login's code request fails.
        answerAllWith(500)
        (activity.openAccountTab() as LoginFragment).askCode("ali@x.com")
        waitForToast("خطا در اتصال!!")

        logIn("ali@x.com")
        val account = activity.openAccountTab() as AccountFragment
        // With the profile request failing, the account screen shows its retry button instead of a
        // profile.
        waitFor("the retry button") { account.view<View>(R.id.btn_error_connection).visibility == View.VISIBLE }
        click(account.view(R.id.radio_mess3))       // a setting before any profile has loaded
        val edit = account.view<View>(R.id.rel_prf_edit)
        click(edit)
        // The second click lands on a view of the account screen that the first click already
        // replaced.
        click(edit)                                  // a second tap on the screen just left
        val form = activity.shown() as RegisterFragment
        waitFor("the form's retry button") { form.view<View>(R.id.btn_error_connection).visibility == View.VISIBLE }
        ShadowToast.reset()
        click(form.view(R.id.btnRegister))
        waitForToast("خطای اتصال به سرور")
    }

    @Test
    fun accountScreensLeftBeforeTheAnswer() {
        register("ali@x.com")
        val activity = launch()
        val login = activity.openAccountTab() as LoginFragment
        login.askCode("ali@x.com")
        // performClick does not run the looper, so Back comes before the login's answer is
        // handled.
        login.enterCode("ali@x.com").performClick()
        activity.back()                              // before the login's answer

        logIn("ali@x.com")
        val account = activity.openAccountTab()!!
        account.view<View>(R.id.rel_prf_edit).performClick()
        activity.back()                              // before the form's profile
        click(account.view(R.id.rel_prf_edit))
        val edit = activity.shown() as RegisterFragment
        waitFor("the filled form") { edit.view<EditText>(R.id.txt_job_reg).text.isNotEmpty() }
        edit.view<View>(R.id.btnRegister).performClick()
        activity.back()                              // before the save's answer

        // With idle false, the tab switch runs only inside back, so the failing profile request is
        // sent and the screen is left in the same step.
        answerAllWith(500)
        activity.openTab(R.id.nav_login, idle = false)
        activity.back()                              // before the profile's error status
    }

    @Test
    fun pictureUploadErrorShownAndClosingBeforeItsAnswerIsSafe() {
        register("ali@x.com")
        logIn("ali@x.com")
        val activity = launch()
        activity.openAccountTab()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(activity.account().view(R.id.btn_edit_photo))
        val dialog = activity.supportFragmentManager.findFragmentByTag("DialogUpPic") as DialogUpPic
        val send = dialog.view<View>(R.id.btnSendImageRequest)
        answerAllWith(500)
        click(send)
        waitForToast("خطا در ارسال!!")
        assertEquals(View.GONE, dialog.view<View>(R.id.progressBar_send_post).visibility)
        // Points the app back at ApiServer, so the second upload gets a real answer after the
        // dialog is gone.
        useStandIn()
        send.performClick()
        dialog.dismiss()                                // before the upload's answer
        // The dismissal is carried out at once, so the answer that runFor lets arrive finds the
        // dialog removed; the test passes if nothing throws.
        activity.supportFragmentManager.executePendingTransactions()
        runFor()
    }

    @Test
    fun socialLinksErrorsShownAndClosingBeforeTheAnswersIsSafe() {
        register("ali@x.com")
        logIn("ali@x.com")
        val activity = launch()
        activity.openAccountTab()
        val account = activity.account()
        // The failing server is set before the dialog opens, so its lookup of the stored links
        // fails.
        answerAllWith(500)
        val manager = activity.supportFragmentManager
        click(account.view(R.id.rel_social_edit))
        waitForToast("خطا در اتصال!!")
        val dialog = manager.fragments.filterIsInstance<DialogSocial>().single()
        click(dialog.view(R.id.btn_social))
        waitForToast("خطای اتصال به سرور")
        dialog.dismiss()
        // The posted block runs after the dialog's pending addition, so it finds the new dialog,
        // saves and dismisses it before either request is answered.
        account.view<View>(R.id.rel_social_edit).performClick()
        Handler(Looper.getMainLooper()).post {          // saved and closed before the lookup and the save answer
            val again = manager.fragments.filterIsInstance<DialogSocial>().single()
            again.view<View>(R.id.btn_social).performClick()
            again.dismiss()
            manager.executePendingTransactions()
        }
        // Lets the lookup and save answers arrive after the dialog is gone.
        runFor()
    }
}
