/*
 * A dialog fragment that shows a paged message thread between the account's stored username and
 * the user passed in the "id_from" argument, and lets the user send a message. onCreateView reads
 * the "account" preferences, binds the views, registers listeners and requests the first page.
 * sendMessage posts a message, and the server's result string picks a toast, a login screen, a
 * DialogPeyment, or a re-fetch through getCommentsUser. getCommentsUser fills the recycler and
 * switches between the list, next-page and error views. The `page` offset and `loading` flag are
 * shared between the next-page listener and the load callback.
 */
package com.torravex.messenger.dialog

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.fragments.LoginFragment
import com.torravex.messenger.model.AdapterComment
import com.torravex.messenger.model.Comment
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogMessage : DialogFragment() {

    lateinit var adapterComment: AdapterComment
    lateinit var commentList: List<Comment>
    lateinit var rvCommentUser: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    /**
     * True while a next-page tap may start a load; the tap sets it false and only a successful
     * response sets it back, so repeated taps during a load are ignored.
     */
    var loading = true
    /**
     * Offset sent to the server, starting at 0; each next-page tap moves it from 0 to 10, then to
     * 20.
     */
    var page = 0
    lateinit var nextPage: TextView
    lateinit private var txtMsg: EditText
    lateinit private var btnSendMess: Button
    lateinit var preferences: SharedPreferences
    lateinit var title: String
    /**
     * Set to "0" in onCreateView and passed as the post id of every sent message.
     */
    private var id: String? = null
    /**
     * Filled from the "id_from" argument with toString(), so a missing argument becomes the text
     * "null" rather than a null value.
     */
    private var idFrom: String? = null
    /**
     * The logged-in username; it is the receiving side when comments are loaded.
     */
    lateinit private var idTo: String
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.dialog_message, container, false)
        // context!! throws if the fragment is not attached.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // With no stored username, a LoginFragment replacement is queued and a help dialog is
        // shown, but the setup below still runs with an empty idTo.
        if (username == "") {

            val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
            transaction.replace(R.id.rel_detail_2, LoginFragment())

            val text = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog)
            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
            txtDialog.text = text

            dialog.show()

            // Added to the back stack so Back removes the login screen.
            transaction.addToBackStack(null)
            transaction.commit()
        }
        idTo = username.toString()
        idFrom = arguments!!.getString("id_from").toString()
        nextPage = view.findViewById(R.id.txt_NextPage_comment)
        txtMsg = view.findViewById(R.id.editTextMess)
        btnSendMess = view.findViewById(R.id.btnSendMess)
        rvCommentUser = view.findViewById(R.id.rv_comment_user)
        progressBar = view.findViewById(R.id.progressBar)
        btnErrorConnection = view.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view.findViewById(R.id.txt_error_connection)
        id = "0"
        setListeners()
        // The first load uses offset 0.
        getCommentsUser(page, idFrom!!, idTo)

        return view
    }

    private fun sendMessage(id_from: String, id_to: String, id_post: String, txt_msg: String) {
        // A new client and service are built for each call.
        val service: ApiService = ApiClient().getClient().create(ApiService::class.java)
        val call = service.sendMessage(id_from, id_to, id_post, txt_msg)
        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                // The callback can arrive after onDestroyView; the null view check keeps it from
                // touching the old views.
                if (view == null) return
                Toast.makeText(getContext(), "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                // Retrofit's body() is null for non-2xx replies, which take the failure path.
                var check = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // Results are matched as exact strings; any other value only hides the progress
                // bar below.
                if (check.result == "you need to login") {
                    val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    // This replaces the detail_post_fragment container, while onCreateView
                    // replaces rel_detail_2.
                    transaction.replace(R.id.detail_post_fragment, LoginFragment())


                    val text = "قبل از استفاده لازم هست وارد شوید"
                    val dialog = Dialog(context!!)
                    dialog.setContentView(R.layout.dialog)
                    val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
                    txtDialog.text = text

                    dialog.show()

                    transaction.addToBackStack(null)
                    transaction.commit()

                }else if (check.result == "you sent to your self") {
                    Toast.makeText(
                        getContext(),
                        "ارسال پیام به خودت؟!",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (check.result == "message is empty") {
                    Toast.makeText(
                        getContext(),
                        "لطفا متن پیام را وارد کنید!",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (check.result == "user block you") {
                    Toast.makeText(
                        getContext(),
                        "امکان ارسال پیام به این کاربر محدود می باشد!",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (check.result == "user disable receive") {
                    Toast.makeText(
                        getContext(),
                        "امکان ارسال پیام به این کاربر محدود می باشد!",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (check.result == "vizhe") {
                    // fm!! throws if the fragment manager is null.
                    var fm = getFragmentManager()
                    var newFragment = DialogPeyment()
                    newFragment.show(fm!!, "Test!")
                } else if (check.result == "ok send to site") {
                    // Re-fetches the thread at the current offset.
                    getCommentsUser(page, id_from, id_to)
                }
                // Runs after every parsed result, whichever branch was taken.
                progressBar.visibility = View.GONE
            }

        })
    }

    fun getCommentsUser(page: Int, id_from: String, id_to: String) {
        val service: ApiService = ApiClient().getClient().create(ApiService::class.java)
        // The fourth argument is always an empty string.
        val call: Call<List<Comment>> = service.getCommentsUser(page, id_from, id_to, "")
        call.enqueue(object : Callback<List<Comment>> {

            override fun onFailure(call: Call<List<Comment>>?, t: Throwable?) {
                if (view == null) return
                progressBar.visibility = View.GONE
                rvCommentUser.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE

            }

            override fun onResponse(call: Call<List<Comment>>?, response: Response<List<Comment>>) {
                if (view == null) return
                // A missing body goes to onFailure, so the user sees the error views.
                commentList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))

                progressBar.visibility = View.GONE
                rvCommentUser.visibility = View.VISIBLE
                // A new layout manager and adapter are created on each successful load, so the
                // adapter holds only this page.
                setDataOnRecycler()
                // Fewer than 10 items marks the last page: 7 items hide the link, while exactly 10
                // show it even if the next page turns out empty.
                if (commentList.size < 10) {
                    nextPage.visibility = View.GONE

                } else {
                    nextPage.visibility = View.VISIBLE

                }

                adapterComment.getPagedList(commentList)
                // Lets the next-page link start another load.
                loading = true
            }
        })
    }

    fun setDataOnRecycler() {
        rvCommentUser.layoutManager = LinearLayoutManager(context!!)
        this.adapterComment = AdapterComment(context!!)
        rvCommentUser.adapter = adapterComment
    }

    fun setListeners() {
        btnSendMess.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // Preferences are read again on each click, so the sender is the username stored at
            // that moment.
            preferences = getContext()!!.getSharedPreferences("account", Context.MODE_PRIVATE)

            // The stored username is the sender, idFrom the recipient and id the post id.
            sendMessage(
                preferences.getString("username", "").toString(), idFrom!!, id!!,
                txtMsg.text.toString()
            )
            // The input is cleared right after the request is queued; the text was already read
            // into the call.
            txtMsg.setText("")
        }
        nextPage.setOnClickListener {
            // The toast appears on every tap, even when a load is already running.
            Toast.makeText(getContext(), "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
            if (loading) {
                // page is an offset into the list, advanced by the page size of 10
                page += 10
                loading = false
                progressBar.visibility = View.VISIBLE
                nextPage.visibility = View.GONE
                // The current list is cleared before the next offset is requested.
                adapterComment.clearPagedList()
                getCommentsUser(page, idFrom!!, idTo)
            }
        }
        // The retry uses the current page offset.
        btnErrorConnection.setOnClickListener {
            // Resets the views to the loading state before the request is sent again.
            progressBar.visibility = View.VISIBLE
            rvCommentUser.visibility = View.GONE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            getCommentsUser(page, idFrom!!, idTo)
        }
    }
}
