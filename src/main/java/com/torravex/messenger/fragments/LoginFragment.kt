/*
 * Runs a two-step login screen in which each press of the register button sends the trimmed
 * username and code fields to ApiService.checkSignup through Retrofit, and the reply sets the next
 * view state. With only a username, an "exist" result shows a dialog and swaps the form to the
 * code field. With both filled, any result other than "not ok" stores the username in the
 * "account" preferences and opens AccountFragment. onCreateView reads that same preference first
 * and goes straight to AccountFragment when a username is stored.
 */
package com.torravex.messenger.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : Fragment() {

    private lateinit var myView: View
    lateinit var edtUsername: EditText
    lateinit var edtPass: EditText
    lateinit var btnRegister: Button
    lateinit var btnSiteSignUp: Button
    lateinit var btnTelegramBot: Button
    lateinit var txtHelp1: TextView
    lateinit var txtHelp2: TextView
    /**
     * Looked up in the hosting activity's layout rather than this fragment's, so hiding it changes
     * the activity's toolbar.
     */
    lateinit var btnLoginToolbar: Button
    lateinit var progressBar: ProgressBar
    lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        myView = inflater.inflate(R.layout.fragment_login, container, false)
        setupViews()

        // A missing key reads as the default "", so only a stored non-empty username counts as
        // logged in. AccountFragment then takes place_holder and this fragment is removed in a
        // separate transaction, though its view is still returned below.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        if (preferences.getString("username", "") != "") {
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.place_holder, AccountFragment())
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
            fragmentManager.beginTransaction().remove(this).commit()
        }

        return myView
    }


    /**
     * Which request this is depends only on which trimmed fields are empty. Because both are
     * trimmed, a code of only spaces counts as empty: username "a" with code "  " takes the first
     * branch and asks for a code again.
     */
    private fun checkSignup() {
        val apiClient = ApiClient()
        val user = edtUsername.text.toString().trim()
        val pass = edtPass.text.toString().trim()
        val call: Call<Result> = apiClient.getClient().create(ApiService::class.java).checkSignup(
            user,
            pass
        )
        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                // The reply can arrive after the fragment's view is destroyed, and the guard skips
                // all view and context work then.
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                // A response without a body, such as one with an error status, goes through
                // onFailure, which shows the connection toast and hides the progress bar.
                val body = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))

                // Username only: the server sends a login code; username and code: verify it
                if (pass == "" && user != "") {
                    // A result other than the two handled strings falls through with no message.
                    when (body.result) {
                        "not exist" -> Toast.makeText(
                            context,
                            "نام کاربری یا کلمه عبور اشتباه است",
                            Toast.LENGTH_SHORT
                        ).show()
                        "exist" -> {
                            var dialogText = ""
                            // One of two fixed messages is picked by whether the server returned
                            // an empty email.
                            if (body.email == "") dialogText =
                                "کد ورود از طریق ربات تلگرامی نمونه برای شما ارسال گردید."
                            else {
                                dialogText =
                                    "کد ورود از طریق ایمیل برای شما ارسال گردید. در صورت عدم مشاهده قسمت SPAM را نیز مشاهده نمایید."
                            }
                            val dialog = Dialog(context!!)
                            dialog.setContentView(R.layout.dialog)
                            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
                            txtDialog.text = dialogText
                            dialog.show()
                            btnRegister.text = "ورود"
                            // The username field is hidden but keeps its text, so the next press
                            // sends the same username together with the code typed into edtPass.
                            edtUsername.visibility = View.GONE
                            edtPass.visibility = View.VISIBLE
                            btnSiteSignUp.visibility = View.GONE
                            btnTelegramBot.visibility = View.GONE
                            txtHelp1.visibility = View.GONE
                            txtHelp2.visibility = View.GONE
                        }
                    }
                } else if (pass != "" && user != "") {
                    // Only the exact string "not ok" counts as a wrong code, and any other result
                    // logs the user in.
                    if (body.result != "not ok") {
                        fun View.hideKeyboard() {
                            val inputManager: InputMethodManager =
                                this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(windowToken, 0)

                        }
                        edtPass.hideKeyboard()
                        // Saving the username here is what makes later onCreateView calls skip
                        // this screen.
                        val editor = preferences.edit()
                        editor.putString("username", user)
                        editor.apply()
                        btnLoginToolbar.visibility = View.GONE
                        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                        val fragmentTransaction: FragmentTransaction =
                            fragmentManager.beginTransaction()
                        // This replaces into rel_login, unlike the place_holder container used at
                        // startup and for registration.
                        fragmentTransaction.replace(R.id.rel_login, AccountFragment())
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    } else {
                        Toast.makeText(context, "کد ورود اشتباه است", Toast.LENGTH_SHORT).show()
                    }
                }
                // Reached on every path that has a body, including an empty username, where
                // nothing else happens.
                progressBar.visibility = View.GONE

            }
        })
    }

    private fun setupViews() {
        // onCreateView sets this again right after this call, and both assignments read the same
        // "account" file.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        btnRegister = myView.findViewById(R.id.btn_fragmentAccount_register)
        btnSiteSignUp = myView.findViewById(R.id.btn_website_signUp)
        btnTelegramBot = myView.findViewById(R.id.btn_telegram_bot)
        txtHelp1 = myView.findViewById(R.id.txt_help1)
        txtHelp2 = myView.findViewById(R.id.txt_help2)
        // Needs activity to be non-null, so setupViews must run while the fragment is attached.
        btnLoginToolbar = activity!!.findViewById(R.id.btn_login_toolbar)
        progressBar = myView.findViewById(R.id.progressBar)

        val mainActivity: MainActivity = activity as MainActivity
        mainActivity.openResume = false
        btnRegister.visibility = View.VISIBLE
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Shown before the request goes out, and each callback path that still has a view
                // hides it again.
                progressBar.visibility = View.VISIBLE
                checkSignup()
            }
        })
        btnTelegramBot.setOnClickListener {
            val options = Bundle()
            val uri = Uri.parse("https://t.me/example_bot")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Opens a fixed Telegram link through an ACTION_VIEW intent, with an empty options
            // bundle.
            ContextCompat.startActivity(context!!, intent, options)
        }

        btnSiteSignUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                fragmentTransaction.replace(
                    R.id.place_holder, RegisterFragment())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        })
        // Assigned last, which works because they are read only in checkSignup, and that runs from
        // a click after setupViews returns.
        edtUsername = myView.findViewById(R.id.edt_fragmentAccount_userName)
        edtPass = myView.findViewById(R.id.edt_fragmentAccount_pass)
    }
}
