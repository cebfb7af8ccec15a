/*
 * Checks that generateGBUserFacebookProfile maps a JSON response onto a profile. Flat fields are
 * copied, and location and picture are read from nested objects. A null email and a missing gender
 * both become empty strings.
 */
package com.obvizo.v2.core.users.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GBUserFacebookProfileTest {

    @Test
    fun parsesAGraphResponseAndKeepsDefaultsForNullAndMissingKeys() {
        val response = JSONObject(
            """{"id": "1029", "name": "Ada L", "email": null, "locale": "en_GB", "link": "https://example.com/ada",
               "location": {"id": "7", "name": "London"}, "picture": {"data": {"url": "https://example.com/ada.jpg"}}}"""
        )

        val profile = GBUserFacebookProfile.generateGBUserFacebookProfile(response)

        // Expects the profile to keep the response object it was built from.
        assertEquals(response, profile.originalJSONObj)
        assertEquals("1029", profile.id)
        assertEquals("Ada L", profile.name)
        assertEquals("en_GB", profile.language)
        assertEquals("https://example.com/ada", profile.profileUrl)
        assertEquals("London", profile.location)
        assertEquals("https://example.com/ada.jpg", profile.picturBigUrl)
        assertEquals("", profile.email)
        assertEquals("", profile.gender)
    }
}
