/*
 * Gson-read upload answer: error flag and message, null if absent.
 */
package com.lorvilia.mobikul.hybridapplication

data class FileUploadResponse(val error: Boolean?, val msg: String?)
