/*
 * Shows users as picture cards in a RecyclerView, and a tap on a card opens DetailUserFragment for
 * that user. Callers append pages with getPagedList or empty the list with clearPagedList, and
 * each change refreshes every row. Binding loads the user's picture with Picasso and stores the
 * user's id on the holder.
 */
package com.torravex.messenger.model

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.fragments.DetailUserFragment

class AdapterLike(var context: Context) : RecyclerView.Adapter<AdapterLike.UserViewHolder>() {
    /**
     * Rows appear in the order pages were added, and positions index straight into this list.
     */
    private val userList: MutableList<UserInfo> = mutableListOf()
    lateinit var preferences: SharedPreferences

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): UserViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val rowUser = layoutInflater.inflate(R.layout.row_like, parent, false)
        return UserViewHolder(rowUser)
    }

    /**
     * Appends rather than replaces, so successive pages build up one list.
     */
    fun getPagedList(pagedlist: List<UserInfo>) {
        userList.addAll(pagedlist)
        notifyDataSetChanged()
    }

    fun clearPagedList() {
        userList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    override fun onBindViewHolder(@NonNull holder: UserViewHolder, position: Int) {
        val user = userList[position]
        Picasso.get().load(user.picAddress)?.placeholder(R.drawable.progress_animation)?.error(R.drawable.ic_error_black_24dp)?.into(holder.imgIcon)
        // The id is kept on the holder only, and no view shows it.
        holder.id = user.id
        holder.parent.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id_usr", user.id_usr)
            val activity = context as AppCompatActivity
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val fragment = DetailUserFragment()
            fragment.arguments = bundle
            // Unlike the comment list, this adapter swaps the profile into detail_post_fragment
            // and adds the transaction to the back stack. The cast above requires the adapter's
            // context to be an AppCompatActivity.
            transaction.replace(R.id.detail_post_fragment, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * id starts empty and is set on every bind, so a reused holder always carries its current
     * user's id.
     */
    inner class UserViewHolder(@NonNull itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: String
        var imgIcon: ImageView
        var parent: CardView

        init {
            id = ""
            imgIcon = itemView.findViewById(R.id.image)
            parent = itemView.findViewById(R.id.rv_userRow_parent)
        }
    }

}
