/*
 * Lists the posts that are saved as favourites in the local SQLite database. onCreateView inflates
 * the layout and lets setupView create the list, the database helper and the adapter. It then
 * reads every row from getAllData into LastPost objects and hands the whole list to the adapter
 * once. The database is opened and closed within that single call, so later changes to it are not
 * shown until the view is rebuilt.
 */
package com.torravex.messenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravex.messenger.R
import com.torravex.messenger.model.AdapterPost
import com.torravex.messenger.model.LastPost
import com.torravex.messenger.sqlite.MyDatabase

class FavFragment : Fragment() {

    private lateinit var myView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterPost: AdapterPost
    private lateinit var favlist: ArrayList<LastPost>
    private lateinit var database: MyDatabase

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_fav, container, false)
        // Must come before the cursor loop, which uses the database, favlist and adapter created
        // here.
        setupView()
        val cursor = database.getAllData()
        // An empty result makes moveToFirst false, so the adapter receives an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Columns 0 and 2 are skipped; id and age are later parsed with toInt, so a
                // non-numeric value in either throws NumberFormatException and aborts view
                // creation.
                val id = cursor.getString(1)
                val title = cursor.getString(3)
                val desc = cursor.getString(4)
                val descfull = cursor.getString(5)
                val image = cursor.getString(6)
                val imagelarg = cursor.getString(7)
                val city = cursor.getString(8)
                val fname = cursor.getString(9)
                val lname = cursor.getString(10)
                val gender = cursor.getString(11)
                val age = cursor.getString(12)
                val dateEnter = cursor.getString(13)

                // Fields the table does not supply are filled with empty strings.
                val post = LastPost(id.toInt(), "", title, desc, descfull, city, fname, lname, age.toInt(), gender, "", "", image, imagelarg, dateEnter)
                favlist.add(post)
                cursor.moveToNext()
            }
        }
        cursor.close()
        database.close()
        adapterPost.getPagedList(favlist)
        return myView
    }

    private fun setupView() {
        favlist = ArrayList()
        database = MyDatabase(myView.getContext())
        recyclerView = myView.findViewById(R.id.rv_favFragment_list)
        recyclerView.layoutManager = LinearLayoutManager(myView.context)
        adapterPost = AdapterPost(myView.getContext())
        recyclerView.adapter = adapterPost

    }

}
