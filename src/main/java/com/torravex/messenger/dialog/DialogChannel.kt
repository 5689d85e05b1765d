/*
 * Shows a dialog from the dialog_channel layout whose update button opens the channel address
 * through a view intent, so whichever installed app handles the link takes over.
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

class DialogChannel : DialogFragment() {

    private lateinit var btnUpdate: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_channel, container, false)
        btnUpdate = view.findViewById(R.id.btn_update)
        setListeners()
        return view
    }

    /**
     * Must run after btnUpdate is bound in onCreateView, and the click needs the dialog to still
     * be attached for context!! to succeed.
     */
    fun setListeners() {
        btnUpdate.setOnClickListener {
            ContextCompat.startActivity(
                context!!,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://t.me/example_channel")
                ), Bundle()
            )
        }
    }


}
