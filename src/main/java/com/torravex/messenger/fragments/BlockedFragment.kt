/*
 * Shows the blocked users of the account whose username is stored in the "account" preferences,
 * loading them from the server in pages through ApiService. onViewCreated binds the views in
 * setupview, requests offset 0, wires the retry button and adds a scroll listener that asks for
 * the next offset when the list reaches its bottom. Non-empty results go to the adapter through
 * showPage, while network failures swap the list for an error text and a retry button. The page
 * and loading fields and the bound views are shared by the scroll listener, the retry button and
 * the response callbacks.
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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravex.messenger.R
import com.torravex.messenger.model.AdapterUser
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BlockedFragment : Fragment() {

    lateinit var preferences: SharedPreferences
    lateinit var relUserFragmentUsers: RecyclerView

    /**
     * Gate for endless scrolling: the scroll listener clears it when it starts a request and only
     * showPage sets it back, so at most one extra page is in flight; after an empty or failed page
     * it stays false, and further scrolling loads nothing until a retry returns users.
     */
    var loading = true
    private lateinit var adapterUser: AdapterUser
    /**
     * Offset of the last requested page, stepped by 10: the first load uses 0, then 10, 20 and so
     * on each time the user reaches the bottom.
     */
    var page = 0
    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.blocked_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferences = this.getContext()!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // With no stored username, this fragment is replaced by LoginFragment, a notice dialog is
        // shown, this fragment is removed, and nothing more runs here.
        if (username.equals("")) {
            val manager: FragmentManager = (context as AppCompatActivity).getSupportFragmentManager()
            val transaction: FragmentTransaction = manager.beginTransaction()
            transaction.replace(
                R.id.place_holder, LoginFragment()
            )
            val text = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(getContext()!!)
            dialog.setContentView(R.layout.dialog)
            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
            txtDialog.setText(text)
            dialog.show()
            transaction.addToBackStack(null)
            transaction.commit()
            manager.beginTransaction().remove(this).commit()
            return
        }
        // setupview must run before the request and the listeners, since they use the lateinit
        // views and the adapter it assigns.
        setupview()
        blockedUser(page, username.toString())
        setListeners()
        relUserFragmentUsers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // when the last row is visible.
                if (!relUserFragmentUsers.canScrollVertically(1) && loading) {
                    page += 10
                    loading = false
                    progressBar.visibility = View.VISIBLE
                    Toast.makeText(getContext(), "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
                    blockedUser(page, username.toString())
                }
            }
        })
    }

    fun setListeners() {
        btnErrorConnection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                progressBar.visibility = View.VISIBLE
                relUserFragmentUsers.visibility = View.VISIBLE
                btnErrorConnection.visibility = View.GONE
                txtErrorConnection.visibility = View.GONE

                // Retries with the current page field, so a failed later page is asked for again
                // at the same offset rather than from 0.
                preferences = getContext()!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                val username = preferences.getString("username", "")
                blockedUser(page, username.toString())

            }

        })
    }

    /**
     * Builds a new client on each call and enqueues the request, so the callbacks arrive later on
     * their own; page is the item offset and idt is the stored username.
     */
    fun blockedUser(page: Int, idt: String) {
        val apiClient = ApiClient()
        val apiService: ApiService = apiClient.getClient().create(ApiService::class.java)
        val call: Call<List<UserInfo>> = apiService.blockedUser(page, idt)
        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                progressBar.visibility = View.GONE
                relUserFragmentUsers.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }

            override fun onResponse(call: Call<List<UserInfo>>, response: Response<List<UserInfo>>) {
                // The response may arrive after the fragment's view has been destroyed, so the
                // result is dropped without touching the views.
                if (view == null) return
                // An HTTP error response has a null body, and is shown as a failure.
                val userList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (!userList.isEmpty()) {
                    showPage(userList)
                } else {
                    progressBar.visibility = View.GONE
                    // This page is the call's parameter, not the field, so the not-found panel
                    // appears only when the very first request returns nothing; an empty later
                    // page just hides the spinner.
                    if (page == 0) {
                        view!!.findViewById<RelativeLayout>(R.id.rel_not_found).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    fun showPage(userList: List<UserInfo>) {
        adapterUser.getPagedList(userList)
        // Reopens the scroll gate so that the next time the bottom is reached, the following
        // offset can be requested.
        loading = true
        progressBar.visibility = View.GONE
    }

    fun setupview() {
        // Uses view!!, so this works only after onCreateView has returned the inflated layout.
        btnErrorConnection = view!!.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view!!.findViewById(R.id.txt_error_connection)
        progressBar = view!!.findViewById(R.id.progressBar)
        relUserFragmentUsers = view!!.findViewById(R.id.rel_userFragment_users)
        relUserFragmentUsers.layoutManager = LinearLayoutManager(context)
        adapterUser = AdapterUser(getContext()!!)
        relUserFragmentUsers.adapter = adapterUser

    }
}
