/*
 * Holds one comment's fields as mutable properties, with no logic or validation.
 */
package com.torravex.messenger.model

class Comment(var id: Int, var id_from: String, var id_to: String, var id_post: Int, var msg: String, var noread: Int,
              var date_enter: String, var picAddress: String, var openComments: String, var emp: String)
