/*
 * Shows a list of users fetched from the server and lets the user filter it with search fields,
 * loading more results when the list reaches its bottom. onViewCreated binds the views in
 * setupview, requests the first page through getUserInfo and then wires the buttons in
 * setListeners. The search button and the scroll listener build the same filter values and call
 * searchUser. A non-empty successful response from either call goes to showPage, which hands the
 * list to AdapterUser, and a failure shows the error button and text. The page offset and the
 * loading flag are shared by the scroll listener, the search button and showPage.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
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

class UsersFragment : Fragment() {

    lateinit var btnErrorConnection: Button
    lateinit var progressBar: ProgressBar
    private lateinit var btnSearchUsers: Button
    private lateinit var consSch: LinearLayout
    private lateinit var imageViewSearchPro: ImageView
    private lateinit var adapterUser: AdapterUser
    lateinit var relUserFragmentUsers: RecyclerView
    lateinit var txtErrorConnection: TextView
    lateinit var editTextAgeFrom: EditText
    lateinit var editTextAgeTo: EditText
    lateinit var editTextJob: EditText
    lateinit var spinner: Spinner
    lateinit var radioGroup: RadioGroup
    lateinit var radioGroup2: RadioGroup
    lateinit var radioBtn: RadioButton
    lateinit var radioBtn2: RadioButton
    lateinit var preferences: SharedPreferences
    lateinit var txtSearchWarning: TextView
    /**
     * Offset sent to the server as the page argument. It starts at 0, each scroll request adds 10
     * (0, 10, 20, ...), and the search button resets it to 0.
     */
    var page = 0
    /**
     * Gate for scroll loading: it is cleared when a scroll request starts and set again only in
     * showPage, so at most one scroll request is pending at a time.
     */
    var loading = true




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The account preferences supply the username that is sent as the id; a missing key gives
        // an empty string, not null.
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        val id = preferences.getString("username", "")
        // setupview must run first, because setListeners, the network callbacks and the scroll
        // listener all read lateinit view fields, which throw if read before they are assigned.
        setupview()
        getUserInfo(page,id.toString())
        setListeners()
        // Load the next page of search results once the list can no longer scroll down
        relUserFragmentUsers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
          override  fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Runs only at the bottom of the list and while no page request is pending;
                // loading goes back to true only in showPage, so an empty or failed search
                // leaves scroll loading off.
                if(!relUserFragmentUsers.canScrollVertically(1) && loading){
                    // Moves to the next offset before the request is built, so on the first bottom
                    // reach 0 becomes 10.
                    page += 10
                    loading = false
                    progressBar.visibility = View.VISIBLE
                    Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT).show()

                    val spinnerPos = spinner.selectedItemPosition
                    val values = resources.getStringArray(R.array.city_values)
                    // The spinner position indexes R.array.city_values, so that array must line up
                    // with the spinner entries, and each value must parse as an integer or toInt
                    // throws.
                    val province = values[spinnerPos].toInt()
                    preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                    val username = preferences.getString("username", "")
                    var marriageString = ""
                    var genderString = ""
                    val radioId = radioGroup.checkedRadioButtonId
                    if(radioId!= View.NO_ID){
                        // Found from the fragment's root view by the checked id; when no button is
                        // checked the gender stays empty and the server receives "".
                        radioBtn= this@UsersFragment.view!!.findViewById(radioId)
                        genderString = radioBtn.text as String
                    }
                    val radioId2 = radioGroup2.checkedRadioButtonId
                    if(radioId2!= View.NO_ID){

                        radioBtn2= this@UsersFragment.view!!.findViewById(radioId2)
                        // Only the two listed labels map to codes; any other label, or no checked
                        // button, sends an empty marriage filter.
                        marriageString = when (radioBtn2.text) {
                            "متاهل" -> {
                                "4"
                            }
                            "مجرد" -> {
                                "1"
                            }
                            else-> {
                                ""
                            }
                        }
                    }

                    val ageFrom = editTextAgeFrom.text
                    val ageTo = editTextAgeTo.text
                    val job = editTextJob.text

                    // Scroll loading always goes through searchUser with the current filter
                    // fields, even when the list on screen came from getUserInfo.
                    searchUser(page,username.toString(), genderString,ageFrom.toString(), ageTo.toString(), province.toString(), marriageString, job.toString())
                }
            }
        })
    }
       fun setListeners(){

        // Retry hides the error views and repeats getUserInfo with the current page value, which
        // is not reset here, so after scrolling it asks for the later offset.
        btnErrorConnection.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            relUserFragmentUsers.visibility = View.VISIBLE
            btnErrorConnection.visibility = View.GONE
            txtErrorConnection.visibility = View.GONE
            preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
            val id = preferences.getString("username", "")
            getUserInfo(page, id.toString())

        }


        imageViewSearchPro.setOnClickListener{
            // contentDescription holds the panel's toggle state. "down" opens the search panel and
            // switches to "up"; any other value closes it and sets "down".
            if(imageViewSearchPro.contentDescription == "down"){
                consSch.visibility= View.VISIBLE
                imageViewSearchPro.contentDescription= "up"
            }
            else {
                consSch.visibility= View.GONE
                imageViewSearchPro.contentDescription = "down"

            }
        }

        btnSearchUsers.setOnClickListener{
            progressBar.visibility = View.VISIBLE

            val spinnerPos = spinner.selectedItemPosition
            val values = resources.getStringArray(R.array.city_values)
            val province = values[spinnerPos].toInt()
            preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
            val username = preferences.getString("username", "")
            var marriageString = ""
            var genderString = ""
            val radioId = radioGroup.checkedRadioButtonId
            if(radioId!= View.NO_ID){
                radioBtn= view!!.findViewById(radioId)
                genderString = radioBtn.text as String
            }
            val radioId2 = radioGroup2.checkedRadioButtonId
            if(radioId2!= View.NO_ID){

                radioBtn2= view!!.findViewById(radioId2)
                // An unmatched label falls into the empty else branch and leaves marriageString
                // empty, the same result the scroll listener gets.
                when (radioBtn2.text) {
                    "متاهل" -> {
                        marriageString = "4"
                    }
                    "مجرد" -> {
                        marriageString = "1"
                    }
                    else-> {}
                }
            }

            val ageFrom = editTextAgeFrom.text
            val ageTo = editTextAgeTo.text
            val job = editTextJob.text
            // Clearing the adapter and resetting page to 0 makes each new search start a fresh
            // list, and later scroll loads continue from offset 10.
            adapterUser.clearPagedList()
            page = 0
            searchUser(page, username.toString(), genderString,ageFrom.toString(), ageTo.toString(), province.toString(), marriageString, job.toString())

        }




    }


    /**
     * Fetches one page of users for the given id. On failure it hides the list and shows the error
     * button and text, so the retry listener can call it again.
     */
    private fun getUserInfo(page: Int,idt:String) {
        val apiclient = ApiClient()
        val call: Call<List<UserInfo>> = apiclient.getClient().create(ApiService::class.java)
            .getUserInfo(page, idt)
        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onResponse(call: Call<List<UserInfo>>,response: Response<List<UserInfo>>) {
                // response.body() is null for an unsuccessful HTTP response, which is then handled
                // as a failure.
                showPage(response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}")))
            }

            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                progressBar.visibility = View.GONE
                relUserFragmentUsers.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }
        })
    }
    /**
     * All filters travel as strings, so empty age or job fields reach the server as "". An empty
     * result skips showPage, so the list on screen stays as it was.
     */
    fun searchUser(page: Int,idt:String, gender:String, age: String, age2: String, city: String, marriage: String,  job: String){
        val apiclient = ApiClient()
        val call: Call<List<UserInfo>> = apiclient.getClient().create(ApiService::class.java)
            .searchUser(page, idt, gender, age, age2, city, marriage, job)
        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onResponse(call: Call<List<UserInfo>>,response: Response<List<UserInfo>>) {
                val userList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // txtSearchWarning is hidden only when results arrive; nothing in this method
                // shows it.
                if(userList.isNotEmpty()){
                    txtSearchWarning.visibility =View.GONE
                    showPage(userList)}
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                // Unlike the failure path of getUserInfo, the list stays visible here, so earlier
                // results remain on screen beside the error button.
                progressBar.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Shared success path of both requests: it makes the list visible, passes the users to the
     * adapter, reopens scroll loading and hides the progress bar.
     */
    fun showPage(userList: List<UserInfo>) {
        relUserFragmentUsers.visibility = View.VISIBLE
        adapterUser.getPagedList(userList)
        loading = true
        progressBar.visibility = View.GONE
    }





    /**
     * Looks up every view from the inflated layout, so it works only once view is non-null, as it
     * is in onViewCreated. It also installs the layout manager and a new AdapterUser, which
     * searches and scroll loads then fill.
     */
    fun setupview(){
        btnErrorConnection = view!!.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view!!.findViewById(R.id.txt_error_connection)
        progressBar = view!!.findViewById(R.id.progressBar)
        relUserFragmentUsers = view!!.findViewById(R.id.rel_userFragment_users)
        editTextAgeFrom = view!!.findViewById(R.id.editTextAgeFrom)
        editTextAgeTo = view!!.findViewById(R.id.editTextAgeTo)
        editTextJob = view!!.findViewById(R.id.editTextJob)
        imageViewSearchPro = view!!.findViewById(R.id.ImageViewSearchPro)
        btnSearchUsers = view!!.findViewById(R.id.btnSearchUsers)
        consSch = view!!.findViewById(R.id.ConsSrch)
        spinner = view!!.findViewById(R.id.spinner)
        txtSearchWarning = view!!.findViewById(R.id.txt_search_warning)
        radioGroup = view!!.findViewById(R.id.radioGroup)
        radioGroup2 = view!!.findViewById(R.id.radioGroup2)
        // A RecyclerView lays out no items without a layout manager, so one is set before the
        // adapter is attached.
        relUserFragmentUsers.layoutManager = LinearLayoutManager(context)
        adapterUser = AdapterUser(context!!)

        relUserFragmentUsers.adapter = adapterUser
    }
}
