/*
 * Declares the app's HTTP endpoints as a Retrofit interface, which Retrofit.create turns into an
 * implementation bound to the base URL that ApiClient sets. Each method only builds a Call, and no
 * request is sent until execute or enqueue runs it. A Call can run once, so a retry needs clone.
 * FormUrlEncoded POSTs put their Field values in a form body, while GET methods append their Query
 * values to the URL; for example getPosts(2, "7") requests lastPosts.php?page=2&id_usr=7. Gson
 * turns each JSON reply into the declared type, including the bare numbers read by getVersionCode
 * and CheckChannelJoin.
 */
package com.torravex.messenger.retrofit

import com.torravex.messenger.model.Comment
import com.torravex.messenger.model.LastBlog
import com.torravex.messenger.model.LastPost
import com.torravex.messenger.model.Result
import com.torravex.messenger.model.Social
import com.torravex.messenger.model.UserInfo
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Several methods call the same script and differ only in the parameters they send. Users.php
 * serves getUserInfo, searchUser, getAlbum and profileUser; lastPosts.php serves getPosts,
 * getSrvFeedLike and search; comments.php serves getCommentsPost and getCommentsUser. Only the
 * parameter set tells these requests apart, so adding or renaming a parameter changes what the
 * script receives. Paged lists send page as its decimal text. Paths have no leading slash, so they
 * resolve under the base URL, which needs its trailing slash. Kotlin String parameters are
 * non-null, so every declared key is always sent, and an empty string goes out as a key with no
 * value.
 */
interface ApiService {

    //user login
    @FormUrlEncoded
    @POST("login.php")
    fun checkSignup(
        @Field("username") username: String,
        @Field("pass") password: String
    ): Call<Result>

    //user signup
    @FormUrlEncoded
    @POST("Register.php")
    fun getRegister(
        @Field("idt") idt: String,
        @Field("email") email: String,
        @Field("fname") fname: String,
        @Field("lname") lname: String,
        @Field("age") age: String,
        @Field("gender") gender: String,
        @Field("city") city: String,
        @Field("province") province: String,
        @Field("job") job: String,
        @Field("description") description: String,
        @Field("education") education: String,
        @Field("marriage") marriage: String
    ): Call<Result>

    //user list
    @GET("Users.php")
    fun getUserInfo(
        @Query("page") page: Int,
        @Query("idt") usrId: String
    ): Call<List<UserInfo>>


    //hidden visit users
    @GET("HidVisit.php")
    fun hidvisitUser(
        @Query("page") page: Int,
        @Query("idt") usrId: String
    ): Call<List<UserInfo>>

    //blocked users
    @GET("Blocked.php")
    fun blockedUser(
        @Query("page") page: Int,
        @Query("idt") usrId: String
    ): Call<List<UserInfo>>

    //user search
    @GET("Users.php")
    fun searchUser(
        @Query("page") page: Int,
        @Query("idt") usrId: String,
        @Query("gender") gender: String,
        @Query("age") age: String,
        @Query("age2") age2: String,
        @Query("city") city: String,
        @Query("marriage") marriage: String,
        @Query("job") job: String
    ): Call<List<UserInfo>>

    //get version code
    @GET("VersionCode.php")
    fun getVersionCode(): Call<Int>

    //update profile
    @FormUrlEncoded
    @POST("Profile.php")
    fun getProfile(
        @Field("idt") usrId: String, @Field("album_acc") album_acc: String,
        @Field("mess_acc") mess_acc: String, @Field("tlg_display") tlg_display: String,
        @Field("send_mail") send_mail: String, @Field("send_tlg") send_tlg: String,
        @Field("status") status: String
    ): Call<List<UserInfo>>

    //check user status
    @FormUrlEncoded
    @POST("CheckUserStatus.php")
    fun checkUserStatus(
        @Field("username") usrId: String
    ): Call<Result>

    //check user Social
    @FormUrlEncoded
    @POST("CheckUserSocial.php")
    fun checkUserSocial(
        @Field("username") usrId: String
    ): Call<Social>

    //payment user
    @FormUrlEncoded
    @POST("A_Payment.php")
    fun setUserPayment(
        @Field("username") usrId: String,
        @Field("pack") pack: String,
        @Field("pass") pass: String
    ): Call<Result>

    //upload picture
    @FormUrlEncoded
    @POST("upPic.php")
    fun uploadPic(
        @Field("idt") usrId: String,
        @Field("image") _img: String
    ): Call<Result>


    //add social to user
    @FormUrlEncoded
    @POST("Social.php")
    fun getSocial(
        @Field("idt") usrId: String,
        @Field("telegram") telegram: String,
        @Field("whatsapp") whatsapp: String,
        @Field("instagram") instagram: String,
        @Field("facebook") facebook: String
    ): Call<Result>


    //add post
    @FormUrlEncoded
    @POST("SendPost.php")
    fun uploadPost(
        @Field("idt") idt: String,
        @Field("image") image: String,
        @Field("subject") subject: String,
        @Field("textPost") textPost: String
    ): Call<Result>

    //get posts
    @GET("lastPosts.php")
    fun getPosts(
        @Query("page") page: Int,
        @Query("id_usr") id_usr: String
    ): Call<List<LastPost>>

    //like post
    @GET("Like.php")
    fun sendLike(
        @Query("idt") idtFrom: String,
        @Query("id_post") idpost: String,
        @Query("delet") delet: String
    ): Call<Result>

    //list like
    @GET("Like_list.php")
    fun listLike(
        @Query("page") page: Int, @Query("id_post") id: String
    ): Call<List<UserInfo>>

    //get album
    @GET("Users.php")
    fun getAlbum(
        @Query("countAlbum") countAlbum: Int, @Query("idt") idt: String,
        @Query("id") id: String
    ): Call<List<UserInfo>>

    //get posts
    @GET("lastPosts.php")
    fun getSrvFeedLike(@Query("id") id: String): Call<List<LastPost>>

    //search posts
    @GET("lastPosts.php")
    fun search(
        @Query("page") page: Int,
        @Query("search") search: String, @Query("id_usr") id_usr: String
    ): Call<List<LastPost>>

    //get user profile
    @GET("Users.php")
    fun profileUser(
        @Query("idt") idt: String, @Query("id") id: String
    ): Call<List<UserInfo>>
    //get comments of post
    @GET("comments.php")
    fun getCommentsPost(
        @Query("page") page: Int, @Query("id") id: String
    ): Call<List<Comment>>

    //get comments of user
    @GET("comments.php")
    fun getCommentsUser(
        @Query("page") page: Int, @Query("id_from") id_from: String,
        @Query("id_to") id_to: String, @Query("emp") emp: String
    ): Call<List<Comment>>

    //get blog
    @GET("lastPostsBlog.php")
    fun getLastBlog(
    ): Call<List<LastBlog>>

    //block user
    @GET("Block.php")
    fun setBlocked(
        @Query("idt") idt: String, @Query("block") block: String, @Query("status") status: Int
    ): Call<Result>

    //report comment
    @FormUrlEncoded
    @POST("comment_report.php")
    fun sendCommentReport(
        @Field("username") username: String, @Field("report") report: String,
        @Field("id_comment") id_comment: String, @Field("btn_event") btn_event: String
    ): Call<Result>

    //report
    @GET("Report.php")
    fun sendReport(
        @Query("subject") subject: String, @Query("textReport") textReport: String,
        @Query("id_post") id_post: String, @Query("id_usr") id_usr: String,
        @Query("idt") idt: String
    ): Call<Result>

    //send message
    @FormUrlEncoded
    @POST("Message.php")
    fun sendMessage(
        @Field("id_from") id_from: String, @Field("id_to") id_to: String,
        @Field("id_post") id_post: String, @Field("txt_msg") txt_msg: String
    ): Call<Result>

    //check join channel
    @GET("ChannelJoin.php")
    fun CheckChannelJoin(
        @Query("idt") idt: String
    ): Call<Int>
}
