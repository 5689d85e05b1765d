/*
 * Offers paid plans in a dialog, but only to a logged-in user: with no stored username it swaps
 * LoginFragment into place_holder and removes itself instead. For a logged-in user onCreateView
 * binds the views, fires a status check whose reply may show a notice and then hides the progress
 * bar, and wires each plan button to open a payment page for that username and cost through a view
 * intent. Both network callbacks check view first, so a reply that arrives after the view is gone
 * does nothing.
 */
package com.torravex.messenger.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.torravex.messenger.R
import com.torravex.messenger.fragments.LoginFragment
import com.torravex.messenger.fragments.SupportFragment
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogPeyment : DialogFragment() {
    private lateinit var btnPlan1: Button
    private lateinit var btnPlan2: Button
    private lateinit var btnPlan3: Button
    private lateinit var btnPlan4: Button
    private lateinit var btnPlan5: Button
    private lateinit var btnPlan6: Button
    private lateinit var btnContactus: Button
    /**
     * Shown while the status check runs; both callbacks hide it.
     */
    lateinit var progressBar: ProgressBar
    lateinit var preferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_payment, container, false)
        // Needs an attached context; the username comes from the same "account" file that
        // MessageService reads.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // The redirect returns at once, so no view is bound and no status check runs without a
        // username.
        if (username == "") {
            // Not logged in: show the login screen and close this dialog.
            val manager = (context as AppCompatActivity).supportFragmentManager
            // Inside also the help dialog is shown, the replacement joins the back stack and
            // commits, and only then does a second transaction remove this dialog, so Back undoes
            // the swap.
            manager.beginTransaction()
                .replace(R.id.place_holder, LoginFragment()).also {
                    // Asks the user to log in before use.
                    val textDialog = "قبل از استفاده لازم هست وارد شوید"
                    val dialog = Dialog(context!!)
                    dialog.setContentView(R.layout.dialog)
                    val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
                    txtDialog.text = textDialog
                    dialog.show()
                    it.addToBackStack(null)
                    it.commit()

                    manager.beginTransaction().remove(this).commit()

                }
            return view
        }
        btnPlan1 = view.findViewById(R.id.btn_plan_1)
        btnPlan2 = view.findViewById(R.id.btn_plan_2)
        btnPlan3 = view.findViewById(R.id.btn_plan_3)
        btnPlan4 = view.findViewById(R.id.btn_plan_4)
        btnPlan5 = view.findViewById(R.id.btn_plan_5)
        btnPlan6 = view.findViewById(R.id.btn_plan_6)
        btnContactus = view.findViewById(R.id.btn_contactUs)
        progressBar = view.findViewById(R.id.progressBar)
        // progressBar is bound above, before the check whose callbacks hide it.
        checkUserStatus(username.toString())
        setListeners(username.toString())
        return view
    }

    /**
     * Asks the server for id's status; only a result of "Yes" brings up the notice, and every
     * outcome that still has a view hides the progress bar.
     */
    private fun checkUserStatus(id: String) {
        val apiClient = ApiClient()
        val userCall = apiClient.getClient().create(ApiService::class.java).checkUserStatus(id)
        userCall.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                // A null view means the fragment's view is gone, so no toast is shown and
                // progressBar is not touched.
                if (view == null) return
                Toast.makeText(context!!, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE

            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                // A missing body is treated as a failure carrying the HTTP code, e.g. "HTTP 500",
                // so the toast still appears and the bar still hides.
                val response = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (response.result == "Yes") {
                    // Tells the user they are already a special user and that a new purchase
                    // replaces the current plan.
                    val textDialog =
                        "شما هم اکنون کاربر ویژه می باشد و با خرید بسته جدید با بسته فعلی جایگزین می شود"
                    val dialog = Dialog(context!!)
                    dialog.setContentView(R.layout.dialog)
                    val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
                    txtDialog.text = textDialog
                    dialog.show()
                }
                progressBar.visibility = View.GONE
            }

        })
    }

    /**
     * Each plan button opens the same payment page with id set to username and its own cost; with
     * username u1, plan 1 opens the page with query id=u1&cost=120000.
     */
    fun setListeners(username: String) {

        btnPlan1.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=120000")
                ), Bundle()
            )
        }
        btnPlan2.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=220000")
                ), Bundle()
            )
        }
        btnPlan3.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=450000")
                ), Bundle()
            )
        }
        btnPlan4.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=800000")
                ), Bundle()
            )
        }
        btnPlan5.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=1450000")
                ), Bundle()
            )
        }
        btnPlan6.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://payments.example/pay.php?id=$username&cost=2250000")
                ), Bundle()
            )
        }

        // Swaps SupportFragment into place_holder on the back stack and dismisses this dialog; the
        // cast needs an AppCompatActivity host.
        btnContactus.setOnClickListener {
            val manager = (context as AppCompatActivity).supportFragmentManager
            manager.beginTransaction().replace(R.id.place_holder, SupportFragment())
                .also {
                    it.addToBackStack(null)
                    it.commit()
                }
            dialog?.dismiss()
        }


    }
}
