/*
 * Polls the server every 12 seconds about the username stored in the "account" preferences and
 * raises a notification when the reply carries a message. onCreate and onStartCommand both call
 * startServiceWithNotification, and the companion flag isServiceRunning makes every call after the
 * first do nothing, so only one polling loop is posted. stopMyService and onDestroy clear the
 * main-thread handler's queue and reset the flag, so a later start can post the loop again.
 */
package com.torravex.messenger.activities.utils

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.torravex.messenger.R
import com.torravex.messenger.model.Result
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageService : Service(), Notifications {
    companion object {
        /**
         * Lives in the companion, so every instance shares it and a recreated service object still
         * sees it; it is true from the first start until a stop or destroy.
         */
        var isServiceRunning = false
        const val NOTIFICATION_ID = 543
    }

    /**
     * Assigned in startServiceWithNotification before the poll is posted; the poll and the
     * checkUserStatus callback both read it, so neither may run before that.
     */
    lateinit var preferences: SharedPreferences
    val mainHandler = Handler(Looper.getMainLooper())
    override fun showNotificationWithIcon(
        context: Context,
        title: String,
        description: String,
        idIcon: Int
    ) {
        super.showNotificationWithIcon(context, title, description, idIcon)
    }

    override fun onCreate() {
        super.onCreate()
        startServiceWithNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent whose action equals the package name keeps the service running, and so does
        // the system's restart after a kill, which brings no intent. Any other action stops it.
        if (intent == null || intent.action == packageName) {
            startServiceWithNotification()
        } else
            stopMyService()

        // Asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Drops the queued poll so it cannot fire against a destroyed service.
        mainHandler.removeCallbacksAndMessages(null)
        isServiceRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Sends one asynchronous status request for id with a freshly built client and acts on the
     * reply in onResponse.
     */
    fun checkUserStatus(id: String) {
        val apiClient = ApiClient()
        val userCall = apiClient.getClient().create(ApiService::class.java).checkUserStatus(id)
        userCall.enqueue(object : Callback<Result> {
            override fun onFailure(call: Call<Result>, t: Throwable) {

            }

            override fun onResponse(call: Call<Result>, response: Response<Result>) {
                val status = response.body()
                // An empty mailuser clears the stored username, after which each poll tick skips
                // the request; a null body gives null here and leaves the username alone.
                if (status?.mailuser == "") {
                    val editor = preferences.edit()
                    editor.putString("username", "")
                    editor.apply()
                }
                // With a null body both tests see null, so nothing is shown; with countMsg "3" and
                // msg set, msg becomes the notification text.
                if (status?.countMsg != "0" && status?.msg != null) {

                    showNotificationWithIcon(
                        this@MessageService,
                        "پیام جدید",
                        status.msg,
                        R.drawable.new_friend_notify
                    )

                }

            }

        })

    }

    private fun startServiceWithNotification() {
        // Second and later calls return here, so a repeated start intent neither reloads
        // preferences nor posts a second loop.
        if (isServiceRunning) return
        isServiceRunning = true
        preferences = getSharedPreferences("account", Context.MODE_PRIVATE)

        // Polls the user status every 12 seconds on the main thread.
        mainHandler.post(object : Runnable {
            override fun run() {
                val username = preferences.getString("username", "")
                if (username != "") {
                    checkUserStatus(username.toString())
                }
                // Re-posts itself every 12000 ms even when no username is stored, until the
                // service stops or is destroyed.
                mainHandler.postDelayed(this, 12000)
            }
        })
        // Only below API 26 is the service moved to the foreground, with an empty Notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID, Notification())
    }

    private fun stopMyService() {
        stopForeground(true)
        stopSelf()
        mainHandler.removeCallbacksAndMessages(null)
        isServiceRunning = false
    }

}
