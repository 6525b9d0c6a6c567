/*
 * Runs the Comcast and Vualto Widevine licence callbacks against a local HTTP server that records
 * what each request carries and answers with a fixed licence. Each test builds the callback from
 * what its extractParameters derives from a source DRM description and makes one key request. It
 * then checks the returned bytes and the recorded path, query, header and JSON body. A finally
 * block stops the server even when an assertion fails.
 */
package com.drabelix.player.exoplayer

import android.util.Base64
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.SourceDrmWidevineVualto
import com.drabelix.player.base.base
import com.drabelix.player.base.httpServer
import com.drabelix.player.base.reply
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DrmCallbackTest {
    /**
     * Holds a negative byte, which the Vualto body is expected to send as 255.
     */
    private val challenge = byteArrayOf(10, -1, 4)
    private val licence = byteArrayOf(1, 2, 3, -128)
    private val keyRequest = ExoMediaDrm.KeyRequest(challenge, "")
    private val uuid = UUID.randomUUID()

    @Test
    fun comcastSendsTheChallengeAndCredentialsAndReturnsTheLicence() {
        var path: String? = null
        var query: String? = null
        var body: JSONObject? = null
        val server = httpServer("/wv/web/ModularDrm" to { exchange ->
            path = exchange.requestURI.path
            query = exchange.requestURI.query
            body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val response = JSONObject().put("getWidevineLicenseResponse", JSONObject().put("license", Base64.encodeToString(licence, Base64.NO_WRAP)))
            exchange.reply(200, response.toString().toByteArray(), "application/json")
        }, "/error" to { exchange -> exchange.reply(500, ByteArray(0)) })
        try {
            val drm = SourceDrmWidevineComcast(URI("${server.base}/wv/web/ModularDrm/p1?releasePid=p1&account=acc"), token = "tok")
            // extractParameters turns the licence URL and token into the request URI. The
            // assertions below show that the path segment p1 is dropped and releasePid moves into
            // the body. Schema, form, account and token go into the query.
            val callback = ComcastDrmCallback(DefaultHttpDataSource.Factory(), ComcastDrmCallback.extractParameters(drm))

            assertArrayEquals(licence, callback.executeKeyRequest(uuid, keyRequest))
            assertEquals("/wv/web/ModularDrm", path)
            assertEquals("schema=1.0&form=json&account=acc&token=tok", query)
            val request = body!!.getJSONObject("getWidevineLicense")
            assertEquals("p1", request.getString("releasePid"))
            // The challenge travels Base64-encoded in the JSON body, and the licence comes back
            // Base64-encoded under getWidevineLicenseResponse.
            assertArrayEquals(challenge, Base64.decode(request.getString("widevineChallenge"), Base64.DEFAULT))

            // Built from a URI directly, skipping extractParameters; the 500 reply surfaces as the
            // HTTP data source's response-code exception.
            val failing = ComcastDrmCallback(DefaultHttpDataSource.Factory(), URI("${server.base}/error?releasePid=p1"))
            assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) { failing.executeKeyRequest(uuid, keyRequest) }
            // A Comcast description without a licence URL is rejected.
            assertThrows(IllegalArgumentException::class.java) { ComcastDrmCallback.extractParameters(SourceDrmWidevineComcast(null)) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun vualtoTakesTheKidFromTheManifestAndReturnsTheLicence() {
        var body: JSONObject? = null
        var version: String? = null
        val server = httpServer(
            "/manifest.mpd" to { it.reply(200, """<MPD><cenc:pssh cenc:default_KID="6e5a1d26-0001" /></MPD>""".toByteArray()) },
            "/proxy" to { exchange ->
                version = exchange.requestHeaders.getFirst("vuplay-version")
                body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                // The Vualto proxy answers with the raw licence bytes, not JSON.
                exchange.reply(200, licence)
            },
        )
        try {
            val drm = SourceDrmWidevineVualto(URI("${server.base}/proxy?token=t1"))
            // The kid sent in the body is taken from the default_KID attribute of the manifest at
            // this URL.
            val callback = VualtoDrmCallback(DefaultHttpDataSource.Factory(), VualtoDrmCallback.extractParameters(URI("${server.base}/manifest.mpd"), drm))

            assertArrayEquals(licence, callback.executeKeyRequest(uuid, keyRequest))
            assertEquals("6e5a1d26-0001", body!!.getString("kid"))
            assertEquals("t1", body!!.getString("token"))
            // drm_info lists the challenge as unsigned values, so -1 becomes 255.
            assertEquals("[10,255,4]", body!!.getJSONArray("drm_info").toString())
            assertEquals("vudrm-widevine Android v0.2.0 (91)", version)
        } finally {
            server.stop(0)
        }
    }
}
