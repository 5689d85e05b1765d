/*
 * Holds one app-wide constant, the request code for an image pick.
 */
package com.torravex.messenger.constant

object Constant {
    const val PICK_IMAGE_REQUEST_CODE = 654
}
