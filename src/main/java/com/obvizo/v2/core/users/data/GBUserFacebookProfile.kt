/*
 * Holds a user's profile fields taken from a Facebook-style JSON response. The companion factory
 * fills one instance from a single JSONObject and keeps the raw object too. Fields whose keys are
 * absent keep their empty-string defaults.
 */
package com.obvizo.v2.core.users.data

import org.json.JSONObject

class GBUserFacebookProfile {

    var originalJSONObj: JSONObject? = null

    var name: String? = ""
    /**
     * The custom setter drops null assignments, so id keeps its previous value instead of becoming
     * null.
     */
    var id: String? = ""
        set(id) {
            if (id != null) field = id
        }
    var gender: String? = ""
    var location: String? = ""
    var nbConnections = 0
        private set
    var birthday: String? = ""
    var language: String? = ""
    var profileUrl: String? = ""
    var picturBigUrl: String? = ""
    var email: String? = ""

    companion object {
        @JvmStatic
        fun generateGBUserFacebookProfile(jsonFacebookResponse: JSONObject): GBUserFacebookProfile {
            val newUserProfile = GBUserFacebookProfile()

            newUserProfile.originalJSONObj = jsonFacebookResponse
            // optString returns an empty string for a missing key, so name is read without an
            // isNull guard.
            newUserProfile.name = jsonFacebookResponse.optString("name")

            // isNull is true for both an absent key and a JSON null. Either case skips the
            // assignment and leaves the "" default.
            if (!jsonFacebookResponse.isNull("id")) newUserProfile.id = jsonFacebookResponse.optString("id")
            if (!jsonFacebookResponse.isNull("locale")) newUserProfile.language = jsonFacebookResponse.optString("locale")
            if (!jsonFacebookResponse.isNull("gender")) newUserProfile.gender = jsonFacebookResponse.optString("gender")
            if (!jsonFacebookResponse.isNull("link")) newUserProfile.profileUrl = jsonFacebookResponse.optString("link")
            if (!jsonFacebookResponse.isNull("email")) newUserProfile.email = jsonFacebookResponse.optString("email")

            // Reads the nested value at location.name rather than a flat string.
            if (!jsonFacebookResponse.isNull("location")) newUserProfile.location = jsonFacebookResponse.optJSONObject("location").optString("name")
            // Follows the path picture.data.url to get the picture URL.
            if (!jsonFacebookResponse.isNull("picture")) newUserProfile.picturBigUrl = jsonFacebookResponse.optJSONObject("picture").optJSONObject("data").optString("url")

            return newUserProfile
        }
    }

}
