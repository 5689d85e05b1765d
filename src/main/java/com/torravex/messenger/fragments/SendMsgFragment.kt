/*
 * Shows the logged-in user's comments in pages of ten, or swaps in the login screen with a notice
 * when no username is stored. The stored username is passed to getCommentsUser, whose Retrofit
 * callback fills the list or switches to the not-found or connection-error views. The page field
 * holds an offset shared by the next-page, retry and clear handlers, and the loading flag blocks a
 * second next-page request until a non-empty page has arrived.
 */
package com.torravex.messenger.fragments

import android.app.Dialog
import android.content.Context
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
import androidx.fragment.app.FragmentTransaction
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

class SendMsgFragment : Fragment() {
    /**
     * Gate for next-page taps: set false when a request starts and true again only after a
     * non-empty response.
     */
    var loading = true
    /**
     * Offset into the comment list rather than a page number; it grows by 10 per next-page tap.
     */
    var page = 0
    lateinit var preferences: SharedPreferences
    private lateinit var idTo: String
    lateinit var id: String
    lateinit var title: String

    private lateinit var btnClearMess: Button
    lateinit var nextPage: TextView

    lateinit var commentList: List<Comment>
    lateinit var rvCommentUser: RecyclerView
    lateinit var progressBar: ProgressBar

    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    lateinit var relNotFound: RelativeLayout
    lateinit var adapterComment: AdapterComment


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.sendmsg_fragment, container, false)

        // A missing username key reads as the empty default, so it takes the not-logged-in path
        // below.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")

        // Not logged in: show the login screen with a notice
        if (username.equals("")) {
            val transaction: FragmentTransaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
            transaction.replace(R.id.rel_detail_2, LoginFragment())
            val text = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog)
            dialog.findViewById<TextView>(R.id.txt_dialog_help).text = text
            dialog.show()
            transaction.addToBackStack(null)
            transaction.commit()
            // Returning here skips setListeners and the first load, so the view fields below stay
            // unassigned on this path.
            return view
        }
        idTo = username.toString()

        nextPage = view.findViewById(R.id.txt_NextPage_comment)
        btnErrorConnection = view.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view.findViewById(R.id.txt_error_connection)
        progressBar = view.findViewById(R.id.progressBar)
        relNotFound = view.findViewById(R.id.rel_not_found_comment)
        btnClearMess = view.findViewById(R.id.btnClearMess)
        rvCommentUser = view.findViewById(R.id.rv_comment_user)
        id = "0"

        setListeners()
        getCommentsUser(page, idTo, "", "")
        return view
    }

    /**
     * The username is sent as id_from with an empty id_to; emp is empty for a normal load and "ok"
     * for a clear.
     */
    private fun getCommentsUser(page: Int, id_from: String, id_to: String, emp: String) {
        val apiClient = ApiClient()
        val apiInterface = apiClient.getClient().create<ApiService>(ApiService::class.java)
        val call = apiInterface.getCommentsUser(page, id_from, id_to, emp)
        call.enqueue(object : Callback<List<Comment>> {
            override fun onResponse(call: Call<List<Comment>>?, response: Response<List<Comment>>?) {
                // Once the fragment's view is destroyed getView() returns null, so a late callback
                // stops before touching views.
                if (view == null) return
                // body() is null for a non-2xx HTTP status, so such a response is taken to onFailure.
                commentList = response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE
                if (!commentList.isEmpty()) {
                    setDataOnRecycler()
                    rvCommentUser.visibility = View.VISIBLE
                    // A page shorter than ten is taken as the last one: offset 0 returning 10
                    // shows the link, and offset 10 returning 4 hides it.
                    if (commentList.size < 10) nextPage.visibility = View.GONE else nextPage.visibility = View.VISIBLE
                    // The list is handed over only after setDataOnRecycler has built and attached
                    // a new adapter.
                    adapterComment.getPagedList(commentList)
                    loading = true
                } else {
                    // An empty page shows the not-found view while the list keeps its previous
                    // visibility.
                    relNotFound.visibility = View.VISIBLE
                }
            }

            override fun onFailure(call: Call<List<Comment>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                rvCommentUser.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }
        })
    }


    /**
     * Runs on every non-empty response, so each page gets a fresh layout manager and adapter
     * instead of adding to the old rows.
     */
    fun setDataOnRecycler() {
        rvCommentUser.layoutManager = LinearLayoutManager(context!!)
        adapterComment = AdapterComment(context!!)
        rvCommentUser.adapter = adapterComment
    }

    fun setListeners() {
        // First tap asks for confirmation, second tap sends the request with "ok"
        btnClearMess.setOnClickListener {
            // The button's contentDescription doubles as its state flag: null means nothing was
            // asked yet. A clear resets it, so the next clear asks again.
            if (btnClearMess.contentDescription == null) {
                btnClearMess.setBackgroundResource(R.drawable.shape_btn_red)
                btnClearMess.contentDescription = "yes"
                btnClearMess.text = "آیا مطمئن هستید؟"
            } else if (btnClearMess.contentDescription == "yes") {
                progressBar.visibility = View.VISIBLE
                btnClearMess.setBackgroundResource(R.drawable.shape_btn)
                btnClearMess.text = "انجام شد"
                btnClearMess.contentDescription = null
                // The clear request reloads from offset 0, where paging starts again, with "ok" as
                // the last argument.
                page = 0
                getCommentsUser(0, idTo, "", "ok")
            }
        }
        nextPage.setOnClickListener {
            Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
            if (loading) {
                page += 10
                loading = false
                progressBar.visibility = View.VISIBLE
                nextPage.visibility = View.GONE
                // The shown rows are cleared before the next offset is fetched, so the list holds
                // only one page at a time.
                adapterComment.clearPagedList()
                getCommentsUser(page, idTo, "", "")
            }
        }
        // Reloads at the current offset, so a failed next-page load is retried at that offset; emp
        // is always empty here, so a failed clear is retried as a plain load.
        btnErrorConnection.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            rvCommentUser.visibility = View.GONE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            getCommentsUser(page, idTo, "", "")
        }
    }
}
