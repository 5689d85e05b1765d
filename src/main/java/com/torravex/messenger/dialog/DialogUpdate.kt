/*
 * Shows an update prompt whose button opens a fixed download page in whichever app handles web
 * links.
 */
package com.torravex.messenger.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.torravex.messenger.R

class DialogUpdate : DialogFragment() {

    private lateinit var btnUpdate: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.dialog_update, container, false)
        btnUpdate = v.findViewById(R.id.btn_update)

        // Listeners are attached right after inflation because btnUpdate is assigned only here.
        setListeners()
        return v
    }

    fun setListeners() {
        btnUpdate.setOnClickListener {
            val options = Bundle()
            val url = "https://app-download.example/blog/free-download-app/"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            // The options bundle is empty, so the activity launches with default behaviour. The
            // context must still be attached when the button is tapped.
            ContextCompat.startActivity(
                context!!,
                intent,
                options
            )
        }
    }
}
