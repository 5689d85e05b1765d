/*
 * Shows one user's profile. onCreateView requires a stored username, takes the profile id from the
 * arguments, starts a profile request and a block-status query, binds the views and sets the
 * listeners. The profileUser response fills the string fields and views from the first list item,
 * and the contact, album and message actions read those fields later. setBlocked serves both the
 * status query (status 0) and the block button (status 1), and its result string sets the block
 * button's text and background. The blog and album buttons open other fragments through
 * replaceFragment, which keys back stack entries by class name.
 */
package com.torravex.messenger.fragments

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogMessage
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.model.Result
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most lateinit string fields are set only in profileUser's response handler. Reading one before a
 * profile has loaded throws UninitializedPropertyAccessException, which is why two listeners test
 * ::idTlg.isInitialized first.
 */
class DetailUserFragment : Fragment() {

    private lateinit var imgSlide: ImageView
    private lateinit var subject: TextView
    private lateinit var txtBlockUser: Button
    private lateinit var txtBlogUser: Button
    private lateinit var fulluser: TextView
    private lateinit var date: TextView
    private lateinit var txtFooterLeft: TextView
    private lateinit var preferences: SharedPreferences
    /**
     * Starts as the "id_usr" argument and is replaced by the server's id_usr once the profile
     * loads. Later calls to report, block, message, blog and album use whichever value is current.
     */
    lateinit var idFrom: String
    /**
     * Holds the logged-in username from preferences and is sent as the viewer's id in block and
     * report requests.
     */
    private lateinit var idTo: String
    private lateinit var txtDetailFragmentReport: Button
    private lateinit var btnErrorConnection: Button
    private lateinit var txtErrorConnection: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var imgTelegram: ImageView
    private lateinit var imgInstagram: ImageView
    private lateinit var imgWhatsapp: ImageView
    private lateinit var idTelegram: String
    private lateinit var idWhatsapp: String
    private lateinit var idInstagram: String
    private lateinit var idFacebook: String
    private lateinit var imgFacebook: ImageView
    private lateinit var sendMsg: Button
    private lateinit var openComments: String
    private lateinit var txtAlbumUser: Button
    private lateinit var idTlg: String
    private lateinit var marriage: String
    private lateinit var dateEnter: String
    private lateinit var education: String
    private lateinit var job: String
    private lateinit var txttlg: TextView
    private lateinit var city: String
    private lateinit var fname: String
    private lateinit var lname:String
    private lateinit var gender:String
    private lateinit var age:String
    private lateinit var description:String
    private lateinit var url:String
    private lateinit var urlsmall:String
    var page: Int = 0

    var loading = true
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.detail_user_fragment, container, false)

        (activity as MainActivity).openResume = false
        // The "account" preferences are read once here and again in the retry listener, so a
        // username saved or cleared in between is picked up on retry.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")

// A missing username reads as empty. The login screen then replaces the placeholder on the back
// stack, this fragment is removed, and nothing more runs here.
if(username==""){
    // The transaction is built before the dialog but committed after it. The dialog is tied to the
    // activity context, so it stays on screen after this fragment is removed.
    val transaction = (this.context as AppCompatActivity).supportFragmentManager.beginTransaction()
    transaction.replace(R.id.place_holder, LoginFragment())

    val str = "قبل از استفاده لازم هست وارد شوید"
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog)
    val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
    txtDialog.text = str
    dialog.show()

    // The login fragment goes on the back stack with no name, so Back undoes the replacement.
    transaction.addToBackStack(null)
    transaction.commit()
    (this.context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this)
        .commit()
    // The inflated view is returned with no views bound and no listeners set, because the fragment
    // has already been removed.
    return view
}
        // getString has a nullable return type even with a non-null default, so !! is needed here.
        // By this point the value is never empty.
        idTo = username!!
        // The string template turns a missing argument into text. With no "id_usr" key, idFrom
        // becomes "null", not null. If there is no arguments bundle at all, arguments!! throws.
        idFrom = "${arguments!!.getString("id_usr")}"

        // Only the exact value "yes" opens the message dialog at once. It opens before the profile
        // loads, so the dialog gets the argument id, not the server's id_usr.
        if (arguments!!.getString("openComments") != null) {
            openComments = "${arguments!!.getString("openComments")}"
            if (openComments == "yes") {
                funSendMsg()
            }
        }



        // The request is only enqueued here. Retrofit delivers the callback on the main thread
        // after onCreateView returns, so the views bound below are set by then.
        profileUser(username, idFrom)

        imgSlide = view.findViewById(R.id.img_detailFragment_slide)
        subject = view.findViewById(R.id.txt_detailFragment_title)
        fulluser = view.findViewById(R.id.txt_detailFragment_desc)
        date = view.findViewById(R.id.txt_detailFragment_date)
        txttlg = view.findViewById(R.id.txt_detailFragment_tlg)
        imgTelegram = view.findViewById(R.id.telegram)
        imgWhatsapp = view.findViewById(R.id.whatsapp)
        imgInstagram = view.findViewById(R.id.instagram)
        imgFacebook = view.findViewById(R.id.facebook)
        sendMsg = view.findViewById(R.id.txt_send_user_message)
        txtAlbumUser = view.findViewById(R.id.txt_album_user)
        txtBlogUser = view.findViewById(R.id.txt_blog_user)
        txtBlockUser = view.findViewById(R.id.txt_block_user)
        txtDetailFragmentReport = view.findViewById(R.id.txt_detailFragment_report)
        btnErrorConnection = view.findViewById(R.id.btn_error_connection)
        txtFooterLeft = view.findViewById(R.id.txt_row_footer_left)

        txtErrorConnection = view.findViewById(R.id.txt_error_connection)


        progressBar = view.findViewById(R.id.progressBar)


        // Status 0 only asks for the current state. The "status is ..." replies update the block
        // button without a toast.
        if(username!=""){
            setBlocked(idTo, idFrom, 0)

        }

        // Must come after every findViewById above, because the listeners go onto those lateinit
        // views.
        setListeners()

        return view
    }


    /**
     * idt is the viewer's username and id is the profile's id. Only the first element of the
     * returned list is shown.
     */
    private fun profileUser(idt: String, id: String) {

        val apiClient = ApiClient()

        val call = apiClient.getClient().create(ApiService::class.java).profileUser(idt, id)

        call.enqueue(object : Callback<List<UserInfo>> {

            override fun onResponse(call: Call<List<UserInfo>>, response: Response<List<UserInfo>>) {

                progressBar.visibility = View.GONE
                // A null body, for example from an HTTP 500, goes to onFailure with the message
                // "HTTP 500". That shows the retry button instead of leaving the screen empty.
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // An empty list only hides the progress bar. The fields stay uninitialized and no
                // view changes.
                if (!rp.isEmpty()) {

                    // Later requests use the server's id, not the one passed in the arguments.
                    idFrom = (rp[0].id_usr)

                    url = rp[0].picAddressLarg
                    urlsmall = rp[0].picAddress
                    city = rp[0].city
                    fname = rp[0].fname
                    lname = rp[0].lname
                    gender = rp[0].gender
                    age = rp[0].age
                    description = rp[0].description
                    idTlg = rp[0].id_tlg
                    idTelegram = rp[0].telegram
                    idWhatsapp = rp[0].whatsapp
                    idInstagram = rp[0].instagram
                    idFacebook = rp[0].facebook
                    marriage = rp[0].marriage
                    education = rp[0].education
                    job = rp[0].job
                    dateEnter = rp[0].date_enter

// Each contact icon is only ever switched to visible here, never hidden, and only when its handle
// is non-empty.
if(rp[0].telegram.isNotEmpty()) {
    imgTelegram.visibility = View.VISIBLE
}
                    if(rp[0].whatsapp.isNotEmpty()) {
                        imgWhatsapp.visibility = View.VISIBLE
                    }
                    if(rp[0].instagram.isNotEmpty()) {
                        imgInstagram.visibility = View.VISIBLE
                    }
                    if(rp[0].facebook.isNotEmpty()) {
                        imgFacebook.visibility = View.VISIBLE
                    }
                    // Any id containing "@" hides the album button.
                    if(idFrom.contains("@")) {
                        txtAlbumUser.visibility = View.GONE
                    }


                    // An empty large-picture URL hides the image. Otherwise Picasso shows the
                    // placeholder while loading and the error drawable if loading fails.
                    if (url.isNotEmpty()) {

                            imgSlide.visibility=View.VISIBLE

                            Picasso.get()
                                .load(url)
                                .placeholder(R.drawable.progress_animation)
                                .error(R.drawable.ic_error_black_24dp)
                                .into(imgSlide)


                    }else{
                        imgSlide.visibility=View.GONE

                    }



                    // Only marriage "4" selects the first label. Every other value, including an
                    // empty one, selects the second.
                    val mar = if (marriage == "4") {
                        "متاهل"
                    } else {
                        "مجرد"
                    }

// For example, education "X" and job "Y" give the label, " - ", the degree label with X, then the
// job label with Y, a newline and a space. The last-login text and dateEnter are appended below.
val strDesc=mar+" - مدرک: "+education+" - شغل: "+job+"\n "

                    // The Telegram line is hidden when idTlg is empty. Otherwise it shows idTlg as
                    // it is, including the marker string checked in setListeners.
                    if(idTlg.isNotEmpty()) {
                        txttlg.text=" آی دی تلگرام: ${idTlg} "
                    }else
                    {
                        txttlg.visibility=View.GONE
                    }
                    date.text=strDesc+"آخرین ورود: "+dateEnter


                    // The title combines first and last name, then gender, age and city in
                    // parentheses.
                    val sbj="$fname $lname ($gender $age ساله از $city) "
                    subject.text=sbj
                    txtFooterLeft.text=rp[0].star
                    fulluser.text=description


                }
            }

            // Returns when the fragment's view is gone, so a late reply changes no views on a
            // closed screen.
            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطای اتصال به سرور", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE


            }
        })

    }







    /**
     * status 1 is sent by the block button to toggle the state, and status 0 only reads it. The
     * server's result string selects the branch below.
     */
    private fun setBlocked(idt: String, id_usr: String, status: Int) {

        val apiClient = ApiClient()

        val call = apiClient.getClient().create(ApiService::class.java).setBlocked(idt, id_usr, status)

        call.enqueue(object : Callback<Result> {

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                // A null body goes to onFailure, which shows the connection-error toast.
                val body = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE

                // Any result string not listed leaves the button as it is and only hides the
                // progress bar.
                when (body.result) {
                    "blocked" -> {
                        Toast.makeText(context, "قطع ارتباط با موفقیت انجام شد.", Toast.LENGTH_LONG).show()
                        // "blocked" and "status is blocked" set the same red background and label.
                        // "unblocked" and "status is not blocked" set the other pair, so the
                        // button always shows the action that reverses the current state.
                        txtBlockUser.setBackgroundResource(R.drawable.shape_btn_red)
                        txtBlockUser.text = "ایجاد ارتباط"
                    }
                    "not" -> {
                        Toast.makeText(context, "خطا در ارسال!!", Toast.LENGTH_SHORT).show()
                    }
                    "unblocked" -> {
                        Toast.makeText(context, "ایجاد ارتباط با موفقیت انجام شد.", Toast.LENGTH_LONG).show()
                        txtBlockUser.setBackgroundResource(R.drawable.edt_search_shape)
                        txtBlockUser.text = "قطع ارتباط"
                    }

                    "status is blocked" -> {
                        txtBlockUser.setBackgroundResource(R.drawable.shape_btn_red)
                        txtBlockUser.text = "ایجاد ارتباط"
                    }

                    "status is not blocked" -> {
                        txtBlockUser.setBackgroundResource(R.drawable.edt_search_shape)
                        txtBlockUser.text = "قطع ارتباط"
                    }


                }

            }

            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }
        })


    }

    /**
     * The report button calls this with empty subject, text and post id, so only the two user ids
     * carry data.
     */
    private fun sendReport(subject: String, textReport: String, id_post: String, id_usr: String, idt: String) {

        val apiClient = ApiClient()

        val call = apiClient.getClient().create(ApiService::class.java).sendReport(subject, textReport, id_post, id_usr, idt)

        call.enqueue(object : Callback<Result> {

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                val body = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE

                // Only the exact result "not ok" counts as a failure. Any other string, including
                // an empty one, shows the success toast.
                if (body.result == "not ok") {
                    Toast.makeText(context, "خطا در ارسال!!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "گزارش شما با موفقیت به ما ارسال گردید.", Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }
        })


    }

    /**
     * The dialog receives idFrom under "id_from". It is shown with the fragment's own manager
     * under a fixed tag.
     */
    private fun funSendMsg() {
        val fm = fragmentManager
        val newFragment = DialogMessage()
        val bundle = Bundle()
        bundle.putString("id_from", idFrom)
        newFragment.arguments = bundle
        newFragment.show(fm!!, "Test!")
    }

    private fun funTlg(tlg: String) {
        val bundle = Bundle()
        val uri = Uri.parse("https://t.me/$tlg")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context!!, intent, bundle)
    }

    /**
     * Same as funTlg, but the telegram icon passes idTelegram, which the profile fills separately
     * from idTlg.
     */
    private fun funTelegram(telegram: String) {
        val bundle = Bundle()
        val uri = Uri.parse("https://t.me/$telegram")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context!!, intent, bundle)
    }

    private fun funWhatsapp(whatsapp: String) {
        val bundle = Bundle()
        val uri = Uri.parse("https://wa.me/$whatsapp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context!!, intent, bundle)
    }

    /**
     * The handle becomes the path under instagram.com and is opened with a view intent.
     */
    private fun funInstagram(instagram: String) {
        val bundle = Bundle()
        val uri = Uri.parse("https://instagram.com/$instagram")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context!!, intent, bundle)
    }

    /**
     * The handle becomes the path under facebook.com and is opened the same way.
     */
    private fun funFacebook(facebook: String) {
        val bundle = Bundle()
        val uri = Uri.parse("https://facebook.com/$facebook")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        ContextCompat.startActivity(context!!, intent, bundle)
    }

    private fun replaceFragment(fragment: Fragment) {
        // The class name is the back stack name. If an entry with that name exists, popping with
        // flag 0 returns to it and keeps it, and nothing more is committed.
        val backStateName = fragment.javaClass.name

        val manager = (this.context as AppCompatActivity).supportFragmentManager
        val fragmentPopped = manager.popBackStackImmediate(backStateName, 0)

        val transaction = manager.beginTransaction()

        if (!fragmentPopped) {
            // New fragments replace the content of R.id.detail_user_fragment. If an entry for the
            // same class already exists, a second tap pops back to it, and the fragment just
            // built, with its arguments, is dropped.
            transaction.replace(R.id.detail_user_fragment, fragment)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.addToBackStack(backStateName)
            transaction.commit()
        }
    }


    /**
     * The fragment manager is read once and captured by the payment-dialog listeners.
     */
    fun setListeners() {

        //events

        val manager = (this.context as AppCompatActivity).supportFragmentManager

        // The retry button re-reads the username and requests the profile again with the current
        // idFrom. A null username becomes the text "null" through toString.
        btnErrorConnection.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
            val username = preferences.getString("username", "")

            profileUser(username.toString(), idFrom)
        }

        // The progress bar shown here is hidden again by either sendReport callback.
        txtDetailFragmentReport.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            sendReport("", "", "", idFrom, idTo)
        }

        // status 1 asks the server to toggle. The reply sets the button through the blocked or
        // unblocked branch.
        txtBlockUser.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            setBlocked(idTo, idFrom, 1)
        }

        // The profile list opens with this user's id as its "id_usr" argument.
        txtBlogUser.setOnClickListener{
            val fragment = HomeFragment()
            val bundle = Bundle()

            bundle.putString("id_usr", idFrom)

            fragment.arguments = bundle
            replaceFragment(fragment)
        }

        sendMsg.setOnClickListener{
            funSendMsg()
        }



        txttlg.setOnClickListener{
            // Every contact button and the album button check idTlg, not their own handle. When
            // idTlg equals this marker string, the payment dialog opens instead of the link.
            // Until a profile has loaded, idTlg is unset and the tap does nothing.
            if (!::idTlg.isInitialized) return@setOnClickListener
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                funTlg(idTlg)
            }
        }


        imgTelegram.setOnClickListener{
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                // The icon opens idTelegram, while the text line above opens idTlg.
                funTelegram(idTelegram)
            }
        }

        imgWhatsapp.setOnClickListener{
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                funWhatsapp(idWhatsapp)
            }
        }

        imgInstagram.setOnClickListener{
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                funInstagram(idInstagram)
            }
        }


        imgFacebook.setOnClickListener{
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                funFacebook(idFacebook)
            }
        }

        // The album gets idFrom under "id_from" and opens through replaceFragment, so a repeated
        // tap returns to the existing entry.
        txtAlbumUser.setOnClickListener{
            if (!::idTlg.isInitialized) return@setOnClickListener
            if (idTlg == "عضویت ویژه") {
                val newFragment = DialogPeyment()
                newFragment.show(manager, "");
            } else {
                val newuserFragment = AlbumFragment()
                val bundle = Bundle()

                bundle.putString("id_from", idFrom)
                newuserFragment.arguments = bundle
                replaceFragment(newuserFragment)
            }
        }



    }
}
