/*
 * Shows a growing list of LastPost entries in a RecyclerView and opens DetailPostFragment with the
 * post's fields when a row is tapped. Callers add pages with getPagedList and empty the list with
 * clearPagedList. Each of these is followed by a full refresh. onBindViewHolder then reads
 * postList by position to fill the image, subject, text and footer. A post whose id_usr is empty
 * is handled differently in two places: its footer shows one fixed symbol instead of the counts,
 * and its detail screen goes into the fav_fragment container instead of post_fragment.
 */
package com.torravex.messenger.model

import android.content.Context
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
import com.torravex.messenger.fragments.DetailPostFragment

class AdapterPost(var context: Context) :
    RecyclerView.Adapter<AdapterPost.PostViewHolder>() {

    /**
     * The adapter owns this list, and it changes only through getPagedList and clearPagedList, so
     * getItemCount and binding always agree after each notify.
     */
    private var postList: MutableList<LastPost> = ArrayList()

    /**
     * Looks up the row_post views once per inflated row, so each rebind only assigns values.
     */
    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: String = ""
        var imgIcon: ImageView = itemView.findViewById(R.id.image)
        var txtTitle: TextView = itemView.findViewById(R.id.textView1)
        var txtDesc: TextView = itemView.findViewById(R.id.textView2)
        var txtFooterRight: TextView = itemView.findViewById(R.id.txt_row_footer_right)
        var txtFooterLeft: TextView = itemView.findViewById(R.id.txt_row_footer_left)
        var parent: CardView = itemView.findViewById(R.id.rv_postRow_parent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val view = LayoutInflater
            .from(context)
            .inflate(R.layout.row_post, parent, false)
        return PostViewHolder(view)
    }

    /**
     * Appends rather than replaces: passing the same two posts twice gives four rows.
     * notifyDataSetChanged redraws every row, not only the new ones.
     */
    fun getPagedList(pagedlist: List<LastPost>) {
        this.postList.addAll(pagedlist)
        notifyDataSetChanged()
    }

    fun clearPagedList() {
        this.postList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return postList.size
    }

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = postList[position]

        // Holders are reused, so the image is requested on every bind. The placeholder shows until
        // loading finishes, and the error drawable shows if it fails.
        Picasso.get()
            .load(post.picAddress)
            .placeholder(R.drawable.progress_animation)
            .error(R.drawable.ic_error_black_24dp)
            .into(holder.imgIcon)
        holder.txtTitle.text = post.subject
        holder.txtDesc.text = post.post

        holder.txtFooterRight.text = "نویسنده: " + post.fname + " " + post.lname
        holder.txtFooterLeft.text = "\uD83D\uDCAC" + post.countFeed + " \uD83D\uDC4D" + post.countLike
        // Runs after the counts are written, so for a post with an empty id_usr the counts are
        // replaced by the single symbol.
        if(post.id_usr == ""){
            holder.txtFooterLeft.text = "❤"
        }
        holder.id = post.id.toString()

        // The listener captures this bind's post, so a rebind replaces it with a listener for the
        // new post.
        holder.parent.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id", post.id.toString())
            bundle.putString("id_usr", post.id_usr)
            bundle.putString("url", post.picAddressLarg)
            bundle.putString("urlsmall", post.picAddress)
            bundle.putString("title", post.subject)
            bundle.putString("post", post.post)
            bundle.putString("postFull", post.postFull)
            bundle.putString("city", post.city)
            bundle.putString("fname", post.fname)
            bundle.putString("lname", post.lname)
            bundle.putString("gender", post.gender)
            // age is turned into a string because the receiving fragment gets every value through
            // putString.
            bundle.putString("age", post.age.toString())
            bundle.putString("countFeed", post.countFeed)
            bundle.putString("countLike", post.countLike)
            bundle.putString("dateEnter", post.dateEnter)
            // The cast requires the adapter's context to be an AppCompatActivity; any other
            // Context throws ClassCastException when a row is tapped.
            val myContext = context as AppCompatActivity
            val fragmentManager: FragmentManager = myContext.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val myFragment = DetailPostFragment()
            myFragment.arguments = bundle
            var contentView: Int = R.id.post_fragment
            if(post.id_usr == ""){
                contentView =  R.id.fav_fragment
            }

            fragmentTransaction.replace(contentView, myFragment)
            // Adding the transaction to the back stack lets Back return to the list.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

    }

}
