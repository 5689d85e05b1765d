/*
 * MainActivity is the app's single host screen: a toolbar with a drawer and a bottom navigation
 * bar swap fragments into one placeholder, and header views show the account state. On create it
 * starts MessageService, asks the server for the latest version code and the channel-join state,
 * and posts a main-looper runnable that polls the user's status every 6 seconds, updating the
 * message badge, the payment flag and the name fields. The openResume flag lets onResume skip
 * those server checks once, after onCreate, a notification launch or a permission result.
 * isPayment decides whether the hidden-visits entry opens its fragment or a payment dialog. Every
 * network call goes through Retrofit's enqueue and changes views inside its callback.
 */
package com.torravex.messenger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.torravex.messenger.BuildConfig
import com.torravex.messenger.R
import com.torravex.messenger.activities.utils.MessageService
import com.torravex.messenger.activities.utils.Notifications
import com.torravex.messenger.dialog.DialogChannel
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.dialog.DialogUpPic
import com.torravex.messenger.dialog.DialogUpdate
import com.torravex.messenger.fragments.AccountFragment
import com.torravex.messenger.fragments.BlockedFragment
import com.torravex.messenger.fragments.FavFragment
import com.torravex.messenger.fragments.HidVisitFragment
import com.torravex.messenger.fragments.HomeFragment
import com.torravex.messenger.fragments.LawFragment
import com.torravex.messenger.fragments.LoginFragment
import com.torravex.messenger.fragments.ReceivedFragment
import com.torravex.messenger.fragments.SendMsgFragment
import com.torravex.messenger.fragments.SendpostFragment
import com.torravex.messenger.fragments.SupportFragment
import com.torravex.messenger.fragments.UsersFragment
import com.torravex.messenger.model.AdapterBlog
import com.torravex.messenger.model.BadgeDrawable
import com.torravex.messenger.model.LastBlog
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Parcelable is implemented by writing only the three boolean flags below, so the secondary
 * constructor and writeToParcel must keep the same field order.
 */
class MainActivity() : AppCompatActivity(), Notifications, Parcelable {
    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var bottomNavigationView: BottomNavigationView? = null
    /**
     * Read once when the instance is built; every fragment transaction and dialog in this class
     * goes through this one manager.
     */
    val manager = supportFragmentManager
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread, where findViewById
     * and view changes are allowed; onDestroy clears its queue.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When false, the next onResume only resets it to true and skips the server checks. For
     * example, onCreate sets it to false, so the onResume that follows onCreate does not repeat
     * the version and channel requests that onCreate just sent.
     */
    var openResume = true
    /**
     * Stays true until the first new-message notification is shown, and nothing here sets it back,
     * so each instance shows that notification at most once.
     */
    var sendAlarm = true
    /**
     * Written by checkUserStatus and setUserPayment and read by the drawer's hidden-visits entry.
     */
    var isPayment = false
    /**
     * Assigned in onCreate before the polling runnable is posted, because the runnable reads it on
     * every tick.
     */
    lateinit var  preferences: SharedPreferences
    /**
     * Set only by a successful getLastBlog response; setDataOnRecycler reads it, so it must not
     * run before a load succeeds.
     */
    lateinit var blog: List<LastBlog>
    /**
     * Restores the flags in the order writeToParcel writes them: openResume, sendAlarm, isPayment;
     * any nonzero byte means true.
     */
    constructor(parcel: Parcel) : this() {
        openResume = parcel.readByte() != 0.toByte()
        sendAlarm = parcel.readByte() != 0.toByte()
        isPayment = parcel.readByte() != 0.toByte()
    }
    /**
     * Only forwards to the default implementation in Notifications.
     */
    override fun showNotificationWithIcon(context: Context, title: String, description: String, idIcon: Int) {
        super.showNotificationWithIcon(context, title, description, idIcon)
    }
    override fun onResume() {
        super.onResume()
        // A false flag is used up here: it turns back to true, so the next resume does run the
        // checks.
        if (!openResume) openResume = true else {
            getVersionCode()
            // This local shadows the preferences field and is used only to read the stored
            // username.
            val preferences = getSharedPreferences("account", Context.MODE_PRIVATE)
            preferences.getString("username", "")?.let { CheckChannelJoin(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        startService(Intent(applicationContext, MessageService::class.java).also { it.action = packageName })
        getVersionCode()
        preferences = getSharedPreferences("account", Context.MODE_PRIVATE)
        preferences.getString("username", "")?.let { CheckChannelJoin(it) }
        openResume = false
        // Must run after setContentView, because setListeners looks up its views by id.
        setListeners()
        mainHandler.post(object : Runnable {
            override fun run() {
                val userid = preferences.getString("username", "")
                // A stored username means the user is logged in, so the status request runs and
                // the blog panel is hidden; otherwise the toolbar is switched to the logged-out
                // layout.
                if (userid != "") {
                    checkUserStatus(userid.toString())
                    findViewById<RelativeLayout>(R.id.tv_blog).visibility = View.GONE
                } else {
                    val toolbar: Toolbar = findViewById(R.id.toolbar)
                    findViewById<RelativeLayout>(R.id.tv_blog)?.visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_login_toolbar)?.visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_payment)?.visibility = View.GONE
                    findViewById<TextView>(R.id.txt_fullname_main)?.visibility = View.GONE
                    findViewById<TextView>(R.id.txt_username_main)?.visibility = View.GONE
                    // The logged-out state gets a different navigation icon, and the message badge
                    // from earlier ticks is hidden.
                    toolbar.setNavigationIcon(R.drawable.ic_ac_unit_black_24dp)
                    findViewById<TextView>(R.id.txt_count_message)?.visibility = View.GONE
                }
                // Check the user's status again every 6 seconds
                mainHandler.postDelayed(this, 6000)
            }
        })
        // Only on a fresh start; after recreation the fragment manager restores its own fragments,
        // and adding HomeFragment again would stack a duplicate.
        if (savedInstanceState == null) showHomeFragment()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toggle ties the toolbar's navigation button to this drawer, and syncState sets the
        // icon to match the drawer's current open or closed state.
        mDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mDrawerToggle?.syncState()
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.nav_blocked -> {
                        showBlockedFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_hid_view ->  {
                        // Unpaid users get DialogPeyment instead of the fragment, and the drawer
                        // stays open behind the dialog.
                        if (isPayment) {
                            showHidVisitFragment()
                            mDrawerLayout?.closeDrawers()
                        } else {
                            val newuserFragment = DialogPeyment()
                            newuserFragment.show(manager, "")
                        }
                    }
                    R.id.nav_law -> {
                        showLawFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_myPost -> {
                        // Opens the same HomeFragment as the home tab, but with the stored
                        // username under "id_usr"; unlike showHomeFragment it does not call
                        // getLastBlog.
                        preferences = getSharedPreferences("account", Context.MODE_PRIVATE)
                        val userId = preferences.getString("username", "")
                        val ft = manager.beginTransaction()
                        val fragment = HomeFragment()
                        val bundle = Bundle()
                        bundle.putString("id_usr", userId)
                        fragment.arguments = bundle
                        ft.replace(R.id.place_holder, fragment)
                        ft.addToBackStack(null)
                        ft.commit()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_recMess -> {
                        showReceivedFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_sendMess -> {
                        showSendMsgFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_sendPost -> {
                        // The permission is requested only on API N and above while not yet
                        // granted; below N, or once granted, the fragment opens at once. Request
                        // code 201 continues in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            !=  PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 201)
                        } else {
                            showSendpostFragment()
                            mDrawerLayout?.closeDrawers()
                        }
                    }
                    R.id.nav_setting -> {
                        showAccountFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                    R.id.nav_support -> {
                        showSupportFragment()
                        mDrawerLayout?.closeDrawers()
                    }
                }
                // Returning true marks the tapped item as selected for every id, including ids not
                // handled above.
                return true
            }
        })
        bottomNavigationView = findViewById(R.id.btn_nav)
        bottomNavigationView!!.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.nav_home -> showHomeFragment()
                    R.id.nav_favorite -> showFavFragment()
                    R.id.nav_login -> {
                        preferences = getSharedPreferences("account", Context.MODE_PRIVATE)
                        val userid = preferences.getString("username", "")
                        // The same tab shows the account screen to a logged-in user and the login
                        // screen otherwise, based on whether a username is stored.
                        if (userid != "") showAccountFragment() else showLoginFragment()
                    }
                    R.id.nav_users -> showUsersFragment()
                }
                return true
            }
        })
        // Launches tagged "notifyFrag" open the received-messages screen on top of the home
        // fragment already committed above. openResume is cleared so the onResume that follows
        // skips its checks.
        val intent = intent.getStringExtra("From")
        intent?.let { it ->
            when(it) {
                "notifyFrag" -> {
                    openResume = false
                    showReceivedFragment()
                }
            }
        }
    }

    override fun onDestroy() {
        // Ends the 6-second status check with the activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * A permission dialog pauses and resumes the activity, so the flag is cleared first to keep
     * that resume from repeating the server checks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        openResume = false
        if (requestCode == 200) {
            // Each request code checks only its first result; an empty result array, which happens
            // when the request is cancelled, counts as a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogUpPic().show(manager, "")
            } else {
                Toast.makeText(this, "لطفا دسترسی را تایید نمایید!", Toast.LENGTH_LONG).show()
            }
        }
        if (requestCode == 201) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSendpostFragment()
                mDrawerLayout?.closeDrawers()
            } else {
                Toast.makeText(this, "لطفا دسترسی را تایید نمایید!", Toast.LENGTH_SHORT).show()
            }
        }
        if (requestCode == 203) {
            // Code 203 expects two results and shows a separate toast for each of the first two
            // results that was denied.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "دسترسی لازم جهت ارسال عکس فعال نیست!", Toast.LENGTH_SHORT).show()
            }
            if (grantResults.isNotEmpty() && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "دسترسی به هشدار دهنده ویبره فعال نیست!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reuses the badge layer if the icon already has a BadgeDrawable under R.id.ic_badge.
     * Otherwise it creates one, calls mutate so the change does not alter the drawable state
     * shared with other users of the same resource, and puts the badge into that layer. context
     * must be non-null when a new badge is needed, and count must always be non-null.
     */
    fun setBadgeCount(context: Context?, icon: LayerDrawable, count: String?): LayerDrawable {
        var badge: BadgeDrawable
        // Reuse drawable if possible
        val reuse = icon.findDrawableByLayerId(R.id.ic_badge)
        badge = if (reuse != null && reuse is BadgeDrawable) {
            reuse
        } else {
            val newBadge = BadgeDrawable(context!!)
            icon.mutate()
            icon.setDrawableByLayerId(R.id.ic_badge, newBadge)
            newBadge
        }
        badge.setCount(count!!)
        return icon
    }

    /**
     * Failures are ignored without any message. The update dialog appears only when the server's
     * code is higher than the installed one: server 42 against local 40 shows it, while 40, 39 or
     * a null body (such as an HTTP error) does nothing. The isStateSaved check avoids the
     * exception thrown when a dialog is committed after the state has been saved.
     */
    private fun getVersionCode(){
        val retrofit = ApiClient()
        val service = retrofit.getClient().create(ApiService::class.java)
        val call= service.getVersionCode()
        call.enqueue(object : Callback<Int>{
            override fun onFailure(call: Call<Int>?, t: Throwable?) {}
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                val serverVersion = response.body()
                if (serverVersion !=null && serverVersion>BuildConfig.VERSION_CODE && !supportFragmentManager.isStateSaved){
                    DialogUpdate().show(manager, "")
                }
            }
        })
    }

    /**
     * The channel dialog appears only when the body is exactly 1; 0, any other number, a null body
     * or a failure do nothing.
     */
    private fun CheckChannelJoin(userid: String){
        val retrofit = ApiClient()
        val service = retrofit.getClient().create(ApiService::class.java)
        val call= service.CheckChannelJoin(userid)
        call.enqueue(object : Callback<Int>{
            override fun onFailure(call: Call<Int>?, t: Throwable?) {}
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                val result = response.body()
                if (result !=null && result==1 && !supportFragmentManager.isStateSaved){
                    DialogChannel().show(manager, "")
                }
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUserPayment(userId: String, produseId:String, passToken: String){
        val retrofit = ApiClient()
        val service = retrofit.getClient().create(ApiService::class.java)
        val call= service.setUserPayment(userId, produseId, passToken)

        call.enqueue(object : Callback<Result>{
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                findViewById<ProgressBar>(R.id.progressBar_pay).visibility = View.GONE
                findViewById<TextView>(R.id.txt_error_pay).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_error_pay).visibility = View.VISIBLE
            }
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                val faza = response!!.body()
                findViewById<ProgressBar>(R.id.progressBar_pay).visibility = View.GONE
                findViewById<TextView>(R.id.txt_error_pay).visibility = View.GONE
                findViewById<Button>(R.id.btn_error_pay).visibility = View.GONE
                // The safe call makes a null body give a null result, and Kotlin's nullable equals
                // returns false for null, so a null body counts as not paid.
                if (faza?.result.equals("Yes")){
                    findViewById<Button>(R.id.btn_payment).visibility = View.GONE
                    isPayment = true
                }
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    fun checkUserStatus(id: String){
        val countMessage = findViewById<TextView>(R.id.txt_count_message)
        val retrofit = ApiClient()
        val service = retrofit.getClient().create(ApiService::class.java)
        val call= service.checkUserStatus(id)

        call.enqueue(object : Callback<Result>{
            override fun onFailure(call: Call<Result>?, t: Throwable?) {
                // A failed poll shows the connecting spinner and hides both toolbar buttons; the
                // next successful poll hides the spinner again.
                findViewById<ProgressBar>(R.id.progressBar_connect).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_payment).visibility = View.GONE
                findViewById<Button>(R.id.btn_login_toolbar).visibility = View.GONE
            }

            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<Result>?, response: Response<Result>?) {
                // A null body, such as from an HTTP error, is passed to onFailure with its status
                // code, so it shows the same connecting state as a network failure.
                val valueUser = response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                findViewById<ProgressBar>(R.id.progressBar_connect).visibility = View.GONE
                // An empty mail from the server clears the stored username, so the next tick takes
                // the logged-out branch of the polling runnable.
                if (valueUser.mailuser.equals("")) {
                    val editor = preferences.edit()
                    editor.putString("username", "")
                    editor.apply()
                }
                val toolbar: Toolbar = findViewById(R.id.toolbar)
                // The count is compared as a string. For example, "3" shows the text 3 and draws a
                // badge with 3 on the menu icon, and "0" restores the plain icon and hides the
                // counter.
                if (valueUser.countMsg != "0") {
                    countMessage?.text = valueUser.countMsg
                    countMessage?.visibility = View.VISIBLE
                    // A fresh copy of the drawable is loaded on each tick and badged; the cast
                    // requires ic_menu to be a layer-list resource.
                    val icon = ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_menu) as LayerDrawable
                    toolbar.navigationIcon = setBadgeCount(this@MainActivity, icon, valueUser.countMsg)
                    // The notification needs both a message text and an unused sendAlarm, so later
                    // polls still update the badge but do not notify again.
                    if (valueUser.msg !=null && sendAlarm){
                        showNotificationWithIcon(this@MainActivity, "پیام جدید", valueUser.msg, R.drawable.new_friend_notify)
                        sendAlarm=false
                    }
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_menu)
                    countMessage?.visibility = View.GONE
                }
                // "No" clears isPayment and "Yes" sets it and hides the payment button; any other
                // value leaves the flag as it was, and nothing here makes the button visible
                // again.
                if (valueUser!!.result.equals("No")){
                    isPayment = false
                } else if (valueUser.result.equals("Yes")) {
                    findViewById<Button>(R.id.btn_payment).visibility = View.GONE
                    isPayment = true
                }
                findViewById<TextView>(R.id.txt_fullname_main).visibility=View.VISIBLE
                findViewById<TextView>(R.id.txt_username_main).visibility=View.VISIBLE
                findViewById<TextView>(R.id.txt_fullname_main).text = valueUser.fullname
                findViewById<TextView>(R.id.txt_username_main).text = valueUser.mailuser
                findViewById<Button>(R.id.btn_login_toolbar).visibility = View.GONE
            }
        })
    }
    /**
     * Attaches the click handlers to the buttons and images of the activity layout and the drawer
     * header; it runs once, from onCreate.
     */
    private fun setListeners(){
        val btnPayment = findViewById<Button>(R.id.btn_payment)
        val btnLoginToolbar = findViewById<Button>(R.id.btn_login_toolbar)
        val btnErrorPay = findViewById<Button>(R.id.btn_error_pay)

        // Retries the payment call for the stored username, reading the product id from the
        // content description of txt_error_pay.
        btnErrorPay.setOnClickListener(){
            preferences = getSharedPreferences("account", Context.MODE_PRIVATE)
            val userName: String? = preferences.getString("username", "")
            userName?.let { it_ ->
                val pack = findViewById<TextView>(R.id.txt_error_pay).contentDescription
                setUserPayment(it_,pack.toString(),"PAYMENT_PASS_PLACEHOLDER")
            }
        }

        btnPayment.setOnClickListener(){
            DialogPeyment().show(manager, "")
        }
        btnLoginToolbar.setOnClickListener {
            val ft = manager.beginTransaction()
            ft.replace(R.id.place_holder, LoginFragment())
            ft.addToBackStack(null)
            ft.commit()
        }
        // Puts the blog list back into its loading state before reloading, so the callbacks of
        // getLastBlog then show either the list or the error views again.
        findViewById<Button>(R.id.btn_error_connection_main).setOnClickListener {
            findViewById<ProgressBar>(R.id.progressBar_main).visibility=View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_fragmentHome_blog).visibility=View.GONE
            findViewById<Button>(R.id.btn_error_connection_main).visibility=View.GONE
            findViewById<TextView>(R.id.txt_error_connection_main).visibility=View.GONE
            getLastBlog()
        }

        // The drawer header is the first header view of the NavigationView, and the name text and
        // logo are looked up inside it.
        val header = findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        val txt = header.findViewById<TextView>(R.id.txt_navHeader_name)

        txt.setOnClickListener {
            showAccountFragment()
            mDrawerLayout?.closeDrawers()
        }

        // This listener and the next two open a fixed URL with ACTION_VIEW and let the system
        // choose the app that handles it.
        val imgChannel = findViewById<ImageView>(R.id.img_channell)
        imgChannel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                val uri = Uri.parse("https://t.me/example_channel")
                ContextCompat.startActivity(this@MainActivity, Intent(Intent.ACTION_VIEW, uri), bundle)
            }
        })
        val imgRobot = findViewById<ImageView>(R.id.img_robot)
        imgRobot.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                val uri = Uri.parse("https://t.me/example_bot")
                ContextCompat.startActivity(this@MainActivity, Intent(Intent.ACTION_VIEW, uri), bundle)
            }

        })

        val imglogo = header.findViewById<ImageView>(R.id.img_logo)
        imglogo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val bundle = Bundle()
                val uri = Uri.parse("https://messenger.example")
                ContextCompat.startActivity(this@MainActivity, Intent(Intent.ACTION_VIEW, uri), bundle)
            }
        })
        val shareApp = findViewById<ImageView>(R.id.img_share)
        shareApp.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The chooser makes the user pick a target every time, instead of using a default
                // share app.
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, "\uD83C\uDF43شبکه اجتماعی تله کلوب\uD83C\uDF42\nلینک دانلود:\nhttps://cafebazaar.ir/app/com.torravex.messenger/")
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.send_to)))
            }

        })
    }
    /**
     * Like every show method below, it replaces the placeholder and adds the change to the back
     * stack, so Back returns to the previous screen, and repeated taps stack copies. This one also
     * starts loading the blog list shown in the activity's own views.
     */
    private fun showHomeFragment() {
        val ft = manager.beginTransaction()
        val fragment = HomeFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
        getLastBlog()
    }
    private fun showFavFragment() {
        val ft = manager.beginTransaction()
        val fragment = FavFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    private fun showUsersFragment() {
        val ft = manager.beginTransaction()
        val fragment = UsersFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    private fun showLoginFragment() {
        val ft = manager.beginTransaction()
        val fragment = LoginFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    private fun showAccountFragment() {
        val ft = manager.beginTransaction()
        val fragment = AccountFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    private fun showReceivedFragment() {
        val ft = manager.beginTransaction()
        val fragment = ReceivedFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()

    }

    private fun showSendMsgFragment() {
        val ft = manager.beginTransaction()
        val fragment = SendMsgFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    /**
     * Reached from the drawer only when isPayment is true.
     */
    private fun showHidVisitFragment() {
        val ft = manager.beginTransaction()
        val fragment = HidVisitFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    private fun showBlockedFragment() {
        val ft = manager.beginTransaction()
        val fragment = BlockedFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    private fun showSupportFragment(){
        val ft = manager.beginTransaction()
        val fragment = SupportFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    private fun showLawFragment(){
        val ft = manager.beginTransaction()
        val fragment = LawFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Reached either directly from the drawer or after request code 201 is granted.
     */
    private fun showSendpostFragment(){
        val ft = manager.beginTransaction()
        val fragment = SendpostFragment()
        ft.replace(R.id.place_holder, fragment)
        ft.addToBackStack(null)
        ft.commit()
    }
    /**
     * Success with a non-empty list fills the RecyclerView. An empty list shows the same error
     * text and retry button as a failure, and the retry button calls this method again.
     */
    private fun getLastBlog(){
        val retrofit = ApiClient()
        val service = retrofit.getClient().create(ApiService::class.java)
        val call = service.getLastBlog()
        call.enqueue(object : Callback<List<LastBlog>>{
            override fun onFailure(call: Call<List<LastBlog>>?, t: Throwable?) {
                findViewById<ProgressBar>(R.id.progressBar_main).visibility=View.GONE
                findViewById<RecyclerView>(R.id.rv_fragmentHome_blog).visibility=View.GONE
                findViewById<Button>(R.id.btn_error_connection_main).visibility=View.VISIBLE
                findViewById<TextView>(R.id.txt_error_connection_main).visibility=View.VISIBLE
            }

            override fun onResponse(call: Call<List<LastBlog>>?, response: Response<List<LastBlog>>?) {
                // The body is stored in blog before the empty check, so setDataOnRecycler reads
                // the list that just arrived.
                blog = response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                findViewById<ProgressBar>(R.id.progressBar_main).visibility=View.GONE
                if (blog.isEmpty()) {
                    findViewById<RecyclerView>(R.id.rv_fragmentHome_blog).visibility=View.GONE
                    findViewById<Button>(R.id.btn_error_connection_main).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.txt_error_connection_main).visibility=View.VISIBLE
                } else { setDataOnRecycler() }
            }
        })
    }

    /**
     * Each call sets a new vertical layout manager and a new AdapterBlog, replacing what the list
     * held before.
     */
    fun setDataOnRecycler() {
        val rv = findViewById<RecyclerView>(R.id.rv_fragmentHome_blog)
        rv.visibility = View.VISIBLE
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = AdapterBlog(this, blog)
        rv.adapter = adapter
    }

    /**
     * Each flag is one byte, 1 for true and 0 for false, in the order the parcel constructor reads
     * them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (openResume) 1 else 0)
        parcel.writeByte(if (sendAlarm) 1 else 0)
        parcel.writeByte(if (isPayment) 1 else 0)
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable finds its creator through a static field named CREATOR, which a companion object
     * named CREATOR provides.
     */
    companion object CREATOR : Parcelable.Creator<MainActivity> {
        override fun createFromParcel(parcel: Parcel): MainActivity {
            return MainActivity(parcel)
        }

        override fun newArray(size: Int): Array<MainActivity?> {
            return arrayOfNulls(size)
        }
    }
}
