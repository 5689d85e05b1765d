/*
 * Pairs a title with a link string; both stay mutable and unchecked.
 */
package com.torravex.messenger.model

class LastBlog(var title: String, var link: String)
