import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.activities.utils.MessageService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Creates the manifest's content providers (Picasso's), as a device does when the app starts. */
fun startProviders() {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/**
 * Starts the stand-in server on a free loopback port for each test, points the app's API address
 * setting at it, and starts MainActivity the way the launcher does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    private val ownServers = mutableListOf<HttpServer>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    open fun serverOptions(): Array<String> = arrayOf()

    @Before
    fun startServer() {
        server = ApiServer.start("0", *serverOptions())
        useStandIn()
    }

    @After
    fun stopServer() {
        server.stop()
        ownServers.forEach { it.stop(0) }
        MessageService.isServiceRunning = false
    }

    /** Points the app at a server of the test's own, whose [answer] answers every request. */
    fun answerWith(answer: (HttpExchange) -> Unit) {
        val own = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        own.createContext("/") { exchange -> exchange.use(answer) }
        own.start()
        ownServers += own
        System.setProperty("messenger.api.url", "http://127.0.0.1:${own.address.port}/api/")
    }

    /** Points the app at a server of the test's own that answers every request with [status] and no body. */
    fun answerAllWith(status: Int = 500) = answerWith { it.sendResponseHeaders(status, -1) }

    /** Points the app back at the stand-in server. */
    fun useStandIn() {
        System.setProperty("messenger.api.url", "http://127.0.0.1:${server.port()}/api/")
    }

    /** Runs the main looper for [millis] of real time, so that answers to requests already sent arrive. */
    fun runFor(millis: Long = 500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun logIn(username: String) {
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("username", username).commit()
    }

    fun storedUsername(): String? =
        app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("username", null)

    fun launch(): MainActivity {
        startProviders()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper, where Retrofit posts its callbacks, until [done] holds. */
    fun waitFor(what: String = "the app", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.showedToast(text) }

    fun FragmentActivity.shown(container: Int = R.id.place_holder): Fragment? =
        supportFragmentManager.findFragmentById(container)

    fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /** Taps a drawer menu item. */
    fun MainActivity.openDrawerItem(item: Int, idle: Boolean = true): MainActivity {
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /**
     * Runs the screen change under way, which sends the new screen's requests, and presses Back at
     * once, as a user leaving before the answers does; then lets those answers arrive.
     */
    fun MainActivity.back() {
        supportFragmentManager.executePendingTransactions()
        onBackPressedDispatcher.onBackPressed()
        runFor()
    }

    /** Taps a bottom navigation item. */
    fun MainActivity.openTab(item: Int, idle: Boolean = true): Fragment? {
        findViewById<BottomNavigationView>(R.id.btn_nav).selectedItemId = item
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        return shown()
    }

    /** The holder of row [i] of a list as its adapter makes and binds it, whether or not it is on screen. */
    fun RecyclerView.holder(i: Int): RecyclerView.ViewHolder =
        adapter!!.createViewHolder(this, adapter!!.getItemViewType(i)).also { reuse(it, i) }

    /** Binds [holder] to row [i], as scrolling reuses a row for another item. */
    fun RecyclerView.reuse(holder: RecyclerView.ViewHolder, i: Int) {
        @Suppress("UNCHECKED_CAST") (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
    }

    /** Row [i] of a list as its adapter makes and binds it, whether or not it is on screen. */
    fun RecyclerView.row(i: Int): View = holder(i).itemView

    /** Scrolls a list to its last row, as a user's swipe does, and lets the scroll settle. */
    fun RecyclerView.scrollToEnd() {
        smoothScrollToPosition(adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A message row has the unread background that AdapterComment gives it. */
    fun View.markedUnread(): Boolean =
        (findViewById<View>(R.id.rel_comment_parent).background as? ColorDrawable)?.color == app.getColor(R.color.colorRed)

    fun rows(list: RecyclerView): List<View> = (0 until list.adapter!!.itemCount).map { list.row(it) }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends one request to the stand-in as the app would, for setting up what a test starts from. */
    fun call(file: String, vararg fields: Pair<String, String>, post: Boolean = true): String {
        val form = fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val base = "http://127.0.0.1:${server.port()}/api/$file"
        val connection = URL(if (post) base else "$base?$form").openConnection() as HttpURLConnection
        if (post) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        return connection.inputStream.use { String(it.readBytes()) }
    }

    fun register(email: String, fname: String = "Ali", gender: String = "مرد", age: String = "30",
                 province: String = "8", job: String = "teacher", marriage: String = "1"): String =
        call("Register.php", "idt" to "", "email" to email, "fname" to fname, "lname" to "Karimi",
            "age" to age, "gender" to gender, "city" to "Karaj", "province" to province, "job" to job,
            "description" to "about me", "education" to "لیسانس", "marriage" to marriage)

    fun sendPost(username: String, subject: String, text: String = "text of $subject") =
        call("SendPost.php", "idt" to username, "image" to "", "subject" to subject, "textPost" to text)

    fun sendMessage(from: String, to: String, text: String, post: String = "0") =
        call("Message.php", "id_from" to from, "id_to" to to, "id_post" to post, "txt_msg" to text)
}
