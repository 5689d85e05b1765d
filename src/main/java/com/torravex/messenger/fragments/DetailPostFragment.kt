/*
 * Shows one post whose fields arrive as fragment arguments, then fills in its comments, likers and
 * live counts from the server with Retrofit calls enqueued through ApiService. Favorite state
 * lives in two places: a MyDatabase row keyed by the numeric post id, and the content description
 * of imgFav ("white" for not saved, "black" for saved), which the toggle listener reads to decide
 * between insert and delete. Each successful toggle sends a like or unlike. The reply to that
 * refreshes the counts, and each count refresh in turn reloads the like list. The page and loading
 * fields drive comment paging in steps of 10. onCreateView must bind every argument field and view
 * before getPostData, setListeners or any callback reads them.
 */
package com.torravex.messenger.fragments

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.model.AdapterComment
import com.torravex.messenger.model.AdapterLike
import com.torravex.messenger.model.Comment
import com.torravex.messenger.model.LastPost
import com.torravex.messenger.model.Result
import com.torravex.messenger.model.UserInfo
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import com.torravex.messenger.sqlite.MyDatabase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The lateinit string fields are assigned once from the arguments in onCreateView. The view fields
 * are bound there from the inflated layout, so no method of this class may run earlier.
 */
class DetailPostFragment : Fragment() {
    /**
     * Offset sent to getCommentsPost. Each next-page click adds 10, so the requests go 0, 10, 20.
     * onCreateView also passes it to listLike while it is still 0.
     */
    var page = 0
    /**
     * Guard for the next-page click. The click clears it, and the next comment or like reply sets
     * it true again.
     */
    var loading = true

    private lateinit var imgFav: ImageView
    private lateinit var imgSlide: ImageView
    private lateinit var subject: TextView
    private lateinit var fullpost: TextView
    private lateinit var date: TextView
    private lateinit var report: TextView
    private lateinit var txtRowFooterRight: TextView
    private lateinit var txtRowFooterLeft: TextView
    private lateinit var preferences: SharedPreferences
    private lateinit var btnSendMess: Button
    private lateinit var progressbarDetailPost: ProgressBar
    private lateinit var btnErrorConnection: Button
    private lateinit var txtErrorConnection: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Replaced by every successful comment reply and handed to the adapter whole.
     */
    private lateinit var commentList: List<Comment>
    private lateinit var rvCommentPost: RecyclerView
    private lateinit var rvLikePost: RecyclerView
    private lateinit var nextPage: TextView
    private lateinit var txtMsg: EditText

    private lateinit var adapterComment: AdapterComment
    private lateinit var adapterLike: AdapterLike

    /**
     * Post id. The database calls parse it with toInt, so the argument must hold integer text or
     * those calls throw.
     */
    private lateinit var id: String
    /**
     * Author of the post. It is the receiver for sendMessage, the reported user for sendReport and
     * the argument for DetailUserFragment.
     */
    private var idUsr: String? = null
    private lateinit var url: String
    private lateinit var urlsmall: String
    private lateinit var title: String
    private lateinit var post: String
    private lateinit var description: String
    private lateinit var fname: String
    private lateinit var lname: String
    private lateinit var gender: String
    private lateinit var city: String
    private lateinit var age: String
    private lateinit var dateEnter: String
    private lateinit var countFeed: String
    private lateinit var countLike: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.detail_post_fragment, container, false)
        // The !! means this fragment must always be created with an arguments bundle, or it throws
        // here.
        var bundle = getArguments()!!
        id = bundle.getString("id").toString()
        idUsr = bundle.getString("id_usr").toString()
        title = bundle.getString("title").toString()
        post = bundle.getString("post").toString()
        description = bundle.getString("postFull").toString()
        url = bundle.getString("url").toString()
        urlsmall = bundle.getString("urlsmall").toString()
        city = bundle.getString("city").toString()
        fname = bundle.getString("fname").toString()
        lname = bundle.getString("lname").toString()
        gender = bundle.getString("gender").toString()
        age = bundle.getString("age").toString()
        countFeed = bundle.getString("countFeed").toString()
        countLike = bundle.getString("countLike").toString()
        dateEnter = bundle.getString("dateEnter").toString()
        // Every view is bound before getPostData and setListeners below use them.
        imgFav = rootView.findViewById(R.id.img_detailFragment_fav)
        imgSlide = rootView.findViewById(R.id.img_detailFragment_slide)
        subject = rootView.findViewById(R.id.txt_detailFragment_title)
        fullpost = rootView.findViewById(R.id.txt_detailFragment_desc)
        date = rootView.findViewById(R.id.txt_detailFragment_date)
        nextPage = rootView.findViewById(R.id.txt_NextPage_comment)
        report = rootView.findViewById(R.id.txt_detailFragment_report)
        txtRowFooterRight = rootView.findViewById(R.id.txt_row_footer_right)
        txtRowFooterLeft = rootView.findViewById(R.id.txt_row_footer_left)
        btnSendMess = rootView.findViewById(R.id.btnSendMess)
        txtMsg = rootView.findViewById(R.id.editTextMess)
        progressbarDetailPost = rootView.findViewById(R.id.progressBar_detail_post)
        btnErrorConnection = rootView.findViewById(R.id.btn_error_connection)
        txtErrorConnection = rootView.findViewById(R.id.txt_error_connection)
        progressBar = rootView.findViewById(R.id.progressBar)
        rvCommentPost = rootView.findViewById(R.id.rv_comment_post)
        rvLikePost = rootView.findViewById(R.id.rv_like_post)

        // An empty author id hides the report link and skips the first like-list request.
        // Otherwise likes are fetched at offset page, which is 0 here.
        if (idUsr!!.isEmpty()){
            report.visibility = View.GONE
        }else{
            listLike(page, id)
        }
        // Fills the header from the argument fields with their passed-in counts. getSrvFeedLike
        // later replaces those counts with server values.
        getPostData()
        // Each successful reply from getSrvFeedLike also calls listLike. At startup the like list
        // is requested here as well as above when idUsr is not empty.
        getSrvFeedLike(id)
        // Requests the first comment page. The reply builds the comment adapter, which the
        // next-page listener needs before it can clear it.
        getCommentsPost(page,id)
        setListeners()

        //check if exist then set it full
        var myDb = MyDatabase(context!!)
        var data: Cursor = myDb.getUniqeData(id.toInt())
        if (data.moveToFirst()) {
            while (!data.isAfterLast) {
                val savedTitle: String? = data.getString(3)
                if (savedTitle != null || savedTitle != "") {
                    imgFav.setImageResource(R.drawable.ic_favorite_black_24dp)
                    imgFav.setContentDescription("black")
                }
                data.moveToNext()
            }
        }
        data.close()
        // The toggle branches on the content description, not on the database. The description
        // starts as whatever the layout sets, unless the check above replaced it with "black".
        imgFav.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The logged-in username comes from the "account" preferences and defaults to an
                // empty string when absent.
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                var idt = preferences.getString("username","")

                if (imgFav.contentDescription == "white"){
                    //save db
                    val contentValue = ContentValues()
                    // The row copies every displayed field. age.toInt() throws unless the age
                    // argument is integer text.
                    contentValue.put("postid", id.toInt())
                    contentValue.put("title", title)
                    contentValue.put("description", post)
                    contentValue.put("descfull", description)
                    contentValue.put("image", urlsmall)
                    contentValue.put("imagelarg", url)
                    contentValue.put("city", city)
                    contentValue.put("fname", fname)
                    contentValue.put("lname", lname)
                    contentValue.put("gender", gender)
                    contentValue.put("age", age.toInt())
                    contentValue.put("date_enter", dateEnter)
                    // The code treats a result of -1 as a failed insert. Only success flips the
                    // icon and notifies the server.
                    var result = myDb.insertData(contentValue)
                    if (result.toInt() != -1){
                        imgFav.setImageResource(R.drawable.ic_favorite_black_24dp)
                        imgFav.setContentDescription("black")
                        // This wait text stays until the like reply leads to getSrvFeedLike
                        // rewriting the footer.
                        txtRowFooterLeft.text = "لطفا صبر کنید"
                        // The third argument tells the server the action: "1" for the save branch
                        // here, "2" for the delete branch below.
                        sendLike(idt.toString(), id, "1")
                    }else{
                        Toast.makeText(context, "خطا در ذخیره اطلاعات!!", Toast.LENGTH_SHORT).show()
                    }
                }else{
                    // Removes the local row by post id. As with insert, -1 is the only value
                    // treated as failure.
                    var result = myDb.delete(id.toInt())
                    if (result != -1){
                        imgFav.setImageResource(R.drawable.ic_favorite_border_black_24dp)
                        imgFav.setContentDescription("white")
                        txtRowFooterLeft.text = "لطفا صبر کنید"
                        sendLike(idt.toString(), id, "2")
                    }else{
                        Toast.makeText(context, "خطا در حذف اطلاعات!!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        return  rootView
    }

    /**
     * Shows the large image only when url is non-empty. Picasso shows a loading drawable while
     * fetching and an error drawable if the load fails.
     */
    private  fun getPostData(){
        if (url.length > 0){
            imgSlide.visibility = View.VISIBLE
            Picasso.get().load(url).placeholder(R.drawable.progress_animation).error(
                R.drawable.ic_error_black_24dp).into(imgSlide)
        }else{
            imgSlide.visibility = View.GONE
        }

        subject.text = title
        fullpost.text = description
        date.text = dateEnter

        // The right footer names the author, and tapping it opens the author's profile. The left
        // footer shows the comment count and then the like count, each after an icon character.
        var strRight = "نویسنده: $fname $lname"
        var strLeft = "\uD83D\uDCAC$countFeed \uD83D\uDC4D$countLike"

        txtRowFooterRight.text = strRight
        txtRowFooterLeft.text = strLeft
    }


    /**
     * Sends a private message about this post. Each call builds a fresh client. The view == null
     * checks drop replies that arrive after the fragment's view is gone.
     */
    private fun sendMessage(id_from:String, id_to:String, id_post:String, txt_msg:String){
        var retrofitInit = ApiClient()
        var call : Call<Result> =  retrofitInit.getClient().create(ApiService::class.java).sendMessage(
            id_from, id_to, id_post, txt_msg)

        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                progressbarDetailPost.visibility  = View.GONE
            }
            override fun onResponse(call: Call<Result>, response: Response<Result>){
                if (view == null) return
                // A response without a body, for example on a non-2xx status, is handled as a
                // failure.
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // Maps the server's result text to a reaction. A value not listed here only hides
                // the progress bar.
                when(rp.result){
                    "ok send to site"->{
                        // On success the current comment page is reloaded so the new entry
                        // appears.
                        getCommentsPost(page,id)
                    }
                    "message is empty"->{
                        Toast.makeText(context, "لطفا متن پیام را وارد کنید!", Toast.LENGTH_LONG).show()
                    }
                    "you sent to your self"->{
                        Toast.makeText(context, "ارسال پیام به خودت؟!", Toast.LENGTH_LONG).show()
                    }
                    "user block you"->{
                        Toast.makeText(context, "امکان ارسال پیام به این کاربر محدود می باشد!", Toast.LENGTH_LONG).show()
                    }
                    "user disable receive"->{
                        Toast.makeText(context, "امکان ارسال پیام به این کاربر محدود می باشد!", Toast.LENGTH_LONG).show()
                    }
                    "you need to login"->{
                        // For "you need to login", the post's container is replaced with
                        // LoginFragment on the back stack, with a help dialog shown over it. This
                        // casts the context to AppCompatActivity, so the fragment must be hosted
                        // by one.
                        val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.detail_post_fragment, LoginFragment())
                        //show dialog
                        var str = "قبل از استفاده لازم هست وارد شوید"
                        val dialog = Dialog(context!!)
                        dialog.setContentView(R.layout.dialog)
                        val txtDialog : TextView = dialog.findViewById(R.id.txt_dialog_help)
                        txtDialog.text = str
                        dialog.show()
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                    "vizhe"->{
                        // For "vizhe", the DialogPeyment dialog is shown through this fragment's
                        // fragment manager.
                        val ft = fragmentManager!!
                        val newFragment = DialogPeyment()
                        newFragment.show(ft, "Test!")
                    }
                }
                // Runs for every reply that has a body, whether or not its result matched a
                // branch, so the spinner shown by the send button is always cleared.
                progressbarDetailPost.visibility  = View.GONE
            }
        })
    }

    /**
     * Reports the post and its author. Any result other than "not ok" counts as success. The link
     * was hidden on click and is not shown again in this view.
     */
    private fun sendReport(subject: String, textReport: String, id_post:String, id_usr:String, idt:String){
        var retrofitInit = ApiClient()
        var call : Call<Result> =  retrofitInit.getClient().create(ApiService::class.java).sendReport(
            subject, textReport, id_post, id_usr, idt)

        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>){
                if (view == null) return
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (rp.result == "not ok"){
                    Toast.makeText(context, "خطا در ارسال!!", Toast.LENGTH_SHORT).show()
                }else{
                    Toast.makeText(context, "گزارش شما با موفقیت به ما ارسال گردید.", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Loads the users who liked the post, from offset page. An empty list leaves the like row as
     * it was, and a detached fragment skips the update.
     */
    private fun listLike(page:Int, id_post:String){
        var retrofitInit = ApiClient()
        var call : Call<List<UserInfo>> =  retrofitInit.getClient().create(ApiService::class.java).listLike(page, id_post)

        call.enqueue(object : Callback<List<UserInfo>> {
            override fun onFailure(call: Call<List<UserInfo>>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<List<UserInfo>>, response: Response<List<UserInfo>>){
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                if (rp.isNotEmpty()){
                    if (getContext() != null){//check if attach
                        showLikes(rp)
                    }
                }
            }
        })
    }

    /**
     * Reports a like or unlike, with delet set to "1" or "2" by the favorite toggle. Both "liked"
     * and "no liked" refresh the counts and the like list.
     */
    private fun sendLike(idt:String, id_post:String, delet:String){
        var retrofitInit = ApiClient()
        var call : Call<Result> =  retrofitInit.getClient().create(ApiService::class.java).sendLike(
            idt, id_post, delet)

        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
            }
            override fun onResponse(call: Call<Result>, response: Response<Result>){
                if (view == null) return
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                when(rp.result){
                    "no liked"->{
                        getSrvFeedLike(id_post)
                        listLike(0, id)
                    }
                    "liked"->{
                        getSrvFeedLike(id_post)
                        listLike(0, id)
                    }
                    "no sign"->{
                        Toast.makeText(context, "شما وارد سامانه نشده اید!", Toast.LENGTH_SHORT).show()
                        getSrvFeedLike(id_post)
                    }
                }
            }
        })
    }

    /**
     * Fetches fresh comment and like counts for the post and writes them to the left footer with a
     * check mark. The parameter id shadows the field of the same name. On failure the footer shows
     * a reload prompt, and tapping it calls this again.
     */
    fun getSrvFeedLike(id:String){
        var retrofitInit = ApiClient()
        var call : Call<List<LastPost>> =  retrofitInit.getClient().create(ApiService::class.java).getSrvFeedLike(id)

        call.enqueue(object : Callback<List<LastPost>> {
            override fun onFailure(call: Call<List<LastPost>>, t: Throwable) {
                txtRowFooterLeft.text = "بارگذاری مجدد ❌"
            }
            override fun onResponse(call: Call<List<LastPost>>, response: Response<List<LastPost>>){
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                // Only the first element of the reply is read, for example countFeed 4 and
                // countLike 9.
                val strLeft = "\uD83D\uDCAC${rp[0].countFeed} \uD83D\uDC4D${rp[0].countLike} ✅"

                txtRowFooterLeft.text = strLeft
                // Every successful count refresh reloads the first like page. Callers that also
                // call listLike therefore send two like requests.
                listLike(0, id)
            }
        })
    }

    /**
     * Loads one page of comments at the given offset. A failure hides the list and shows the retry
     * button and message instead.
     */
    fun getCommentsPost(page: Int,id: String) {
        var retrofitInit = ApiClient()
        var request: Call<List<Comment>> = retrofitInit.getClient().create(ApiService::class.java).getCommentsPost(
            page, id)

        request.enqueue(object : Callback<List<Comment>> {
            override fun onFailure(call: Call<List<Comment>>, t: Throwable) {
                progressBar.visibility = View.GONE
                rvCommentPost.visibility = View.GONE
                btnErrorConnection.visibility = View.VISIBLE
                txtErrorConnection.visibility = View.VISIBLE
            }
            override fun onResponse(call: Call<List<Comment>>, response: Response<List<Comment>>) {
                commentList = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                progressBar.visibility = View.GONE
                // Shows the list again after a failure or a retry hid it.
                rvCommentPost.visibility = View.VISIBLE

                // The adapter is rebuilt on every reply, so only the latest page is listed rather
                // than an accumulated list.
                if (context != null) {
                    setDataOnRecycler()
                    // A page of fewer than 10 items is taken as the last one. For example, 7
                    // comments hide the next-page button and 10 keep it visible.
                    if (commentList.size < 10) {
                        nextPage.visibility = View.GONE
                    } else {
                        nextPage.visibility = View.VISIBLE
                    }
                    adapterComment.getPagedList(commentList)
                    // This re-enables the next-page button's guard.
                    loading = true
                }
            }
        })
    }

    /**
     * Attaches every click handler. It needs all views bound and id and idUsr set, so it runs at
     * the end of onCreateView's setup.
     */
    fun setListeners(){
        btnSendMess.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The spinner shown here is hidden in sendMessage's callbacks.
                progressbarDetailPost.visibility = View.VISIBLE
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                var username = preferences.getString("username","")
                // The input is cleared right after the request is queued, before the server
                // answers. A rejected message is therefore not kept in the field.
                sendMessage(username.toString(), idUsr!!, id, txtMsg.text.toString())
                txtMsg.setText("")
            }

        })

        // Opens the author's profile in the post's container, passing only id_usr, with back
        // navigation to this post.
        txtRowFooterRight.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                val bundle = Bundle()
                bundle.putString("id_usr", idUsr)

                val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                val fragment = DetailUserFragment()
                fragment.arguments = bundle
                transaction.replace(R.id.detail_post_fragment, fragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        })

        // Tapping the counts shows the wait text and refetches them, which also reloads the like
        // list.
        txtRowFooterLeft.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                txtRowFooterLeft.text = "لطفا صبر کنید"
                getSrvFeedLike(id)
            }
        })

        report.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                report.visibility = View.GONE
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                var username = preferences.getString("username","")
                sendReport("","",id, idUsr!!, username.toString())
            }
        })

        //when click on nextpage button
        nextPage.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(context, "درحال بارگذاری...", Toast.LENGTH_SHORT).show()
                // For example, from page 0 a tap moves to offset 10, clears loading, shows the
                // spinner, empties the adapter and requests. A second tap before the reply only
                // shows the toast.
                if (loading){
                    page += 10
                    loading = false
                    progressBar.setVisibility(View.VISIBLE)
                    nextPage.visibility = View.GONE
                    adapterComment.clearPagedList()
                    getCommentsPost(page,id)
                }
            }
        })

        // Retry keeps the current offset, so a failed next page is requested again rather than the
        // first page.
        btnErrorConnection.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //show UI
                progressBar.visibility = View.VISIBLE
                rvCommentPost.visibility = View.GONE
                btnErrorConnection.visibility = View.GONE
                txtErrorConnection.visibility = View.GONE
                getCommentsPost(page, id)
            }
        })
    }

    /**
     * A new vertical layout manager and adapter replace the old ones each time. The reference held
     * in adapterComment always points to the latest adapter.
     */
    fun setDataOnRecycler(){
        rvCommentPost.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        adapterComment = AdapterComment(context!!)
        rvCommentPost.adapter = adapterComment
    }

    /**
     * Shows likers in a horizontal list with a new adapter each time. It also sets loading true
     * and hides progressBar, so a like reply can re-enable paging and hide the comment spinner
     * before the comments arrive.
     */
    fun  showLikes(userList : List<UserInfo>){
        rvLikePost.layoutManager = LinearLayoutManager(context!!,LinearLayoutManager.HORIZONTAL,false)
        adapterLike = AdapterLike(context!!)
        rvLikePost.adapter = adapterLike
        adapterLike.getPagedList(userList)
        loading = true
        progressBar.visibility = View.GONE
    }
}
