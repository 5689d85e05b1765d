/*
 * Groups four social contact strings; any may be reassigned after construction.
 */
package com.torravex.messenger.model

class Social(var telegram: String, var whatsapp: String, var instagram: String, var facebook: String)
