/*
 * Carries one user's profile as mutable String properties, including the same four social fields
 * that Social holds; age is a String here, unlike LastPost's Int age, so it needs parsing before
 * arithmetic.
 */
package com.torravex.messenger.model

/**
 * Not a data class, so two instances with equal fields still compare unequal under ==.
 */
class UserInfo(var id: String, var id_usr: String, var id_tlg: String, var fname: String, var lname: String, var gender: String, var age: String,
               var province: String, var city: String, var countfeed: String, var picAddress: String, var picAddressLarg: String,
               var description: String, var education: String, var job: String, var date_enter: String, var date_point: String, var album_acc: String,
               var mess_acc: String, var marriage: String, var tlg_display: String, var send_mail: String, var send_tlg: String,
               var voice_path: String, var status: String, var statusSend: String, var level: String, var star: String, var new_bot: String,
               var telegram: String, var whatsapp: String, var instagram: String, var facebook: String)
