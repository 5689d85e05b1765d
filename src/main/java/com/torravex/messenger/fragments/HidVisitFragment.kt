/*
 * Shows a server-fetched list of users, loaded in batches, for the username saved in the "account"
 * preferences, and sends the user to a login screen when no name is saved. onViewCreated binds the
 * views through setupview, requests the first batch, wires the retry button and adds a scroll
 * listener. hidvisitUser queues a Retrofit call: success goes to showPage, and failure swaps the
 * list for an error button and text. The page offset and the loading flag are shared by the scroll
 * listener, the retry handler and the callbacks.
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

class HidVisitFragment : Fragment() {

    private lateinit var btnErrorConnection: Button
    /**
     * An item offset, not a page number: each scroll load adds 10, so the third request sends 20.
     */
    var page = 0
    private lateinit var txtErrorConnection: TextView
    /**
     * True when a scroll load may start. It is cleared when a scroll request starts and set again
     * only in showPage.
     */
    var loading = true
    private lateinit var progressBar: ProgressBar
    lateinit var preferences: SharedPreferences
    private lateinit var adapterUser: AdapterUser
    private lateinit var relUserFragmentUsers: RecyclerView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hidvisit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        // A missing key gives the empty string, which counts as not logged in.
        val username: String? = preferences.getString("username", "")
        // Not logged in: show a notice and switch to the login screen
        if (username == "") {
            val fragmentManager: FragmentManager =
                (context as AppCompatActivity).supportFragmentManager
            val fragmentTransaction: FragmentTransaction =
                fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.place_holder, LoginFragment())
            val text = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(requireContext())
            dialog.setContentView(R.layout.dialog)
            val txtDialog: TextView = dialog.findViewById(R.id.txt_dialog_help)
            txtDialog.text = text
            dialog.show()
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
            // This fragment is removed in its own transaction. The method returns before
            // setupview, so no view fields or listeners are set up.
            fragmentManager.beginTransaction().remove(this).commit()
            return
        }
        setupview()
        hidvisitUser(page, username.toString())
        setListeners()
        // Load the next batch of 10 when the list is scrolled to the bottom
        relUserFragmentUsers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // At the bottom, canScrollVertically(1) is false. The loading check stops repeated
                // scroll-state changes from sending more requests while one is pending.
                if (!relUserFragmentUsers.canScrollVertically(1) && loading) {
                    // The offset grows before the request and is not rolled back on failure, so a
                    // retry asks for the same, already advanced offset.
                    page += 10
                    loading = false
                    progressBar.setVisibility(View.VISIBLE)
                    Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT)
                        .show()
                    hidvisitUser(page, username.toString())
                }
            }
        })
    }

    fun setListeners() {
        btnErrorConnection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                progressBar.setVisibility(View.VISIBLE)
                relUserFragmentUsers.setVisibility(View.VISIBLE)
                btnErrorConnection.setVisibility(View.GONE)
                txtErrorConnection.setVisibility(View.GONE)
                // Reads the username from preferences again and resends the current offset. The
                // loading flag is not changed here.
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                val username: String? = preferences.getString("username", "")
                hidvisitUser(page, username.toString())
            }
        })
    }

    fun hidvisitUser(page: Int, idt: String) {
        val apiService: ApiService =
            ApiClient().getClient().create(ApiService::class.java)
        val call: Call<List<UserInfo>> = apiService.hidvisitUser(page, idt)
        call.enqueue(object : Callback<List<UserInfo>?> {
            override fun onResponse(
                call: Call<List<UserInfo>?>,
                response: Response<List<UserInfo>?>
            ) {
                // When body() is null, which includes non-2xx responses, the call is routed to
                // onFailure with the HTTP code. Such responses show the same error view as network
                // errors.
                val userList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                showPage(userList)
            }

            // Leaves loading unchanged. After a failed scroll load it stays false, so scrolling
            // loads nothing more until a request succeeds.
            override fun onFailure(call: Call<List<UserInfo>?>, t: Throwable) {
                progressBar.setVisibility(View.GONE)
                relUserFragmentUsers.setVisibility(View.GONE)
                btnErrorConnection.setVisibility(View.VISIBLE)
                txtErrorConnection.setVisibility(View.VISIBLE)
            }
        })
    }


    fun showPage(userList: List<UserInfo>) {
        adapterUser.getPagedList(userList)
        // Allows scroll loads again only once a batch has been handed to the adapter.
        loading = true
        progressBar.setVisibility(View.GONE)

    }

    /**
     * Must run before hidvisitUser, setListeners or the scroll listener, because they all use
     * these lateinit fields. Each call creates a new adapter for the list.
     */
    fun setupview() {
        btnErrorConnection = requireView().findViewById(R.id.btn_error_connection)
        txtErrorConnection = requireView().findViewById(R.id.txt_error_connection)
        progressBar = requireView().findViewById(R.id.progressBar)
        relUserFragmentUsers = requireView().findViewById(R.id.rel_userFragment_users)
        relUserFragmentUsers.layoutManager = LinearLayoutManager(context)
        adapterUser = AdapterUser(requireContext())
        relUserFragmentUsers.adapter = adapterUser
    }
}
