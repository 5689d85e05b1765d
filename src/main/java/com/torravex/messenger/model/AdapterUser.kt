/*
 * Shows a growing list of UserInfo profiles in a RecyclerView and opens DetailUserFragment for the
 * tapped user. Pages are appended with getPagedList and removed all at once with clearPagedList,
 * and each call is followed by a full refresh. onBindViewHolder builds each row from the UserInfo
 * at its position. Picasso loads the picture, the text lines are assembled from profile fields,
 * and four contact icons are shown or hidden depending on whether the matching field is empty.
 * Only id_usr is passed to the detail screen, which replaces the users_fragment container and is
 * added to the back stack.
 */
package com.torravex.messenger.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.fragments.DetailUserFragment

class AdapterUser(var context: Context) :
    RecyclerView.Adapter<AdapterUser.UserViewHolder>() {
    /**
     * Owned by the adapter, and changed only by getPagedList and clearPagedList.
     */
    private var userList: MutableList<UserInfo> = ArrayList()
    lateinit var  preferences : SharedPreferences

    /**
     * Caches the row_user view lookups, including the four contact icons, once per inflated row.
     */
    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: String = ""
        var imgTelegram: ImageView = itemView.findViewById(R.id.telegram)
        var imgWhatsapp: ImageView = itemView.findViewById(R.id.whatsapp)
        var imgInstagram: ImageView = itemView.findViewById(R.id.instagram)
        var imgFacebook: ImageView = itemView.findViewById(R.id.facebook)
        var imgIcon: ImageView = itemView.findViewById(R.id.image)
        var txtTitle: TextView = itemView.findViewById(R.id.textView1)
        var txtDesc: TextView = itemView.findViewById(R.id.textView2)
        var txtFooterRight: TextView = itemView.findViewById(R.id.txt_row_footer_right)
        var txtFooterLeft: TextView = itemView.findViewById(R.id.txt_row_footer_left)
        var parent: CardView = itemView.findViewById(R.id.rv_userRow_parent)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.row_user, parent, false)
        return UserViewHolder(view)
    }

    /**
     * Appends rather than replaces: two calls with the same page show its users twice.
     * notifyDataSetChanged redraws every row.
     */
    fun getPagedList(pagedlist: List<UserInfo>) {
        this.userList.addAll(pagedlist)
        notifyDataSetChanged()
    }

    fun clearPagedList() {
        this.userList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    /**
     * The row texts are built by concatenation, which this lint check would flag.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = userList[position]
        // Picks the first label only when marriage is exactly the string "4"; any other value,
        // including an empty one, gets the second.
        val mar = if (user.marriage == "4") "متاهل" else "مجرد"

        Picasso.get()
            .load(user.picAddress)
            .placeholder(R.drawable.progress_animation)
            .error(R.drawable.ic_error_black_24dp)
            .into(holder.imgIcon)

        val strSbj = user.fname + " " + user.lname
        // Declared var because a line can be appended below. The first line joins marriage label,
        // education and job; the second holds the last-entry date.
        var strDesc = mar +
                " - مدرک: " + user.education +
                " - شغل: " + user.job +"\n" +
                " آخرین تاریخ ورود: "+user.date_enter
        // A profile with an empty id_tlg ends its description at the last-entry date.
        if(user.id_tlg.isNotEmpty()){
            strDesc+= "\n آی دی تلگرام: "+user.id_tlg
        }
        // Each field is inserted as it is, so an empty province or city still leaves the
        // surrounding words and parentheses, for example "()" with no city.
        val strRight =  user.gender + " " + user.age + "ساله از " + user.province +
                "(" + user.city + ")"
        val strLeft = user.star
        holder.txtTitle.text = strSbj
        holder.txtDesc.text = strDesc
        holder.txtFooterRight.text = strRight
        holder.txtFooterLeft.text = strLeft

        // Each icon is set in both branches because holders are recycled; setting only VISIBLE
        // would leave an icon showing on a later row whose field is empty. GONE also removes the
        // icon's space.
        if(user.telegram.isNotEmpty()){
            holder.imgTelegram.visibility = View.VISIBLE
        } else {
            holder.imgTelegram.visibility = View.GONE
        }
        if(user.whatsapp.isNotEmpty()){
            holder.imgWhatsapp.visibility = View.VISIBLE
        } else {
            holder.imgWhatsapp.visibility = View.GONE
        }
        if(user.instagram.isNotEmpty()){
            holder.imgInstagram.visibility = View.VISIBLE
        } else {
            holder.imgInstagram.visibility = View.GONE
        }
        if(user.facebook.isNotEmpty()){
            holder.imgFacebook.visibility = View.VISIBLE
        } else {
            holder.imgFacebook.visibility = View.GONE
        }
        holder.id = user.id

        // Only id_usr is put in the bundle, so the detail fragment gets no other field from this
        // row.
        holder.parent.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id_usr", user.id_usr)

            // The cast requires the adapter's context to be an AppCompatActivity; any other
            // Context throws ClassCastException on tap.
            val myContext = context as AppCompatActivity
            val fragmentManager: FragmentManager = myContext.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val myFragment = DetailUserFragment()
            myFragment.arguments = bundle
            // The container is always users_fragment. replace swaps out the fragment it holds, and
            // the back-stack entry lets Back bring that fragment back.
            var contentView: Int = R.id.users_fragment

            fragmentTransaction.replace(contentView, myFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

    }

}
