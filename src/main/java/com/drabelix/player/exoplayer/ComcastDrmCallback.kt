/*
 * Implements an ExoPlayer DRM callback for a Widevine license server. Provisioning is a GET to the
 * server-supplied URL with the signed request added as a query parameter. Key requests post a JSON
 * body holding the release pid and the Base64 challenge, then read a Base64 license out of the
 * JSON reply. The companion's extractParameters builds the fixed parameters once, splitting the
 * license URI's query into a map and keeping only scheme, authority and path as the endpoint.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import android.util.Base64
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.getString
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.UUID

class ComcastDrmCallback(
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val parameters: ComcastDrmParameters
) : MediaDrmCallback {

    /**
     * A null URI falls back to DEFAULT_ENDPOINT, whose query has no releasePid, so this
     * constructor then throws IllegalArgumentException.
     */
    constructor(httpDataSourceFactory: HttpDataSource.Factory, licenseUri: URI?)
            : this(httpDataSourceFactory, extractParameters(licenseUri))

    override fun executeProvisionRequest(
        uuid: UUID,
        request: ExoMediaDrm.ProvisionRequest
    ): ByteArray {
        // The signed request is sent as the UTF-8 text of request.data.
        val uri = Uri.parse(request.defaultUrl)
            .buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(request.data))
            .build()
        return executeGet(uri)
    }

    override fun executeKeyRequest(
        uuid: UUID,
        request: ExoMediaDrm.KeyRequest
    ): ByteArray {

        val uri = toUri(parameters.endpoint).buildUpon().apply {
            clearQuery()
            appendQueryParameter("schema", "1.0")
            appendQueryParameter("form", "json")

            // Credentials are only sent when both are present
            if (parameters.account != null && parameters.token != null) {
                appendQueryParameter("account", parameters.account)
                appendQueryParameter("token", parameters.token)
            }
        }.build()

        // NO_WRAP keeps the challenge free of line breaks inside the JSON string.
        val payload = Base64.encodeToString(request.data, Base64.NO_WRAP)
        val json = JSONObject()
            .put("getWidevineLicense", JSONObject().apply {
                put("releasePid", parameters.releasePid)
                put("widevineChallenge", payload)
            })
            .toString()
            .toByteArray(Charsets.UTF_8)

        val response = executePost(uri, "application/json", json).toString(Charsets.UTF_8)
        val responseJson = JSONObject(response)
        // The license may be wrapped in a response object or sit at the top level
        val license = (responseJson.optJSONObject("getWidevineLicenseResponse") ?: responseJson)
            .getString("license", null)
        // A null license decodes from an empty string, so the caller gets an empty array rather
        // than an exception here.
        return Base64.decode(license ?: "", Base64.DEFAULT)
    }

    private fun executeGet(
        uri: Uri
    ): ByteArray {
        // Each call makes its own data source. FLAG_ALLOW_GZIP accepts compressed replies, and the
        // body is read fully before the finally block closes the stream.
        val source = httpDataSourceFactory.createDataSource()
        val request = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_GET)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()

        val inputStream = DataSourceInputStream(source, request)

        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }

    private fun executePost(
        uri: Uri,
        contentType: String,
        request: ByteArray
    ): ByteArray {
        val source = httpDataSourceFactory.createDataSource()
        // Content-Type is the only header this method adds.
        val headers = mapOf("Content-Type" to contentType)

        val dataSpec = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(request)
            .setHttpRequestHeaders(headers)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()

        val inputStream = DataSourceInputStream(source, dataSpec)

        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }

    /**
     * endpoint carries no query or fragment when built by extractParameters; account and token are
     * optional and only sent when both are set.
     */
    data class ComcastDrmParameters(
        val endpoint: URI,
        val releasePid: String,
        val account: String?,
        val token: String?
    )

    companion object {

        const val DEFAULT_ENDPOINT =
            "https://widevine.entitlement.theplatform.com/wv/web/ModularDrm?schema=1.0"

        fun extractParameters(
            uri: URI?
        ): ComcastDrmParameters {
            val queryMap = (uri ?: URI(DEFAULT_ENDPOINT)).getQueryMap()

            val endpoint = (uri ?: URI(DEFAULT_ENDPOINT)).let {
                URI(it.scheme, it.authority, fixPath(it.path), null, null)
            }

            val releasePid = queryMap["releasePid"]
                ?: throw IllegalArgumentException("Missing releasePid for Comcast DRM")

            val account = queryMap["account"]
            val token = queryMap["token"]

            return ComcastDrmParameters(endpoint, releasePid, account, token)
        }

        fun extractParameters(
            drm: SourceDrmWidevineComcast
        ): ComcastDrmParameters {

            val queryMap = (drm.licenseServer ?: URI(DEFAULT_ENDPOINT)).getQueryMap()

            val endpoint = (drm.licenseServer ?: URI(DEFAULT_ENDPOINT)).let {
                URI(it.scheme, it.authority, fixPath(it.path), null, null)
            }

            // Values set on the drm object take precedence over the ones in the license server's
            // query.
            val releasePid = drm.releasePid ?: queryMap["releasePid"]
                ?: throw IllegalArgumentException("Missing releasePid for Comcast DRM")

            val account = drm.account ?: queryMap["account"]
            val token = drm.token ?: queryMap["token"]

            return ComcastDrmParameters(endpoint, releasePid, account, token)
        }

        // Trims any trailing segments after the ModularDrm endpoint path
        fun fixPath(path: String): String =
            if (path.startsWith("/wv/web/ModularDrm"))
                "/wv/web/ModularDrm"
            else
                path

        /**
         * Duplicate keys keep the last value, since toMap overwrites earlier pairs.
         */
        fun URI.getQueryMap(): Map<String, String> =
            (rawQuery ?: "").split('&').mapNotNull {
                // Only the first '=' splits, so "a=b=c" yields key a and value b=c. Parts without
                // '=' are dropped, including the single empty part of an empty query.
                val index = it.indexOf('=')
                if (index < 0) {
                    null
                } else {
                    // URLDecoder also turns '+' into a space in both key and value.
                    val key = URLDecoder.decode(it.substring(0, index), "UTF-8")
                    val value = URLDecoder.decode(it.substring(index + 1), "UTF-8")
                    key to value
                }
            }.toMap()
    }
}
