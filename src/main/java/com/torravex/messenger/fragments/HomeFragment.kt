/*
 * Shows a feed of posts fetched from the server in batches of 20, and swaps the feed for search
 * results while the text field holds text. onViewCreated binds the views through setupview, wires
 * the retry button, reads the user id from the arguments, loads offset 0 and then asks for the
 * next batch when the list is scrolled to its end. getPostList and search both send their results
 * to showPage, which hands them to the adapter and re-arms loading. The mutable page, loading and
 * idUsr fields are shared by the scroll listener, the retry button and the text watcher.
 */
package com.torravex.messenger.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravex.messenger.R
import com.torravex.messenger.model.AdapterPost
import com.torravex.messenger.model.LastPost
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {
    private lateinit var editTextMess: TextView
    /**
     * Offset of the first post to request, not a page index: it moves 0, 20, 40 as batches load.
     */
    var page: Int = 0
    var idUsr: String = ""
    /**
     * True while another batch may be requested; it goes false when a request is sent and back to
     * true only in showPage.
     */
    var loading = true

    lateinit var txtErrorConnection: TextView
    lateinit var btnErrorConnection: Button
    lateinit var progressBar: ProgressBar
    lateinit var txtSearchWarning: TextView
    lateinit var relPostFragmentPosts: RecyclerView
    lateinit var relNotFound: RelativeLayout
    lateinit var adapterPost: AdapterPost

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupview()
        setListeners()
        val bundle = this.arguments
        if (bundle != null) {
             // If the key is absent, getString yields null and toString turns it into the text
             // "null", which is then sent as the id.
             idUsr = bundle.getString("id_usr").toString()
        }

        // The first request always uses offset 0, because page starts at 0.
        getPostList(page, idUsr)
        relPostFragmentPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fires when the list cannot scroll further down and shows the feed, not a search;
                // loading blocks a second request until a non-empty batch arrives.
                if (!relPostFragmentPosts.canScrollVertically(1) && loading && editTextMess.text.isEmpty())
                {
                    page += 20
                    // If this batch comes back empty or fails, loading stays false, so scrolling
                    // asks for nothing more until the retry button succeeds.
                    loading = false
                    progressBar.visibility = View.VISIBLE
                    Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
                    getPostList(page, idUsr)
                }
            }
        })
    }

    fun setListeners() {
        // Retry resends the current offset, so the batch that failed is requested again rather
        // than skipped.
        btnErrorConnection.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            relPostFragmentPosts.visibility = View.VISIBLE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            getPostList(page, idUsr)

        }
    }

    /**
     * Replaces the list with the results of one search query; paging is not applied to search.
     */
    fun search(page: Int, search: String, id_usr: String) {
        val apiClient = ApiClient()
        val service = apiClient.getClient().create(ApiService::class.java)
        val call: Call<List<LastPost>> =
            service.search(page, search, id_usr)
        call.enqueue(object : Callback<List<LastPost>> {
            override fun onFailure(call: Call<List<LastPost>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                // Unlike the feed failure, this leaves the list visible under the error views.
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<List<LastPost>>?,
                response: Response<List<LastPost>>?
            ) {
                // A response without a body, such as an error status, is handled as a failure
                // carrying the HTTP code.
                val postList: List<LastPost> =
                    response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // Cleared before results are shown, so each query replaces the earlier list
                // instead of adding to it.
                adapterPost.clearPagedList()
                if (postList.isNotEmpty()) {
                    relNotFound.visibility = View.GONE
                    txtSearchWarning.visibility = View.GONE
                    relPostFragmentPosts.visibility = View.VISIBLE
                    showPage(postList)
                } else {
                    //برای گفتن نتیجه ای باقی نماننه
                    relNotFound.visibility = View.VISIBLE
                }
            }
        })
    }

    fun getPostList(page: Int, id_usr: String) {
        val apiClient = ApiClient()
        val service = apiClient.getClient().create(ApiService::class.java)
        val call: Call<List<LastPost>> = service.getPosts(page, id_usr)
        call.enqueue(object : Callback<List<LastPost>> {
            override fun onFailure(call: Call<List<LastPost>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                relPostFragmentPosts.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }

            override fun onResponse(
                call: Call<List<LastPost>>?,
                response: Response<List<LastPost>>?
            ) {
                // Same body check as in search: a null body goes to onFailure.
                val postList: List<LastPost> =
                    response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (postList.isNotEmpty()) {
                    showPage(postList)
                } else {
                    progressBar.visibility = View.GONE
                    //برای گفتن نتیجه ای باقی نماننه
                    if (page == 0) {
                        relNotFound.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    fun showPage(postList: List<LastPost>) {
        progressBar.visibility = View.GONE
        adapterPost.getPagedList(postList)
        // Re-arms paging, so the scroll listener can ask for the next offset.
        loading = true
    }

    fun setupview() {
        // view is only set after onCreateView returns, so this must run from onViewCreated or
        // later.
        btnErrorConnection = view!!.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view!!.findViewById(R.id.txt_error_connection)
        progressBar = view!!.findViewById(R.id.progressBar)
        relPostFragmentPosts = view!!.findViewById(R.id.rel_postFragment_posts)
        txtSearchWarning = view!!.findViewById(R.id.txt_search_warning)
        editTextMess = view!!.findViewById(R.id.editTextMess)
        relNotFound = view!!.findViewById(R.id.rel_not_found)

        relPostFragmentPosts.layoutManager = LinearLayoutManager(context)
        // Needs the fragment to be attached, since context!! throws otherwise.
        adapterPost = AdapterPost(context!!)
        relPostFragmentPosts.adapter = adapterPost

        editTextMess.addTextChangedListener(
            object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Sends one request per text change, from the first result; the feed then
                    // pages on from there once the text is cleared.
                    page = 0
                    // Every keystroke sends a new request from offset 0; responses may arrive in
                    // any order.
                    search(0,s.toString(),idUsr)
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
    }

}
