/*
 * Shows messages received by the logged-in user in a paged list fetched from the API, or sends the
 * user to LoginFragment when no username is stored. onCreateView checks the stored account, binds
 * the views, wires the listeners through setListeners and issues the first request through
 * getCommentsUser. Each request's callback toggles the progress bar, list, empty-state and error
 * views. Paging, retrying and clearing all call back into getCommentsUser and share the page
 * offset, the loading flag and idTo as the recipient.
 */
package com.torravex.messenger.fragments

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.model.AdapterComment
import com.torravex.messenger.model.Comment
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceivedFragment : Fragment() {

    lateinit var rvCommentUser: RecyclerView
    lateinit var preferences: SharedPreferences
    lateinit var id: String
    lateinit var title: String
    lateinit var nextPage: TextView
    lateinit var adapterComment: AdapterComment
    lateinit var commentList: List<Comment>
    lateinit var progressBar: ProgressBar
    lateinit var relNotFound: RelativeLayout
    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    private lateinit var btnClearMess: Button

    /**
     * Offset sent to the API, not a page number: it starts at 0 and grows by 10 per next-page
     * click, matching the 10-item page size checked in onResponse.
     */
    var page = 0
    /**
     * Guards pagination against repeated taps: it is cleared when a next-page request starts and
     * set true again only after a non-empty response arrives.
     */
    var loading = true
    /**
     * Username read from preferences, sent as the recipient id in every request.
     */
    private lateinit var idTo: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.received_fragment, container, false)

        //------------- Check user on started application -------------
        preferences = context!!.getSharedPreferences("account", AppCompatActivity.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // An empty string is both the default and the blank value, so a missing or blank username
        // leads to LoginFragment. The view is returned early, leaving the lateinit views and
        // listeners unset.
        if (username == "") {
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.rel_detail_2, LoginFragment())
            val text = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog)
            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
            txtDialog.text = text
            dialog.show()
            // Adding to the back stack lets Back return from the login screen to this container's
            // previous content.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
            return view
        }
        idTo = username.toString()
        //------------- Declare item -------------
        nextPage = view.findViewById(R.id.txt_NextPage_comment)
        btnClearMess = view.findViewById(R.id.btnClearMess)

        rvCommentUser = view.findViewById(R.id.rv_comment_user)
        btnErrorConnection = view.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view.findViewById(R.id.txt_error_connection)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        relNotFound = view.findViewById<RelativeLayout>(R.id.rel_not_found)
        //------------- Declaration of item is finished -------------

        id = "0"
        // Listeners must be set only after all views are bound, because they read the lateinit
        // view fields.
        setListeners()
        // The first load uses offset 0 and an empty emp, so it is a plain fetch.
        getCommentsUser(page, "", idTo, "")
        return view
    }

    //------------- getting list comments from api-------------
    /**
     * @param page this id for paging
     * @param emp this parameter is for remove all messages
     */
    private fun getCommentsUser(page: Int, id_from: String, id_to: String, emp: String) {
        val apiService = ApiClient().getClient().create(
            ApiService::class.java
        )
        val call: Call<List<Comment>> =
            apiService.getCommentsUser(page,id_from,id_to,emp)
        call.enqueue(object : Callback<List<Comment>> {
            override fun onResponse(call: Call<List<Comment>>, response: Response<List<Comment>>) {
                // The callback can arrive after the fragment's view is destroyed. In that case the
                // response is dropped instead of updating views of a layout that is gone.
                if (view == null) return
                // A null body is routed to onFailure with the HTTP code, so the user sees the
                // error views and a retry button.
                commentList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE
                if (!commentList.isEmpty()) {
                    // A new adapter is created and attached on every non-empty response, so each
                    // page is shown in a fresh adapter rather than being added to the old one.
                    setDataOnRecycler()
                    rvCommentUser.visibility = View.VISIBLE
                    // Fewer than 10 items means this was the last page. For example, 7 items at
                    // offset 20 hide the next-page link, while exactly 10 keep it visible.
                    if (commentList.size < 10) {
                        nextPage.visibility = View.GONE
                    } else {
                        nextPage.visibility = View.VISIBLE
                    }
                    //------------- پر کردن ادابتر نظرات
                    adapterComment.getPagedList(commentList)
                    loading = true
                } else {
                    relNotFound.visibility = View.VISIBLE
                }

            }

            // Also reached from onResponse when the body is null. It hides the list and shows the
            // retry button and its text.
            override fun onFailure(call: Call<List<Comment>>, t: Throwable) {
                progressBar.visibility = View.GONE
                rvCommentUser.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }

        })
    }

    //------------- مقداردهی ردیسایکل ویو توسط نظرات و واریز آن نظرات در آداپتور مربوطه -------------
    fun setDataOnRecycler() {
        rvCommentUser.layoutManager = LinearLayoutManager(context!!)
        adapterComment =
            AdapterComment(context!!)
        rvCommentUser.adapter = adapterComment
    }

    // ------------- set Listeners -------------
    fun setListeners() {
        //---------------------- clear messages ------------------
        btnClearMess.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The button's contentDescription serves as a two-step confirmation state. Null
                // means this is the first tap, which only arms the button and turns it red.
                if (btnClearMess.contentDescription ==null){

                    btnClearMess.setBackgroundResource(R.drawable.shape_btn_red)
                    btnClearMess.contentDescription = "yes"
                    btnClearMess.text = "آیا مطمئن هستید؟"
                }else if(btnClearMess.contentDescription =="yes"){
                    progressBar.visibility = View.VISIBLE
                    btnClearMess.setBackgroundResource(R.drawable.shape_btn)
                    btnClearMess.text = "انجام شد"
                    btnClearMess.contentDescription = null
                    page = 0
                    getCommentsUser(0, "", idTo,"ok")

                }
            }
        })
        //--------------------- Pagination ------------------------
        nextPage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
                if (loading) {
                    loading = false
                    // For example, offset 0 becomes 10 on the first accepted click and 20 on the
                    // second.
                    page += 10
                    progressBar.visibility = View.VISIBLE
                    nextPage.visibility = View.GONE
                    adapterComment.clearPagedList()
                    getCommentsUser(page, "",idTo, "")
                }
            }
        })
        btnErrorConnection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                progressBar.visibility = View.VISIBLE
                rvCommentUser.visibility = View.GONE
                btnErrorConnection.visibility = View.GONE
                txtErrorConnection.visibility = View.GONE
                // Retries with the current offset, so a failed next-page load is repeated rather
                // than restarting from 0.
                getCommentsUser(page, "", idTo,"")
            }
        })
    }

}
