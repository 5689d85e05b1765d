/*
 * Shows comments as cards in a RecyclerView and sends report, delete and permission-check requests
 * for each one. Callers add pages with getPagedList and empty the list with clearPagedList. The
 * adapter reads the signed-in username from the "account" preferences when it binds a row. It then
 * calls sendCommentReport, and the Retrofit callback updates that same row: it shows or hides the
 * delete button and toasts a successful report. After a successful delete it drops the comment
 * from the list. A tap on a card opens DetailUserFragment for the comment's sender.
 */
package com.torravex.messenger.model

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.torravex.messenger.R
import com.torravex.messenger.fragments.DetailUserFragment
import com.torravex.messenger.retrofit.ApiClient
import com.torravex.messenger.retrofit.ApiService
import retrofit2.Call
import retrofit2.Response

class AdapterComment(var context: Context) : RecyclerView.Adapter<AdapterComment.CommentViewHolder>() {
    /**
     * Holds rows in the order their pages arrived. Positions passed to onBindViewHolder index
     * straight into this list.
     */
    private var commentList: MutableList<Comment> = ArrayList()
    lateinit var preferences: SharedPreferences

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): CommentViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val rowComment = layoutInflater.inflate(R.layout.row_comment, parent, false)
        return CommentViewHolder(rowComment)
    }

    /**
     * Appends a page to the rows already held rather than replacing them. Two calls with 20 items
     * each leave 40 rows.
     */
    fun getPagedList(pagedlist: List<Comment>) {
        commentList.addAll(pagedlist)
        notifyDataSetChanged()
    }

    /**
     * Empties the list, for example before loading from the first page again.
     */
    fun clearPagedList() {
        commentList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    override fun onBindViewHolder(@NonNull holder: CommentViewHolder, position: Int) {
        // Binding indexes commentList directly, so the position must be below getItemCount().
        val user = commentList[position]

        // Unread direct messages are red; a reused row of a read one loses the red.
        if (user.noread == 1 && user.id_post == 0) {
            holder.relCommentParent.setBackgroundResource(R.color.colorRed)
        } else {
            holder.relCommentParent.background = null
        }
        // A reused row starts as the layout does: shown, with no delete button or progress.
        holder.parent.visibility = View.VISIBLE
        holder.btnCommentDelete.visibility = View.GONE
        holder.progressBar.visibility = View.GONE
        // Shows the progress animation while the picture loads and the error icon if it fails.
        Picasso.get().load(user.picAddress)?.placeholder(R.drawable.progress_animation)?.error(R.drawable.ic_error_black_24dp)?.into(holder.imgIcon)
        holder.txtTitle.text = user.msg
        // The sender id rides on the title's content description, which puts it on the view
        // itself.
        holder.txtTitle.contentDescription = user.id_from
        holder.txtDate.text = user.date_enter

        // All three actions share one endpoint and differ only in btn_event: "" from a long press,
        // "del" from the delete button and "rpt" from the report button. The callback captures
        // this holder and comment, so it updates whatever row the holder is bound to when the
        // reply arrives.
        val sendCommentReport = { username: String, report: String, id_comment: String, btn_event: String ->
            val apiClient = ApiClient()
            val request = apiClient.getClient().create(ApiService::class.java).sendCommentReport(username, report, id_comment, btn_event)

            request.enqueue(object : retrofit2.Callback<Result> {
                override fun onResponse(@NonNull call: Call<Result>, @NonNull response: Response<Result>) {
                    val result = response.body()
                    holder.progressBar.visibility = View.GONE
                    // The fullname field carries the permission answer. "ok manage" reveals the
                    // delete button, "not ok manage" hides it, and any other value leaves it
                    // unchanged.
                    if (result?.fullname == "ok manage") {
                        holder.btnCommentDelete.visibility = View.VISIBLE
                    } else if (result?.fullname == "not ok manage") {
                        holder.btnCommentDelete.visibility = View.GONE
                    }
                    // A report reply and a delete reply are told apart by the result field, not by
                    // which button was pressed.
                    if (result?.result == "rpt ok") {
                        Toast.makeText(context, "گزارش تخلف با موفقیت ارسال گردید.", Toast.LENGTH_SHORT).show()
                    }
                    if (result?.result == "del ok") {
                        // The card is hidden and the comment leaves the list.
                        holder.parent.visibility = View.GONE
                        // The comment is removed by equality with the bound item. The full refresh
                        // then rebinds every remaining row.
                        commentList.remove(user)
                        notifyDataSetChanged()
                    }
                }

                // Only the spinner is cleared here, so the delete button keeps whatever state it
                // had before the failed call.
                override fun onFailure(@NonNull call: Call<Result>, @NonNull t: Throwable) {
                    holder.progressBar.visibility = View.GONE
                    Toast.makeText(context, "خطا در اتصال!!", Toast.LENGTH_SHORT).show()
                }
            })
        }

        // If no username is stored, an empty string is sent as the requester.
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)
        val username = preferences.getString("username", "")

        holder.parent.setOnLongClickListener {
            // A long press asks the server whether this user may manage the comment. The press is
            // consumed, so the tap listener does not also fire. id_from must be non-null here, or
            // the !! throws.
            sendCommentReport(username.toString(), user.id_from!!, user.id.toString(), "")
            true
        }
        holder.btnCommentDelete.setOnClickListener {
            holder.progressBar.visibility = View.VISIBLE
            sendCommentReport(username.toString(), user.id_from!!, user.id.toString(), "del")
        }
        holder.btnCommentReport.setOnClickListener {
            holder.progressBar.visibility = View.VISIBLE
            sendCommentReport(username.toString(), user.id_from!!, user.id.toString(), "rpt")
        }

        // A tap opens the sender's profile, and openComments is passed along with the user id.
        holder.parent.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("id_usr", user.id_from)
            bundle.putString("openComments", user.openComments)
            // This cast only works when the adapter was built with an AppCompatActivity context.
            val activity = context as AppCompatActivity
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val fragment = DetailUserFragment()
            fragment.arguments = bundle
            // The fragment replaces whatever is in place_holder and is added to the back stack, so
            // Back returns to this list.
            transaction.replace(R.id.place_holder, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Looks up every child view once, when the row is inflated, so that binding only sets values.
     */
    inner class CommentViewHolder(@NonNull itemView: View) : RecyclerView.ViewHolder(itemView) {
        var id: TextView
        var txtTitle: TextView
        var imgIcon: ImageView
        var txtDate: TextView
        var parent: CardView
        var relCommentParent: RelativeLayout
        var progressBar: ProgressBar
        var btnCommentReport: Button
        var btnCommentDelete: Button

        init {
            id = itemView.findViewById(R.id.txt_postComment_title)
            imgIcon = itemView.findViewById(R.id.image)
            relCommentParent = itemView.findViewById(R.id.rel_comment_parent)
            txtTitle = itemView.findViewById(R.id.txt_postComment_title)
            txtDate = itemView.findViewById(R.id.txt_postComment_date)
            parent = itemView.findViewById(R.id.card_comment_parent)
            progressBar = itemView.findViewById(R.id.progressBar)
            btnCommentReport = itemView.findViewById(R.id.btn_comment_report)
            btnCommentDelete = itemView.findViewById(R.id.btn_comment_delete)
        }
    }

}
