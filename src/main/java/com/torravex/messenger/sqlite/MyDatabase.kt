/*
 * Keeps a local SQLite table of favorite posts, each row holding a post id with the poster's name,
 * city, age, gender and image paths. File-level values hold the column names and the CREATE
 * statement that the helper class uses. The helper creates the table on first open, inserts rows,
 * returns cursors over all rows or one postid, deletes by postid and updates by row id. Callers
 * must close the cursors they get back.
 */
package com.torravex.messenger.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

    val dbName = "torravex"
    val tblName = "favorite"

    val colId = "id"
    val colPostId = "postid"
    val colUserId = "userid"
    val colTitle = "title"
    val colDesc = "description"
    val colDescFull = "descfull"
    val colImage = "image"
    val colImageLarg = "imagelarg"
    val colCity = "city"
    val colFname = "fname"
    val colLname = "lname"
    val colGender = "gender"
    val colAge = "age"
    val colDate = "date_enter"

    val dbVersion = 1
    /**
     * Because id is INTEGER PRIMARY KEY, it aliases SQLite's rowid and is filled in on insert when
     * values omit it; postid has no uniqueness constraint.
     */
    val createDatabaseQuery: String = ("CREATE TABLE IF NOT EXISTS " + tblName
            + " (" + colId + " INTEGER PRIMARY KEY, " + colPostId + " INTEGER, " + colUserId + " VARCHAR(255), " + colTitle + " VARCHAR(255), "
            + colDesc + " VARCHAR(255), " + colDescFull + " TEXT, " + colImage + " VARCHAR(255), "
            + colImageLarg + " VARCHAR(255), " + colCity + " VARCHAR(255), "
            + colFname + " VARCHAR(255), " + colLname + " VARCHAR(255), " + colGender + " VARCHAR(255), "
            + colAge + " INTEGER, " + colDate + " VARCHAR(255));")

    class MyDatabase(context: Context) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

        override fun onCreate(db: SQLiteDatabase?) {
            db!!.execSQL(createDatabaseQuery)
        }

        // Any change to dbVersion discards every stored favorite, because the table is dropped and
        // recreated empty.
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db!!.execSQL("DROP TABLE IF EXISTS " + tblName)
            onCreate(db)
        }

        // insert data
        fun insertData(values: ContentValues): Long {
            //getting the writable obj from my database
            val db = this.writableDatabase
            //inserting
            val id: Long = db!!.insert(tblName, "", values)
            // insert returns the new rowid, or -1 when SQLite rejects the values.
            return id
        }

        // get all data
        fun getAllData(): Cursor {
            // getting the readable db obj
            val db = this.readableDatabase
            var cursor: Cursor? = null
            //implementing query
            try {
                cursor = db.rawQuery("SELECT * FROM " + tblName, null)

            } catch (e: Exception) {
                Log.i("kotlin", e.toString())
            }
            // If rawQuery threw, the exception is only logged and cursor stays null, so the !!
            // throws a NullPointerException to the caller.
            return cursor!!
        }

        // get unique data
       fun getUniqeData(id: Int): Cursor{

            val db = this.readableDatabase
            var cursor: Cursor? = null
            //implementing query
            try {
                // The Int is joined directly into the SQL, so postid 42 gives WHERE postid = 42;
                // the cursor holds one row per stored copy of that postid.
                cursor = db.rawQuery("SELECT * FROM " + tblName + " WHERE " + colPostId + " = " + id, null)

            } catch (e: Exception) {
                Log.i("kotlin", e.toString())
            }
           return cursor!!
        }

        // delete data
        fun delete(id: Int): Int {
            val db = this.writableDatabase
            val whereArgs = arrayOf<String>(id.toString())
            // Removes every row with this postid and returns how many were removed, 0 when none
            // matched.
            val id: Int = db.delete(tblName, "postid=?", whereArgs)
            return id
        }

        // updating Row
        fun updateRow(id: Int, values: ContentValues) {
            val db = this.writableDatabase
            // Which row to update, based on the ID
            val selection = "id=?"
            // This matches the id primary key, not postid as delete and getUniqeData do, so
            // callers must pass the row id.
            val selectionArgs = arrayOf<String>(id.toString())
            // insert data to the row
            db.update(tblName, values, selection, selectionArgs)
        }


    }
