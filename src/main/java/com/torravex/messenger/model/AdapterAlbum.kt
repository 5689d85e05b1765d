/*
 * Feeds a RecyclerView with album images, one row per UserInfo, loading each picture with Picasso
 * from picAddressLarg. Callers grow the list page by page with getPagedList and reset it with
 * clearPagedList. Both methods call notifyDataSetChanged, so every visible row is rebound after
 * each change.
 */
package com.torravex.messenger.model

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.torravex.messenger.R

import java.util.ArrayList

class AdapterAlbum(context: Context) : RecyclerView.Adapter<AdapterAlbum.UserViewHolder>() {
    lateinit var preferences: SharedPreferences
    private val userList: MutableList<UserInfo> = ArrayList()
    var context: Context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): UserViewHolder {
        // Inflates with the context given to the constructor, not parent.context.
        val layoutInflater = LayoutInflater.from(context)
        val view: View = layoutInflater.inflate(R.layout.row_album, parent, false)
        return UserViewHolder(view)

    }

    /**
     * Appends rather than replaces, so repeated or overlapping pages show up as duplicate rows.
     */
    fun getPagedList(pagedlist: List<UserInfo>) {
        userList.addAll(pagedlist)
        notifyDataSetChanged()
    }

    /**
     * Empties the list before a fresh load, for example when the caller starts over from the first
     * page.
     */
    fun clearPagedList() {
        userList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onBindViewHolder(
        holder: UserViewHolder,
        position: Int
    ) {
        val user = userList[position]
        // Picasso loads asynchronously. It shows the progress animation until the image arrives
        // and the error icon if the load fails, and it replaces any earlier request on the same
        // recycled ImageView.
        Picasso.get().load(user.picAddressLarg).placeholder(R.drawable.progress_animation)
            .error(R.drawable.ic_error_black_24dp).into(holder.imgIcon)
        // Stores the bound item's id on the holder, so the row keeps the id of the UserInfo it
        // currently shows.
        holder.id = user.id
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id = ""
        var imgIcon: ImageView
        var parent: CardView


        init {
            imgIcon = itemView.findViewById(R.id.image_album)
            parent = itemView.findViewById(R.id.rv_albumRow_parent)
        }
    }

    init {
        this.context = context
    }
}
