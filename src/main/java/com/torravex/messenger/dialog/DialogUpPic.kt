/*
 * Lets the user pick an image from the device gallery, previews it, and uploads it as a Base64
 * JPEG string for the stored username. The pick button launches a gallery intent whose result
 * comes back through onActivityResult, which fills the preview and caches the encoded string in
 * imageConverted. The send button later reads that cached string, so it sends whatever was last
 * picked, or an empty string if nothing was. The loading flag blocks a second send until a
 * callback resets it. A successful upload opens the account screen and closes the dialog.
 */
package com.torravex.messenger.dialog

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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.constant.Constant
import com.torravex.messenger.fragments.AccountFragment
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import java.io.ByteArrayOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogUpPic : DialogFragment() {

    private lateinit var myView: View
    private lateinit var btnSendImageRequest: Button
    private lateinit var btnSelectImage: Button
    private lateinit var imgPicFromFile: ImageView
    /**
     * Holds the Base64 JPEG of the last picked image and stays empty until a pick succeeds; the
     * send button uploads it as it stands.
     */
    private var imageConverted: String = ""
    val manager = fragmentManager
    // false while an upload request is in flight
    var loading = true
    lateinit var apiClient: ApiClient
    lateinit var preferences: SharedPreferences
    lateinit var progressbarSendPost: ProgressBar

    /**
     * Inflates the layout and, on API 24 or higher when storage write permission is missing, asks
     * the host activity for it with request code 200; the view is returned whatever the answer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        myView = inflater.inflate(R.layout.dialog_uppic, container, false)
        //permission
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                ActivityCompat.requestPermissions(
                    activity!!,
                    permissions,
                    200
                )

            }

        }



        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fields are looked up through view, which exists only after onCreateView returns, so
        // setupview must run here and before setListeners uses the buttons.
        setupview()
        setListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constant.PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val imageURI: Uri? = data.data
                    imgPicFromFile.visibility = View.VISIBLE
                    imgPicFromFile.setImageURI(imageURI)
                    // The bitmap is taken from the drawable that setImageURI just decoded, so the
                    // preview and the uploaded bytes come from the same image.
                    val bitmap: Bitmap = (imgPicFromFile.drawable as BitmapDrawable).bitmap
                    imageConverted = convertBitmapToString(bitmap)


                }
            }
        }
    }

    private fun convertBitmapToString(bitmap: Bitmap): String {

        val imageStream = ByteArrayOutputStream()
        // Quality 45 of 100 trades detail for a smaller payload. Base64.DEFAULT wraps lines every
        // 76 characters, so a 3000-byte JPEG becomes 4000 characters plus line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 45, imageStream)
        val imageByteArray: ByteArray = imageStream.toByteArray()
        return Base64.encodeToString(imageByteArray, Base64.DEFAULT)

    }

    /**
     * Sends the username and encoded image asynchronously. The callbacks run later on the main
     * thread, so each first checks view and skips the UI work if the dialog is already gone.
     */
    private fun uploadPic(idt: String, image: String) {
        val apiClient = ApiClient()
        val apiService: ApiService = apiClient.getClient().create(ApiService::class.java)
        val call: Call<Result> = apiService.uploadPic(idt, image)

        call.enqueue(object : Callback<Result?> {
            override fun onResponse(
                call: Call<Result?>,
                response: Response<Result?>
            ) {
                if (view == null) return
                // A missing body or a null result reaches the else branch.
                when (response.body()?.result) {
                    "error upload" -> {
                        Toast.makeText(
                            context!!,
                            "لطفا تصویر را انتخاب نمایید!", Toast.LENGTH_SHORT
                        ).show()
                        progressbarSendPost.visibility = View.GONE
                        loading = true
                    }
                    "uploaded" -> {
                        Toast.makeText(
                            context!!,
                            "تصویر با موفقیت جایگزین گردید.", Toast.LENGTH_SHORT
                        ).show()
                        // Casts the context to AppCompatActivity, which must host place_holder.
                        // The account screen goes on the back stack before the dialog closes.
                        val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.place_holder, AccountFragment())
                        transaction.addToBackStack(null)
                        transaction.commit()
                        dialog?.dismiss()
                        progressbarSendPost.visibility = View.GONE
                        loading = true
                    }
                    else -> {
                        Toast.makeText(
                            context!!,
                            "خطا در ارسال!!", Toast.LENGTH_SHORT
                        ).show()
                        progressbarSendPost.visibility = View.GONE
                        loading = true
                    }
                }
            }

            // Network or conversion failures show the throwable's text and make sending possible
            // again.
            override fun onFailure(call: Call<Result?>, t: Throwable) {
                if (view == null) return
                Toast.makeText(context!!, t.toString(), Toast.LENGTH_SHORT)
                    .show()
                progressbarSendPost.visibility = View.GONE
                loading=true
            }
        })
    }

    fun setListeners() {
        btnSelectImage.setOnClickListener {

            // Clears openResume on the host before leaving for the gallery; the cast needs the
            // dialog to be shown from MainActivity.
            val mainActivity=activity as MainActivity
            mainActivity.openResume = false

            val intent: Intent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            intent.type = "image/*"
            // The picked image comes back through onActivityResult under this request code.
            startActivityForResult(intent, Constant.PICK_IMAGE_REQUEST_CODE)
        }
        btnSendImageRequest.setOnClickListener {
            // True means no request is pending, so taps made while an upload runs are ignored.
            if (loading) {
                loading = false
                progressbarSendPost.visibility = View.VISIBLE
                // The username saved under "account" identifies the user; a missing entry sends an
                // empty string.
                preferences = context!!.getSharedPreferences("account", Context.MODE_PRIVATE)
                val username: String = preferences.getString("username", "").toString()
                uploadPic(username, imageConverted)
            }
        }
    }

    /**
     * Binds the fields from the inflated view. It must run after onCreateView and before any
     * listener or callback touches them.
     */
    fun setupview() {
        imgPicFromFile = view!!.findViewById(R.id.imgPicFromFile)
        progressbarSendPost = view!!.findViewById(R.id.progressBar_send_post)
        btnSendImageRequest = view!!.findViewById(R.id.btnSendImageRequest)
        btnSelectImage = view!!.findViewById(R.id.btnSelectImage)

    }

}
