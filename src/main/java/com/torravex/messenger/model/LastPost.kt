/*
 * Holds one post record; countFeed and countLike are strings while age is an Int.
 */
package com.torravex.messenger.model

class LastPost(var id: Int, var id_usr: String, var subject: String, var post: String, var postFull: String,
               var city: String, var fname: String, var lname: String, var age: Int, var gender: String,
               var countFeed: String, var countLike: String, var picAddress: String, var picAddressLarg: String, var dateEnter: String)
