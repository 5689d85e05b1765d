/*
 * Lets the user write a post with a subject, body and optional picture, and uploads it to the
 * server. Layout inflation and the storage permission check happen in onCreateView, and view
 * lookup and click wiring follow in onViewCreated. Picking an image goes through the system
 * picker; the chosen bitmap is shown, compressed to JPEG and kept as a Base64 string in
 * imageConverted until sending. The send button reads both text fields and the stored username and
 * calls uploadPost, which enqueues a Retrofit call whose callback shows a result toast and, on
 * success, swaps in HomeFragment. The loading flag and progress bar are shared between the click
 * handler and that callback.
 */
package com.torravex.messenger.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.constant.Constant
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import java.io.ByteArrayOutputStream

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendpostFragment : Fragment() {
    private lateinit var myView: View
    private lateinit var imgPicFromFile: ImageView
    private lateinit var btnSelectImage: Button
    private lateinit var btnSendImageRequest: Button
    lateinit var progressbarSendPost: ProgressBar
    lateinit var btnErrorConnection: Button
    /**
     * Stays empty when no picture is chosen, so the post is then uploaded with an empty image
     * string.
     */
    private var imageConverted: String = ""
    lateinit var apiClient: ApiClient
    lateinit var progressBar: ProgressBar
    private lateinit var editTextPostSubject:EditText
    private lateinit var editTextPost:EditText
    lateinit var txtErrorConnection: TextView
    lateinit var preferences:SharedPreferences
    val manager = getFragmentManager()
    /**
     * True means idle and a new send is allowed; it is cleared when a request starts and set again
     * in both callback branches, so double taps cannot start overlapping uploads.
     */
    var loading = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        myView = inflater.inflate(R.layout.sendpost_fragment, container, false)
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is made only on API level N and above, using request code 200.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 200)
            }
        }
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupview must run first because the listeners use the lateinit views it assigns, and
        // view is only non-null once onCreateView has returned.
        setupview()
        setListeners()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constant.PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

            val imageURI: Uri? = data.data // get picture selected's address

            imgPicFromFile.visibility = View.VISIBLE
            imgPicFromFile.setImageURI(imageURI)
            // The bitmap is read back from the ImageView that just displayed the URI, rather than
            // being decoded from the URI a second time.
            val drawable = imgPicFromFile.drawable as BitmapDrawable
            val bitmap = drawable.bitmap
            imageConverted = convertBitmapToString(bitmap)

        }
    }
    private fun convertBitmapToString(bitmap: Bitmap): String {

        val imageStream = ByteArrayOutputStream()

        // Quality 45 of 100 trades image detail for a smaller payload. Base64 then grows the data
        // by a third, so 30,000 JPEG bytes become about 40,000 characters, plus the line breaks
        // that DEFAULT inserts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 45, imageStream)
        val bytes = imageStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }
    private fun uploadPost(idt:String,image: String, subject: String, textPost: String) {

        val apiClient = ApiClient()
        val uploadPostService = apiClient.getClient().create(ApiService::class.java)
        val call= uploadPostService.uploadPost(idt,image,subject,textPost)
        call.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {
                // The callback may arrive after the fragment is detached; without this guard the
                // context!! calls below would throw.
                if (context == null) return
                Toast.makeText(context!!,"خطا در اتصال!!",Toast.LENGTH_SHORT).show()
                progressbarSendPost.visibility=View.GONE
                loading = true
            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                if (context == null) return
                // A response with no body, such as an HTTP 500, is routed through onFailure, which
                // shows the connection error and resets loading and the progress bar.
                val rp = response.body() ?: return onFailure(call, Throwable("HTTP ${response.code()}"))
                when(rp.result ){
                    "inserted"-> Toast.makeText(context!!,"مطلب  شما با موفقیت به سایت تله کلوب ارسال شد.",Toast.LENGTH_SHORT).show()
                    "sended channel"-> Toast.makeText(context!!,"مطلب  شما با موفقیت به {کانال تلگرامی} و سایت تله کلوب ارسال شد.",Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(context!!,"خطا در ارسال!!",Toast.LENGTH_SHORT).show()
                }
               // Only these two result values count as success and leave the screen; any other
               // value keeps the form filled so the user can retry.
               if(rp.result =="inserted"||rp.result =="sended channel"){
                   val activity=context as AppCompatActivity
                   val transaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
                   transaction.replace(R.id.place_holder, HomeFragment())
                   // Adding to the back stack lets Back return to this form after a successful
                   // send.
                   transaction.addToBackStack(null)
                   transaction.commit()
               }
                progressbarSendPost.visibility=View.GONE
                loading = true
            }
        })
    }

    fun setListeners() {
        btnSelectImage.setOnClickListener {
            (activity as MainActivity).openResume = false
            val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, Constant.PICK_IMAGE_REQUEST_CODE)
        }
        btnSendImageRequest.setOnClickListener {
            if (loading) {
                val subject=editTextPostSubject.text.toString()
                val textPost=editTextPost.text.toString()
                // Both fields must be non-empty; the image is optional.
                if(textPost!=""&& subject!="") {
                    loading = false
                    progressbarSendPost.visibility = View.VISIBLE
                    preferences=context!!.getSharedPreferences("account",Context.MODE_PRIVATE)
                    // A missing username yields the empty-string default, which is still sent as
                    // the id.
                    val idt=preferences.getString("username","")
                    uploadPost(idt.toString(),imageConverted,subject,textPost)
                }else
                    Toast.makeText(context,"لطفا همه را تکمیل کنید",Toast.LENGTH_SHORT).show()
            }
        }
    }
    fun setupview() {
        imgPicFromFile=view!!.findViewById(R.id.imgPicFromFile)
        progressbarSendPost=view!!.findViewById(R.id.progressBar_send_post)
        btnSendImageRequest=view!!.findViewById(R.id.btnSendImageRequest)
        btnSelectImage=view!!.findViewById(R.id.btnSelectImage)
        editTextPostSubject=view!!.findViewById(R.id.editTextPostSubject)
        editTextPost=view!!.findViewById(R.id.editTextPost)

    }
}
