/*
 * Shows a fixed web page inside a WebView. onCreateView inflates the layout and keeps the WebView,
 * and onViewCreated then loads the page into it, so the load runs once every time the view is
 * created.
 */
package com.torravex.messenger.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.torravex.messenger.R
import com.torravex.messenger.retrofit.ApiClient

class LawFragment : Fragment() {
    lateinit var preferences: SharedPreferences
    private lateinit var webView: WebView
    private lateinit var myView: View
    /**
     * Read once, when the fragment object is built, so it is not updated after the fragment is
     * attached.
     */
    val manager: FragmentManager? = fragmentManager
    lateinit var apiClient: ApiClient
    var loading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        myView= inflater.inflate(R.layout.law_fragment, container, false)
        // Kept in a field so onViewCreated can load the page after this method returns the view.
        webView =myView.findViewById(R.id.webview)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.loadUrl("https://messenger-app.example/blog/قوانین-و-مقررات/")
        setListeners()
    }

    fun setListeners() {
    }
}
