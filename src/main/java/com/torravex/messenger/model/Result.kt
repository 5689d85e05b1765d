/*
 * Bundles six string fields of one response, all mutable and unvalidated.
 */
package com.torravex.messenger.model

class Result(var result: String, var email: String, var countMsg: String, var msg: String, var fullname: String, var mailuser: String)
