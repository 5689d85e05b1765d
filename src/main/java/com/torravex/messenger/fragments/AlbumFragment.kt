/*
 * Shows a user's albums in a vertical list fetched from the server in growing batches.
 * onViewCreated binds the views, wires the retry button, reads the stored username from the
 * "account" preferences and the "id_from" argument, then requests the first 3 albums. Scrolling to
 * the bottom raises countAlbum by 3 and requests again, gated by the shared loading flag: showPage
 * reopens it after a non-empty batch, and an empty batch leaves it closed. A failed request swaps
 * the list for an error button whose click repeats the request with the current count.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravex.messenger.R
import com.torravex.messenger.model.AdapterAlbum
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlbumFragment: Fragment(){
    /**
     * Total number of albums requested, not an offset: it starts at 3 and the scroll listener
     * raises it to 6, 9 and so on, so each call asks for every album shown so far plus one more
     * batch.
     */
    var countAlbum = 3
    /**
     * Gate for the scroll listener. It is set false when a bottom-scroll request is sent and set
     * back to true only in showPage.
     */
    var loading = true
    lateinit var preferences: SharedPreferences
    private lateinit var adapterAlbum: AdapterAlbum
    //نام جاوای گتر با getId خود فرگمنت تداخل دارد
    @get:JvmName("getId_2")
    lateinit var id: String
    lateinit var relAlbumFragmentUsers: RecyclerView
    lateinit var btnErrorConnection: Button
    lateinit var txtErrorConnection: TextView
    lateinit var progressBar: ProgressBar
    lateinit var relNotFound: RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.album_fragment,container,false)
    }

    /**
     * setupview must run first because setListeners and the scroll listener use the lateinit views
     * it assigns. It can read view here because onCreateView has already returned the inflated
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupview()
        setListeners()


        //خواندن اطلاعات کاربر از شارد
        preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
        // The empty-string default makes a missing key count as logged out in the check below.
        val username = preferences.getString("username", "")
        //اگر کاربر ثبت نام نکرده باشد وارد صفحه لاگین میشود
        if (username == ""){
            val manager = (context as AppCompatActivity).supportFragmentManager
            val transaction = manager.beginTransaction()
            // LoginFragment goes into place_holder, and addToBackStack lets Back return to the
            // previous state. This fragment is removed in a separate transaction afterwards.
            transaction.replace(R.id.place_holder, LoginFragment())
            val help = "قبل از استفاده لازم هست وارد شوید"
            val dialog = Dialog(context!!)
            dialog.setContentView(R.layout.dialog)
            val txtDialog = dialog.findViewById<TextView>(R.id.txt_dialog_help)
            txtDialog.setText(help)
            dialog.show()
            transaction.addToBackStack(null)
            transaction.commit()
            manager.beginTransaction().remove(this).commit()
        }
        //خواندن شناسه کاربر از آرگومان های فرگمنت
        val bundle = this.arguments
        id = bundle!!.getString("id_from").toString()
        //ارسال اطلاعات برای سرور گرفتن آلبوم ها
        getAlbum(countAlbum,username.toString(),id)
        //اسکرول برای لود آلبوم های جدید به صورت اسکرول
        //اگر به ته صفحه اسکرول شد دوباره درخواست آلبوم ها را بده
        relAlbumFragmentUsers.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // canScrollVertically(1) is false once the list cannot move further down. This
                // check runs on every scroll state change, so loading is what stops repeated
                // requests while one is in flight.
                if (!relAlbumFragmentUsers.canScrollVertically(1)){
                    if (loading){
                        countAlbum += 3
                        loading = false
                        progressBar.visibility = View.VISIBLE
                        Toast.makeText(context,"درحال بارگذاری...",Toast.LENGTH_SHORT).show()
                        getAlbum(countAlbum,username.toString(),id)
                    }
                }
            }
        })
    }

    fun setListeners(){
        //اگر خطا در اتصال رخ دهد و دوباره دکمه زده شود
        btnErrorConnection.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                progressBar.visibility = View.VISIBLE
                relAlbumFragmentUsers.visibility = View.VISIBLE
                btnErrorConnection.visibility = View.GONE
                txtErrorConnection.visibility = View.GONE
                //خواندن اطلاعات کاربر از شارد
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                val username = preferences.getString("username", "")
                getAlbum(countAlbum,username.toString(),id)
            }
        })
    }

    /**
     * ارسال اطلاعات برای گرفتن آلبوم ها
     */
    private fun getAlbum(countAlbum: Int, idt: String, id: String) {
        val apiClient = ApiClient()
        val api = apiClient.getClient().create(ApiService::class.java)
        val call = api.getAlbum(countAlbum, idt,id)
        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onResponse(call: Call<List<UserInfo>>?, response: Response<List<UserInfo>>?) {
                // A null body is sent to onFailure with the HTTP code in the throwable, so it
                // shows the same error views as a network failure. That message is never
                // displayed.
                val userList = response!!.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (!userList.isEmpty()){
                    showPage(userList)
                }else{
                    loading = false
                    // This uses the parameter. Only an empty result for the first request (count
                    // 3) shows the not-found layout. An empty result at, say, 6 just leaves
                    // loading false, so further bottom scrolls send nothing.
                    if (countAlbum == 3){
                        relNotFound.visibility = View.VISIBLE
                    }
                }
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<List<UserInfo>>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }
        })
    }
    //ارسال لیست آلبوم ها برای ریسایکلر
    fun showPage(userList: List<UserInfo>) {
        // Hands the adapter the full list returned for the current count. Reopening loading
        // afterwards lets the next bottom scroll fetch a larger batch.
        adapterAlbum.getPagedList(userList)
        loading = true
        progressBar.visibility = View.GONE
    }

    private fun setupview(){
        relAlbumFragmentUsers = view!!.findViewById(R.id.rel_albumFragment_users)
        btnErrorConnection = view!!.findViewById(R.id.btn_error_connection)
        txtErrorConnection = view!!.findViewById(R.id.txt_error_connection)
        progressBar = view!!.findViewById(R.id.progressBar)
        relNotFound = view!!.findViewById(R.id.rel_not_found)
        relAlbumFragmentUsers.layoutManager = LinearLayoutManager(context)
        // The adapter is created once here, and every later batch reaches it through showPage.
        adapterAlbum = AdapterAlbum(context!!)
        relAlbumFragmentUsers.adapter = adapterAlbum
    }
}
