/*
 * Shows a fixed list of LastBlog entries, passed in at construction, with each row showing the
 * title and the link. Tapping a row's card fires an ACTION_VIEW intent for the link, so whatever
 * app handles that URI opens it. The constructor's context is kept for starting that activity. The
 * list is never changed after construction, and there is no method here to replace it.
 */
package com.torravex.messenger.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torravex.messenger.R

class AdapterBlog(context: Context, blogList: List<LastBlog>) :
    RecyclerView.Adapter<AdapterBlog.BlogViewHolder>() {
    var context: Context
    private var blogList: List<LastBlog> = blogList

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BlogViewHolder {
        // Inflates with the parent's context, while clicks use the stored context.
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_blog, parent, false)
        return BlogViewHolder(view)
    }

    override fun getItemCount(): Int {
        return blogList.size
    }

    override fun onBindViewHolder(
        holder: BlogViewHolder,
        position: Int
    ) {
        val blog = blogList[position]
        holder.txtTitle.setText(blog.title)
        holder.txtLink.setText(blog.link)


        // The listener is set again on every bind, so a recycled holder always captures the blog
        // at its current position rather than the one it showed before.
        holder.parent.setOnClickListener { v: View? ->
            val bundle = Bundle()
            // The link text is passed to Uri.parse as it is, without checking it.
            val webpage: Uri = Uri.parse(blog.link)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            // An empty Bundle is passed as the activity start options.
            ContextCompat.startActivity(context, intent, bundle)
        }
    }

    inner class BlogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtTitle: TextView
        var txtLink: TextView
        var parent: CardView

        init {
            txtTitle = itemView.findViewById(R.id.txt_blogRow_title)
            txtLink = itemView.findViewById(R.id.txt_blogRow_link)
            parent = itemView.findViewById(R.id.rel_blogRow_parent)
        }
    }

    init {
        this.context = context
    }
}
