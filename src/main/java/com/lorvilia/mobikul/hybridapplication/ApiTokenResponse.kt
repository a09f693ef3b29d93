/*
 * Gson-read login answer; wkToken is null when the JSON omits it.
 */
package com.lorvilia.mobikul.hybridapplication

data class ApiTokenResponse(val wkToken: String?)
