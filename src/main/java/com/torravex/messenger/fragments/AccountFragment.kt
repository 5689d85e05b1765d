/*
 * Shows the signed-in user's profile and account settings, and sends setting changes to the
 * server. onCreateView reads the stored username, starts the profile request, binds the views and
 * attaches the listeners. getProfile is both the loader and the updater: its Retrofit callback
 * fills the text, photo, radio buttons and switches, and copies each server setting into a
 * matching str field. Each listener then calls getProfile again with those copied values,
 * replacing only the one setting the user touched, so the other settings are sent back as they
 * were last received. Other listeners open dialogs or swap fragments into R.id.place_holder.
 */
package com.torravex.messenger.fragments

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.dialog.DialogSocial
import com.torravex.messenger.dialog.DialogUpPic
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountFragment : Fragment() {

    private lateinit var relPrfEdit: RelativeLayout
    private lateinit var relAccountEdit: RelativeLayout
    private lateinit var relSocialEdit: RelativeLayout
    private lateinit var profileRound: ImageView
    private lateinit var myView: View
    lateinit var preferences: SharedPreferences
    private lateinit var radioHid2: RadioButton
    private lateinit var radioHid1: RadioButton
    private lateinit var radioTlg2: RadioButton
    private lateinit var radioTlg1: RadioButton
    private lateinit var radioAlbum3: RadioButton
    private lateinit var radioAlbum2: RadioButton
    private lateinit var radioAlbum1: RadioButton
    private lateinit var radioMess3: RadioButton
    private lateinit var radioMess2: RadioButton
    /**
     * True only when the last profile response had a non-empty date_point. radioHid2 reads it to
     * decide whether status "2" may be sent.
     */
    private var strDatePoint=false
    private lateinit var radioMess1: RadioButton

    private var txtPrf: TextView?=null
    private lateinit var txtPrfDesc: TextView
    private lateinit var txtDatePoint: TextView
    private lateinit var txtTypeAccount: TextView
    private lateinit var btnEditPhoto: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var txtErrorConnection: TextView
    private lateinit var btnErrorConnection: Button
    private lateinit var btnPageUser: Button
    private lateinit var reciveMailSwitch: SwitchCompat
    private lateinit var reciveTlgSwitch: SwitchCompat
    private lateinit var viewTelegram: View
    private lateinit var relTelegram: RelativeLayout
    private lateinit var btnAlbumUser: Button
    private lateinit var txtExit: TextView
    /**
     * These six fields hold the last values the server returned for each setting, as "1", "2" or
     * "3". They stay empty until a response sets them. Any listener that changes one setting
     * resends the other five from here.
     */
    private var strMessAcc = ""
    private var strAlbumAcc = ""
    private var strTlgDisplay = ""
    private var strStatus = ""
    private var strSendMail = ""
    private var strSendTlg = ""
    /**
     * These are assigned only inside onResponse, so reading them before a non-empty response has
     * arrived throws.
     */
    private lateinit var fname: String
    private lateinit var marriage: String
    private lateinit var lname: String
    private lateinit var gender: String
    private lateinit var age: String
    private lateinit var idTlg: String
    private lateinit var description: String
    private lateinit var city: String
    private lateinit var education: String
    private lateinit var job: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        myView= inflater.inflate(R.layout.account_fragment, container, false)
        // The username is stored under "username" in the private "account" preferences. It is
        // cleared to an empty string by the exit action in setListeners.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // Empty strings for every setting are sent here and on retry, unlike the listeners, which
        // send concrete values. The request can start before setupViews runs because Retrofit on
        // Android delivers callbacks on the main thread after onCreateView returns, by which time
        // the views are bound.
        getProfile(username.toString(),"","","","","","")

        setupViews()
        setListeners()

        if (username.toString().contains("@")) {
            btnAlbumUser.visibility=View.GONE
            relTelegram.visibility=View.GONE
            viewTelegram.visibility=View.GONE
            reciveTlgSwitch.visibility=View.GONE
        }else{
            reciveMailSwitch.visibility=View.GONE

        }

        return myView
    }

    /**
     * Each argument is passed straight to ApiService.getProfile in the same order. The first is
     * the username; the rest are setting values or empty strings.
     */
    private fun getProfile(idt:String,album_acc:String,mess_acc:String,tlg_display:String,send_mail:String,send_tlg:String,status:String) {
        val apiClient = ApiClient()
        val mApiService = apiClient.getClient().create(ApiService::class.java)
        val call = mApiService.getProfile(idt, album_acc, mess_acc, tlg_display, send_mail, send_tlg, status)

        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onResponse(
                call: Call<List<UserInfo>>,
                response: Response<List<UserInfo>>
            ) {
                progressBar.visibility = View.GONE

                // A null body, such as from a non-2xx reply, is routed through onFailure with a
                // message like "HTTP 500". The Toast and retry button are then shown the same way
                // as for a network error.
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))

                // An empty list only hides the progress bar; fields, views and the str settings
                // keep their previous values. Only the first element is read.
                if (!rp.isEmpty()) {

                city = rp[0].city
                fname = rp[0].fname
                lname = rp[0].lname
                gender = rp[0].gender
                age = rp[0].age
                description = rp[0].description
                idTlg = rp[0].id_tlg

                marriage = rp[0].marriage
                education = rp[0].education
                job = rp[0].job


               // The placeholder drawable shows while the image loads; ic_error_black_24dp
               // replaces it if loading fails.
               Picasso.get().load(rp[0].picAddress)?.placeholder(R.drawable.progress_animation)?.error(R.drawable.ic_error_black_24dp)
                   ?.into(profileRound)

                // A non-empty date_point selects the first label pair, which includes star and
                // date_point, and enables status "2". An empty one selects the fixed second pair
                // and disables it.
                if(rp[0].date_point!=""){
                     txtTypeAccount.text= "نوع عضویت: ویژه ${rp[0].star}"
                     txtDatePoint.text= "تا تاریخ: ${rp[0].date_point}"
                    strDatePoint=true
                }else{
                    txtTypeAccount.text= "نوع عضویت: عادی (رایگان)"
                    txtDatePoint.text= "تا تاریخ:  ... "
                    strDatePoint=false

                }

                // Only marriage "4" switches to the second label; every other value, including
                // empty, keeps the first.
                var strMarriage = "مجرد"
                if (marriage=="4") strMarriage="متاهل"
                var strDesc = "$strMarriage - مدرک: $education - شغل: $job\n "
                txtPrf?.text = fname + " " + lname + " (" + gender + " " + age + " ساله از $city) "
                txtPrfDesc.text= strDesc+description

                // Each when block checks one radio button and records the value. A value outside
                // the listed cases changes neither the button nor the str field, so the previous
                // state remains and is resent by later changes.
                when {
                    rp[0].mess_acc.equals("1") -> {
                        radioMess1.isChecked =true
                        strMessAcc ="1"

                    }
                    rp[0].mess_acc.equals("2") -> {
                        radioMess2.isChecked =true
                        strMessAcc ="2"
                    }
                    rp[0].mess_acc.equals("3") -> {
                        radioMess3.isChecked =true
                        strMessAcc ="3"

                    }
                }
                when {
                    rp[0].album_acc.equals("1") -> {
                        radioAlbum1.isChecked =true
                        strAlbumAcc ="1"
                    }
                    rp[0].album_acc.equals("2") -> {
                        radioAlbum2.isChecked =true
                        strAlbumAcc ="2"
                    }
                    rp[0].album_acc.equals("3") -> {
                        radioAlbum3.isChecked =true
                        strAlbumAcc ="3"
                    }
                }
                when {
                    rp[0].tlg_display.equals("1") -> {
                        radioTlg1.isChecked =true
                        strTlgDisplay ="1"
                    }
                    rp[0].tlg_display.equals("2") -> {
                        radioTlg2.isChecked =true
                        strTlgDisplay ="2"
                    }
                }
                when {
                    rp[0].status.equals("1") -> {
                        radioHid1.isChecked =true
                        strStatus ="1"
                    }
                    rp[0].status.equals("2") -> {
                        radioHid2.isChecked =true
                        strStatus ="2"
                    }
                }
                when {
                    // Unlike the radio groups, the switches are set explicitly in both directions:
                    // "1" turns the switch on and "2" turns it off.
                    rp[0].send_mail.equals("1") -> {
                        reciveMailSwitch.isChecked =true
                        strSendMail ="1"
                    }
                    rp[0].send_mail.equals("2") -> {
                        reciveMailSwitch.isChecked =false
                        strSendMail ="2"
                    }
                }
                when {
                    rp[0].send_tlg.equals("1") -> {
                        reciveTlgSwitch.isChecked =true
                        strSendTlg ="1"
                    }
                    rp[0].send_tlg.equals("2") -> {
                        reciveTlgSwitch.isChecked =false
                        strSendTlg ="2"
                    }
                }
            }
            }

            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                // The null check skips UI work once the fragment's view is gone, for example when
                // the reply arrives after navigating away.
                if (view == null) return
                Toast.makeText(context, "خطای اتصال به سرور", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
                // The retry button and message stay visible until the user taps retry, which hides
                // them again.
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }


        })

    }


    /**
     * The username is read once here and captured by every listener, so all requests from this
     * screen use the value stored when the view was created.
     */
    private fun setListeners() {
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")
        // A cast to AppCompatActivity is required here; any other host activity type makes it
        // throw.
        val manager = (context as AppCompatActivity).supportFragmentManager


        // Clearing the username before showing LoginFragment means the next onCreateView reads an
        // empty name. The transaction is added to the back stack, so Back can return here.
        txtExit.setOnClickListener {
            val ft = manager.beginTransaction()
            val editor = preferences.edit()
            editor.putString("username", "")
            editor.apply()

            ft.replace(R.id.place_holder, LoginFragment())
            ft.addToBackStack(null)
            ft.commit()
        }
        // Retry repeats the initial load with empty settings and restores the progress bar while
        // waiting.
        btnErrorConnection.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            getProfile(username.toString(),"","","","","","")
        }

        // DetailUserFragment receives the username under "id_usr"; AlbumFragment below receives it
        // under "id_from".
        btnPageUser.setOnClickListener {
            val ft = manager.beginTransaction()
            val fragment = DetailUserFragment()
            val bundle = Bundle()
            bundle.putString("id_usr", username)

            fragment.arguments = bundle

            ft.replace(R.id.place_holder, fragment)
            ft.addToBackStack(null)
            ft.commit()
        }

        btnAlbumUser.setOnClickListener {
            val ft = manager.beginTransaction()
            val fragment = AlbumFragment()
            val bundle = Bundle()
            bundle.putString("id_from", username)

            fragment.arguments = bundle

            ft.replace(R.id.place_holder, fragment)
            ft.addToBackStack(null)
            ft.commit()
        }
        btnEditPhoto.setOnClickListener {

            // The permission is only checked on Android N (API 24) and higher. Below that the
            // upload dialog opens directly. Granting the request with code 200 does not open the
            // dialog; the user taps again.
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 200);
            } else {

                DialogUpPic().show(manager, "DialogUpPic")
            }

        }

        // Each radio sends its own value for one setting plus the stored values for the rest. For
        // example, with strMessAcc "2", tapping radioAlbum3 sends album "3" and mess "2". The
        // response then re-checks the buttons from what the server returned.
        radioAlbum1.setOnClickListener {
            getProfile(username.toString(),"1",strMessAcc,strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioAlbum2.setOnClickListener {
            getProfile(username.toString(),"2",strMessAcc,strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioAlbum3.setOnClickListener {
            getProfile(username.toString(),"3",strMessAcc,strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioMess1.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,"1",strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioMess2.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,"2",strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioMess3.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,"3",strTlgDisplay,strSendMail,strSendTlg,strStatus)
        }
        radioTlg1.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,strMessAcc,"1",strSendMail,strSendTlg,strStatus)
        }
        radioTlg2.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,strMessAcc,"2",strSendMail,strSendTlg,strStatus)
        }
        radioHid1.setOnClickListener {
            getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,strSendMail,strSendTlg,"1")
        }
        // Without a date_point from the last response, status "2" is never sent. The selection
        // snaps back to radioHid1 and the payment dialog opens instead.
        radioHid2.setOnClickListener {
            if(strDatePoint) getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,strSendMail,strSendTlg,"2")
            else{
                radioHid1.isChecked=true
                DialogPeyment().show(manager, "")
            }
        }
        // isChecked already reflects the new state when the click fires, so turning the switch on
        // sends "1" and turning it off sends "2". The else-if test is always true when reached.
        reciveMailSwitch.setOnClickListener {
            if (reciveMailSwitch.isChecked)
                getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,"1",strSendTlg,strStatus)
            else if (!reciveMailSwitch.isChecked)
                getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,"2",strSendTlg,strStatus)
        }
        reciveTlgSwitch.setOnClickListener {
            if (reciveTlgSwitch.isChecked)
                getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,strSendMail,"1",strStatus)
            else if (!reciveTlgSwitch.isChecked)
                getProfile(username.toString(),strAlbumAcc,strMessAcc,strTlgDisplay,strSendMail,"2",strStatus)
        }

        // This row and relSocialEdit only open dialogs; any change they make is not reloaded here
        // until the next getProfile response.
        relAccountEdit.setOnClickListener {
            DialogPeyment().show(manager, "")
        }
        relSocialEdit.setOnClickListener {
            DialogSocial().show(manager, "")
        }
        // Profile editing opens RegisterFragment in the same container, also on the back stack.
        relPrfEdit.setOnClickListener {
            val ft = manager.beginTransaction()
            ft.replace(R.id.place_holder, RegisterFragment())
            ft.addToBackStack(null)
            ft.commit()
        }

    }

    /**
     * This must run before setListeners and before any callback touches the views, since all but
     * txtPrf are lateinit and throw if read unassigned.
     */
    private fun setupViews() {
        txtExit = myView.findViewById(R.id.txt_fragmentAccount_exit)
        btnAlbumUser = myView.findViewById(R.id.btn_album_user)
        relTelegram = myView.findViewById(R.id.rel_telegram)
        viewTelegram = myView.findViewById(R.id.view_telegram)
        reciveTlgSwitch = myView.findViewById(R.id.reciveTlgSwitch)
        reciveMailSwitch = myView.findViewById(R.id.reciveMailSwitch)
        btnPageUser = myView.findViewById(R.id.btn_page_user)
        btnErrorConnection = myView.findViewById(R.id.btn_error_connection)
        txtErrorConnection = myView.findViewById(R.id.txt_error_connection)
        progressBar = myView.findViewById(R.id.progressBar)
        btnEditPhoto = myView.findViewById(R.id.btn_edit_photo)
        txtTypeAccount = myView.findViewById(R.id.txt_type_account)
        txtDatePoint = myView.findViewById(R.id.txt_date_point)
        txtPrf = myView.findViewById(R.id.txt_prf)
        txtPrfDesc = myView.findViewById(R.id.txt_prf_desc)
        radioMess1 = myView.findViewById(R.id.radio_mess1)
        radioMess2 = myView.findViewById(R.id.radio_mess2)
        radioMess3 = myView.findViewById(R.id.radio_mess3)
        radioAlbum1 = myView.findViewById(R.id.radio_album1)
        radioAlbum2 = myView.findViewById(R.id.radio_album2)
        radioAlbum3 = myView.findViewById(R.id.radio_album3)
        radioTlg1 = myView.findViewById(R.id.radio_tlg1)
        radioTlg2 = myView.findViewById(R.id.radio_tlg2)
        radioHid1 = myView.findViewById(R.id.radio_hid1)
        radioHid2 = myView.findViewById(R.id.radio_hid2)
        profileRound = myView.findViewById(R.id.profile_round)
        relAccountEdit = myView.findViewById(R.id.rel_account_edit)
        relPrfEdit = myView.findViewById(R.id.rel_prf_edit)
        relSocialEdit = myView.findViewById(R.id.rel_social_edit)
    }


}
