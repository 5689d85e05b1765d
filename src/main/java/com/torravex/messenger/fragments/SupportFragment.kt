/*
 * Collects a support report (a subject picked from a spinner plus free text) and posts it to the
 * server through Retrofit, then replaces the form with HomeFragment on success. onViewCreated
 * binds the views first and then attaches the click listener, because the listener reads those
 * lateinit fields. The `loading` flag is shared between the click handler and the network
 * callbacks, so taps made while a request is pending do nothing. The username is read from the
 * "account" preferences, and the post and user ids are sent empty.
 */
package com.torravex.messenger.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.torravex.messenger.R
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SupportFragment : Fragment() {
    private lateinit var myView: View
    private lateinit var btnSendImageRequest: Button
    private lateinit var spinner: Spinner
    private lateinit var editTextPost: EditText
    lateinit var progressbarSendPost: ProgressBar
    lateinit var apiClient: ApiClient
    lateinit var preferences: SharedPreferences
    val manager: FragmentManager? = fragmentManager

    /**
     * True when no report is in flight. The click handler sends only while it is true, and both
     * callbacks set it back to true.
     */
    var loading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.support_fragment, container, false)
        return myView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupview()
        setListeners()
    }
    /**
     * Builds a new ApiClient and service on every call; the local apiClient shadows the field.
     * enqueue runs the request asynchronously and reports back through one of the two callbacks
     * below.
     */
    private fun sendReport(subject:String,textReport:String,id_post:String,id_usr:String,idt:String){
        val apiClient = ApiClient()
        val apiService = apiClient.getClient().create(ApiService::class.java)
        val call = apiService.sendReport(subject, textReport, id_post, id_usr, idt)
        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                // The fragment's view may already be destroyed when the callback arrives, so the
                // handler returns before it touches the progress bar or the context.
                if (view == null) return
                Toast.makeText(context!!,"خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressbarSendPost.visibility = View.GONE
                loading = true
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                // A response with no body (as Retrofit returns for a non-2xx status) is routed to
                // onFailure with the status in the message, for example "HTTP 500", so it gets the
                // same toast and reset.
                val result = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressbarSendPost.visibility = View.GONE
                loading = true

                // The server marks rejection with the literal "not ok"; any other result value is
                // treated as success.
                if (result.result == "not ok") {
                    Toast.makeText(context, "خطا در ارسال!!", Toast.LENGTH_SHORT).show()

                } else {

                    Toast.makeText(
                        context,
                        "گزارش شما با موفقیت به ما ارسال گردید.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Uses the hosting activity's supportFragmentManager to swap
                    // rel_sendpost_fragment for HomeFragment, and adds the swap to the back stack
                    // so Back returns here.
                    val manager = (context as AppCompatActivity).supportFragmentManager
                    val transaction: FragmentTransaction = manager.beginTransaction()
                    transaction.replace(R.id.rel_sendpost_fragment, HomeFragment())
                    transaction.addToBackStack(null)
                    transaction.commit()

                }
            }
        })
    }
    fun setListeners() {
        btnSendImageRequest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(loading){
                    val textPost = editTextPost.text.toString()
                    val spinnerPos = spinner.selectedItemPosition
                    // The subject sent is the value at the spinner's position in support_values,
                    // not the displayed label; an entry whose value is "0" counts as no subject
                    // chosen.
                    val supportValues: Array<String> = resources.getStringArray(R.array.support_values)
                    val subject = supportValues.get(spinnerPos)
                    if (textPost == "" || subject == "0") {

                        Toast.makeText(
                            context,
                            "لطفا همه را تکمیل کنید",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The flag is cleared and the progress bar shown before the call is
                        // queued, so a second tap is ignored until a callback resets the flag.
                        loading = false
                        progressbarSendPost.visibility = View.VISIBLE
                        // If no username is stored, getString falls back to "", and that is sent
                        // as the idt argument.
                        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                        val username = preferences.getString("username", "")
                        sendReport(subject,textPost,"","",username.toString())

                    }
                }
            }
        })
    }

    /**
     * Must run after onCreateView has assigned myView, since every lookup goes through it.
     */
    fun setupview() {
        progressbarSendPost = myView.findViewById(R.id.progressBar_send_post)
        btnSendImageRequest = myView.findViewById(R.id.btnSendImageRequest)
        editTextPost = myView.findViewById(R.id.editTextPost)
        spinner = myView.findViewById(R.id.spinner)
    }
}
