/*
 * Shows a dialog where a logged-in user views and edits four social handles: Telegram, WhatsApp,
 * Instagram and Facebook. onCreateView reads the username from the "account" preferences. If it is
 * empty, the dialog swaps in LoginFragment, shows a help dialog and removes itself. Otherwise it
 * binds the fields, prefills them through checkUserSocial and wires the button to getSocial, which
 * submits all four values. Both requests run asynchronously through Retrofit enqueue, and the
 * shared progressBar is hidden when each one answers.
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

import com.torravex.messenger.R
import com.torravex.messenger.fragments.LoginFragment
import com.torravex.messenger.model.Result
import com.torravex.messenger.model.Social
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogSocial : DialogFragment() {

    /**
     * These views are lateinit and are bound only on the logged-in path of onCreateView, so
     * touching them before that throws.
     */
    private lateinit var txtTelegram : EditText
    private lateinit var txtWhatsapp : EditText
    private lateinit var txtInstagram :EditText
    private lateinit var txtFacebook :EditText
    private lateinit var btnSocial :Button
    /**
     * getSocial shows this, and every callback branch of both requests that passes the view check
     * hides it.
     */
    lateinit  var progressBar :ProgressBar
    lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_social, container, false)
        // context!! throws if the fragment is not attached; setListeners reads the same "account"
        // file and "username" key.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val id = preferences.getString("username", "")
        // Not logged in: open the login screen, tell the user why and remove this dialog
        if (id == ""){
            val activity = context as AppCompatActivity
            val fragmentManager = activity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val loginFragment = LoginFragment()
            // Together with addToBackStack, this lets the back button return to the previous
            // screen.
            fragmentTransaction.replace(R.id.place_holder, loginFragment)

            val help = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog)
            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
            txtDialog.text = help
            dialog.show()
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()

            // This separate transaction removes the dialog itself, yet the inflated view is still
            // returned with no fields bound and no request sent.
            fragmentManager.beginTransaction().remove(this).commit()
            return view
        }
        btnSocial= view.findViewById(R.id.btn_social)
        txtTelegram= view.findViewById(R.id.txtTelegram)
        txtWhatsapp= view.findViewById(R.id.txtWhatsapp)
        txtInstagram= view.findViewById(R.id.txtInstagram)
        txtFacebook= view.findViewById(R.id.txtFacebook)
        progressBar= view.findViewById(R.id.progressBar)

        // The progress bar stays visible until this prefill request answers.
        checkUserSocial(id.toString())
        setListeners()
        return view
    }

    private fun checkUserSocial(id: String) {
        val apiClient=ApiClient()
        val request = apiClient.getClient().create(ApiService::class.java).checkUserSocial(id)
        request.enqueue(object : Callback<Social> {
            override fun onFailure(call: Call<Social>, t: Throwable) {
                // Once the fragment's view is destroyed, view is null, so the callback returns
                // without touching views or context.
                if (view == null) return
                Toast.makeText(context!!,"خطا در اتصال!!",Toast.LENGTH_SHORT).show()
                progressBar.visibility=View.GONE
            }

            override fun onResponse(call: Call<Social>, response: Response<Social>) {
                if (view == null) return
                // A response with no body, such as a non-2xx status, goes to onFailure, so the
                // user sees the same error toast; the Throwable carries the code, such as "HTTP
                // 500".
                val data = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // An empty string skips setText, so that field keeps its layout contents; for
                // example, telegram "" and instagram "abc" fill only the Instagram field.
                if (data.telegram != "") txtTelegram.setText(data.telegram)
                if (data.whatsapp != "") txtWhatsapp.setText(data.whatsapp)
                if (data.instagram != "") txtInstagram.setText(data.instagram)
                if (data.facebook != "") txtFacebook.setText(data.facebook)
                progressBar.visibility=View.GONE
            }
        })
    }
    /**
     * All four values are sent with the user id even when empty, and the server's result string
     * decides what happens next.
     */
    private fun getSocial( idt: String, telegram: String, whatsapp: String, instagram: String, facebook: String) {
        progressBar.visibility=View.VISIBLE
        val apiClient = ApiClient()
        val request = apiClient.getClient().create(ApiService::class.java).getSocial(idt,telegram,whatsapp,instagram,facebook)
        request.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطای اتصال به سرور", Toast.LENGTH_SHORT).show()
                progressBar.visibility=View.GONE
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                val res = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // The spinner is hidden before the switch, so an unrecognised result string leaves
                // the dialog open with no message.
                progressBar.visibility=View.GONE
                when (res.result) {
                    "inserted" -> {
                        Toast.makeText(context!!, "اطلاعات با موفقیت ثبت گردید.", Toast.LENGTH_SHORT)
                            .show()
                        dialog?.dismiss()
                    }
                    "notFill" -> {
                        Toast.makeText(context!!,"لطفا حداقل یکی موارد را تکمیل نمایید.",
                            Toast.LENGTH_SHORT).show()
                    }
                    "updated" -> {
                        Toast.makeText(context!!,"اطلاعات با موفقیت ویرایش گردید.",Toast.LENGTH_SHORT).show()
                        dialog?.dismiss()
                    }
                }
            }
        })
    }
    /**
     * This must run after onCreateView binds the views, since it dereferences btnSocial and the
     * text fields.
     */
    fun setListeners() {
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        // The username is read once here, and every click sends this captured value.
        val username = preferences.getString("username", "")
        btnSocial.setOnClickListener {
            // Each click starts a new request, and nothing disables the button while one is
            // pending.
            getSocial(username.toString(),txtTelegram.text.toString(),txtWhatsapp.text.toString(),
                txtInstagram.text.toString(),txtFacebook.text.toString())
        }
    }

}
