/*
 * Shows one form that either registers a new account or edits an existing profile, depending on
 * whether the "account" preferences hold a non-empty "username". onCreateView inflates the layout
 * into myView, and onViewCreated binds the widgets through setupview, chooses the mode, and wires
 * the submit button in setListeners. In edit mode getProfile fetches the stored profile and copies
 * its fields into the widgets. On submit, the button handler converts the widget state into the
 * string values the server expects and passes them to getRegister. getRegister then reacts to the
 * server's status string with a toast, or with a navigation to another fragment.
 */
package com.torravex.messenger.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.torravex.messenger.R
import com.torravex.messenger.model.Result
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterFragment : Fragment() {
    lateinit var txtJobReg: TextView
    lateinit var apiClient: ApiClient
    lateinit var preferences: SharedPreferences
    private lateinit var txtEmailReg: TextView
    private lateinit var txtFirstNameReg: TextView
    private lateinit var txtLastNameReg: TextView
    lateinit var txtAgeReg: TextView
    lateinit var txtCityReg: TextView
    lateinit var spinner: Spinner
    lateinit var radioMan: RadioButton
    lateinit var radioWoman: RadioButton
    lateinit var radioS: RadioButton
    lateinit var radioM: RadioButton
    lateinit var spinnerEdu: Spinner
    lateinit var txtAbtReg: TextView
    private lateinit var btnRegister: Button
    lateinit var progressBar: ProgressBar
    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    val manager = fragmentManager
    var loading = true
    /**
     * Holds the root view from onCreateView; setupview reads every widget from it, so it must be
     * set before setupview runs.
     */
    private lateinit var myView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        myView = inflater.inflate(R.layout.register_fragment, container, false)
        return myView
    }

    @SuppressLint("ResourceAsColor")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding has to come first, because every lateinit widget used below and in setListeners
        // is assigned only by setupview.
        setupview()
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        // A missing key yields the default "", which is the value that selects new-registration
        // mode in the when below.
        var idt: String? = preferences.getString("username", "")

        // No stored username means a new registration, otherwise the profile is edited
        when (idt) {
            "" -> {
                txtEmailReg.visibility = View.VISIBLE
                btnRegister.setText("ثبت نام")
            }
            else -> {
                // The profile request runs asynchronously, so the fields are filled only after the
                // response arrives, and the button text is set right away.
                getProfile(idt.toString())
                txtEmailReg.visibility = View.GONE
                btnRegister.setText("ویرایش اطلاعات")
            }
        }
        setListeners()
    }

    private fun getProfile(idt: String) {
        progressBar.visibility = View.VISIBLE
        val apiClient = ApiClient()
        var service = apiClient.getClient().create(ApiService::class.java)
        // Only the first argument, the stored username, carries a value; the other six are passed
        // as empty strings.
        val profileCall = service.getProfile(
            idt,
            "",
            "",
            "",
            "",
            "",
            ""
        )

        profileCall.enqueue(object : Callback<List<UserInfo>> {
            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                // The callback can arrive after the fragment's view has been destroyed; returning
                // here keeps it from touching widgets that no longer belong to a live layout.
                if (view == null) return
                Toast.makeText(context, "خطای اتصال به سرور", Toast.LENGTH_SHORT)
                    .show()
                progressBar.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE

            }

            override fun onResponse(
                call: Call<List<UserInfo>>,
                response: Response<List<UserInfo>>
            ) {
                if (view == null) return
                progressBar.visibility = View.GONE
                // A missing body, such as on a non-2xx status, is routed into onFailure with the
                // HTTP code, so the user gets the same connection-error UI as for a network
                // failure.
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // An empty list leaves every field untouched; only the first element is ever used.
                if (!rp.isEmpty()) {
                    txtCityReg.text = rp[0].city
                    txtJobReg.text = rp[0].job
                    txtFirstNameReg.text = rp[0].fname
                    txtLastNameReg.text = rp[0].lname
                    // Any gender value other than this label checks radioWoman, including an empty
                    // or unknown one.
                    if (rp[0].gender == "مرد")
                        radioMan.isChecked = true
                    else
                        radioWoman.isChecked = true
                    txtAgeReg.text = rp[0].age
                    txtAbtReg.text = rp[0].description
                    // The server's "1" maps to radioS and any other value maps to radioM,
                    // mirroring the "1"/"4" pair that onClick sends back.
                    if (rp[0].marriage == "1")
                        radioS.isChecked = true
                    else
                        radioM.isChecked = true
                    // Positions 1 to 6 are matched by label, and any unlisted label falls back to
                    // position 0; for example, the third label selects position 3, which onClick
                    // later maps back through edut_values[3].
                    when (rp[0].education) {
                        "دکتری" -> spinnerEdu.setSelection(1)
                        "فوق لیسانس" -> spinnerEdu.setSelection(2)
                        "لیسانس" -> spinnerEdu.setSelection(3)
                        "فوق دیپلم" -> spinnerEdu.setSelection(4)
                        "دیپلم" -> spinnerEdu.setSelection(5)
                        "زیر دیپلم" -> spinnerEdu.setSelection(6)
                        else -> spinnerEdu.setSelection(0)


                    }
                    val province = rp[0].province
                    // The province spinner gets its adapter only here, so in new-registration mode
                    // it keeps whatever the layout supplies.
                    val adapter = ArrayAdapter.createFromResource(
                        context!!, R.array.city_array,
                        android.R.layout.simple_spinner_item
                    )
                    // Specify the layout to use when the list of choices appears
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
// Apply the adapter to the spinner
                    spinner.adapter = adapter


                    // getPosition looks up the province string among the city_array entries by
                    // equality.
                    val spinnerPosition = adapter.getPosition(province)
                    spinner.setSelection(spinnerPosition)

                }

            }
        })

    }

    private fun getRegister(
        idt: String,
        email: String,
        fname: String,
        lname: String,
        age: String,
        gender: String,
        city: String,
        province: String,
        job: String,
        description: String,
        education: String,
        marriage: String

    ) {
        val apiClient = ApiClient()
        var service = apiClient.getClient().create(ApiService::class.java)
        val registerCall = service.getRegister(
            idt,
            email,
            fname,
            lname,
            age,
            gender,
            city,
            province,
            job,
            description,
            education,
            marriage
        )

        // Both callbacks use the same view == null guard as getProfile, and a missing body is
        // treated as a failure.
        registerCall.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(
                    context,
                    "خطای اتصال به سرور",
                    Toast.LENGTH_SHORT
                ).show()
                progressBar.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE

            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (view == null) return
                val body = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE


                var status = body.result
                // Only these five status strings are handled; any other value just hides the
                // progress bar and leaves the form as it is.
                when (status) {


                    "existed" -> {
                        Toast.makeText(
                            context!!,
                            "ایمیل قبلا ثبت شده!",
                            Toast.LENGTH_SHORT
                        ).show()


                    }
                    "inserted" -> {
                        val message = "ثبت نام با موفقیت انجام شد. لطفا با وارد کردن ایمیل وارد سامانه شوید."

                        // The dialog is built from R.layout.dialog, and its txt_dialog_help view
                        // receives the message.
                        var dialog = Dialog(context!!)
                        dialog.setContentView(R.layout.dialog)


                        var txtDialog: TextView = dialog.findViewById(R.id.txt_dialog_help)

                        txtDialog.setText(message)
                        dialog.show()

                        // The cast assumes the host context is an AppCompatActivity, and it throws
                        // otherwise; the same applies in the "updated" branch.
                        val fragmentTransaction =
                            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        val fragment = LoginFragment()
                        fragmentTransaction.replace(R.id.place_holder, fragment)
                        // Adding to the back stack lets Back return to this form after it has been
                        // replaced by LoginFragment.
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }

                    "blocked" -> {
                        Toast.makeText(
                            context!!,
                            "ایمیل مسدود می باشد.",
                            Toast.LENGTH_SHORT
                        ).show()

                    }

                    "notFill" -> {
                        Toast.makeText(
                            context!!,
                            "لطفا همه موارد را تکمیل نمایید.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    "updated" -> {


                        Toast.makeText(
                            context!!,
                            "پروفایل با موفقیت ویرایش گردید.",
                            Toast.LENGTH_SHORT
                        ).show()

                        // After a successful edit the form is replaced by AccountFragment, and
                        // this transaction also goes on the back stack.
                        val fragmentTransaction =
                            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        val fragment = AccountFragment()
                        fragmentTransaction.replace(R.id.place_holder, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                }


            }

        })

    }

    fun setListeners() {

        // The progress bar starts hidden and is shown again on each click, until a callback in
        // getRegister hides it.
        progressBar.visibility = View.GONE
        btnRegister.setOnClickListener(object : View.OnClickListener {

            @SuppressLint("ResourceType")
            override fun onClick(p0: View?) {
                progressBar.visibility = View.VISIBLE
                // The username is read again at click time rather than reused from onViewCreated,
                // so the value sent is whatever is stored when the button is pressed.
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                val idt = preferences.getString("username", "")
                // If neither radio button is checked, gender stays "" and is sent as an empty
                // string; mar below behaves the same way.
                var gender: String = ""
                when {
                    radioMan.isChecked -> gender = "مرد"
                    radioWoman.isChecked -> gender = "زن"
                }

                var mar: String = ""
                when {
                    radioS.isChecked -> mar = "1"
                    radioM.isChecked -> mar = "4"
                }

                // The selected position indexes city_values in parallel with city_array; for
                // example, position 2 sends city_values[2] parsed as an Int, and toInt throws
                // NumberFormatException if that entry is not an integer.
                var curSpinnerItemPosition = spinner.selectedItemPosition
                val cityValues = resources.getStringArray(R.array.city_values)
                val city: Int = cityValues.get(curSpinnerItemPosition).toInt()
                // The education position indexes edut_values in the same parallel way, and its
                // string is sent unchanged.
                var eduSpinnerItemPosition = spinnerEdu.selectedItemPosition
                val eduValues = resources.getStringArray(R.array.edut_values)
                val edu: String = eduValues.get(eduSpinnerItemPosition)


                // The typed city text is sent as the city argument, while the numeric value from
                // the spinner is sent as the province argument.
                getRegister(
                    idt.toString(),
                    txtEmailReg.getText().toString(),
                    txtFirstNameReg.getText().toString(),
                    txtLastNameReg.getText().toString(),
                    txtAgeReg.getText().toString(),
                    gender,
                    txtCityReg.getText().toString(),
                    city.toString(),
                    txtJobReg.getText().toString(),
                    txtAbtReg.getText().toString(),
                    edu.toString(),

                    mar
                )

            }

        })
    }

    fun setupview() {

        // Each lookup uses myView, so this method may only run after onCreateView has returned the
        // inflated layout.
        btnErrorConnection = myView.findViewById(R.id.btn_error_connection)
        txtErrorConnection = myView.findViewById(R.id.txt_error_connection)
        progressBar = myView.findViewById(R.id.progressBar)
        txtFirstNameReg = myView.findViewById(R.id.txt_fname_reg)
        txtLastNameReg = myView.findViewById(R.id.txt_lname_reg)
        txtAgeReg = myView.findViewById(R.id.txt_age_reg)
        txtJobReg = myView.findViewById(R.id.txt_job_reg)
        txtCityReg = myView.findViewById(R.id.txt_city_reg)
        spinner = myView.findViewById(R.id.spinner)
        radioMan = myView.findViewById(R.id.radioMan)
        radioWoman = myView.findViewById(R.id.radioWoman)
        radioS = myView.findViewById(R.id.radioS)
        radioM = myView.findViewById(R.id.radioM)
        spinnerEdu = myView.findViewById(R.id.spinner_edu)
        txtAbtReg = myView.findViewById(R.id.txt_abt_reg)
        btnRegister = myView.findViewById(R.id.btnRegister)
        txtEmailReg = myView.findViewById(R.id.txt_email_reg)
    }
}
