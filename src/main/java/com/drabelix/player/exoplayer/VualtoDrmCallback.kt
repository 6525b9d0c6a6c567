/*
 * Fetches Widevine provisioning and license responses for ExoPlayer over HTTP. Provisioning is a
 * GET to the request's default URL. A key request is POSTed as a JSON body to the endpoint in
 * VualtoDrmParameters, carrying the token, the request bytes as unsigned ints and a kid. That kid
 * comes from the parameters or, failing that, from a downloaded manifest. The companion builds
 * those parameters by stripping the query from a license server URI and reading token and kid from
 * it. Both HTTP helpers create a new data source for each call and close the stream even when
 * reading fails.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.SourceDrmWidevineVualto
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VualtoDrmCallback(
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val parameters: VualtoDrmParameters
) : MediaDrmCallback {

    /**
     * Performs a Widevine provision request.
     *
     * The resulting request goes to the default url of the [provision request][request]
     * with an additional `signedRequest` parameter holding the request data.
     *
     * Example: `https://provision.example/provision?signedRequest={"demo":"value"}`
     */
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        // The request bytes are decoded as UTF-8 text, and appendQueryParameter percent-encodes
        // them into the query.
        val spec = Uri.parse(request.defaultUrl).buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(request.data))
            .build()
        return executeGet(spec)
    }

    /**
     * A Widevine key is needed to play a protected media source.
     *
     * Therefore the request is sent to [parameters.endpoint];
     * [parameters.token], the `kid` and the key request [request] are included as a json body.
     *
     * Example: `https://widevine-proxy.drm.technology/proxy`\
     * ```
     * {
     *   "drm_info": [10, 118, 4, ...],
     *   "kid": "6e5a1d26...",
     *   "token": "eyJhbGciOiJIUz...",
     * }
     * ```
     */
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // When the parameters carry no kid, this downloads the manifest before the license POST.
        // If no kid is found, org.json's put with null drops the "kid" key from the body.
        val kid = retrieveKid()
        val requestJson = JSONObject()
            .put("token", parameters.token)
            .put("drm_info", JSONArray().apply {
                // Kotlin bytes are signed, so toUByte().toInt() maps -10 to 246, keeping every
                // element in 0..255.
                request.data.forEach { put(it.toUByte().toInt()) }
            })
            .put("kid", kid)
        val uri = parameters.endpoint.toUri()
        val data = requestJson.toString().toByteArray()
        return executePost(uri, "application/json", data)
    }

    /**
     * `kid` is needed to perform a Widevine key request.
     *
     * To retrieve the `kid`, search for it in the downloaded manifest.
     *
     * Example: `<cenc:pssh default_kid="6e5a1d26..." />`
     */
    private fun retrieveKid(): String? {
        // retrieve kid from parameters
        val kid = parameters.kid
        // A kid in the parameters takes priority and avoids any network request.
        if (kid != null) return kid

        // retrieve kid from manifest
        val manifestUri = parameters.manifestURI?.toUri() ?: return null
        // The manifest is downloaded again on every key request that lacks a configured kid.
        val data = executeGet(manifestUri)
        val manifest = String(data)
        // Only the first match is used. For default_kid="6e5a1d26...", the lookbehind starts the
        // match after the quote, so group 1 is 6e5a1d26....
        val matcher = KID_REGEX.find(manifest)
        return matcher?.groupValues?.get(1)
    }

    private fun executeGet(uri: Uri): ByteArray {
        val dataSource = httpDataSourceFactory.createDataSource()
        val spec = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_GET)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()
        val stream = DataSourceInputStream(dataSource, spec)
        // The whole response is buffered in memory, and the stream is closed whether or not
        // reading throws.
        return try {
            Util.toByteArray(stream)
        } finally {
            Util.closeQuietly(stream)
        }
    }

    private fun executePost(uri: Uri, contentType: String, request: ByteArray): ByteArray {
        val dataSource = httpDataSourceFactory.createDataSource()

        // The version header is a fixed string, while Content-Type is supplied by the caller.
        val headers = mapOf(
            "vuplay-version" to "vudrm-widevine Android v0.2.0 (91)",
            "Content-Type" to contentType
        )

        val spec = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(request)
            .setHttpRequestHeaders(headers)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()

        val stream = DataSourceInputStream(dataSource, spec)
        return try {
            Util.toByteArray(stream)
        } finally {
            Util.closeQuietly(stream)
        }
    }

    /**
     * The endpoint has no query string. Token and kid may be null, and a null manifestURI disables
     * the manifest lookup for kid.
     */
    data class VualtoDrmParameters(
        val endpoint: URI,
        val token: String?,
        val kid: String?,
        val manifestURI: URI?
    )

    companion object {

        /**
         * Matching ignores case, so DEFAULT_KID also matches, and group 1 holds the text between
         * the quotes.
         */
        private val KID_REGEX = Regex("(?<=default_kid=\")(.*?)(?=\")(.*)", RegexOption.IGNORE_CASE)

        const val DEFAULT_ENDPOINT = "https://widevine-proxy.drm.technology/proxy"

        fun extractParameters(streamUrl: URI?, licenseServer: URI?): VualtoDrmParameters {
            // Without a license server, the default endpoint is used; it has no query, so token
            // and kid are null.
            val endpoint = licenseServer ?: URI(DEFAULT_ENDPOINT)
            val queryParams = endpoint.queryMap
            val baseUri = URI(
                endpoint.scheme,
                endpoint.authority,
                endpoint.path,
                null,
                null
            )
            val token = queryParams["token"]
            val kid = queryParams["kid"]
            return VualtoDrmParameters(baseUri, token, kid, streamUrl)
        }

        fun extractParameters(streamUrl: URI?, drm: SourceDrmWidevineVualto): VualtoDrmParameters {
            val endpoint = drm.licenseServer
                ?: URI("https://widevine.entitlement.theplatform.com/wv/web/ModularDrm?schema=1.0")
            val queryParams = endpoint.queryMap
            val baseUri = URI(
                endpoint.scheme,
                endpoint.authority,
                endpoint.path,
                null,
                null
            )
            // Values set on the drm object take priority over those in the URL query.
            val token = drm.token ?: queryParams["token"]
            val kid = drm.kid ?: queryParams["kid"]
            return VualtoDrmParameters(baseUri, token, kid, streamUrl)
        }

        val URI.queryMap: Map<String, String>
            get() {
                // rawQuery keeps percent-encoding, so splitting on & and = happens before
                // decoding, and an encoded %26 does not split a pair.
                val query = rawQuery ?: ""
                return query.split('&')
                    .map { it.split('=', limit = 2) }
                    .mapNotNull {
                        // Parts without '=' are dropped, and "a=b=c" maps a to "b=c". For
                        // duplicate keys, toMap keeps the last one, and an empty query yields an
                        // empty map.
                        if (it.size != 2) return@mapNotNull null
                        Pair(
                            URLDecoder.decode(it[0], "UTF-8"),
                            URLDecoder.decode(it[1], "UTF-8")
                        )
                    }
                    .toMap()
            }
    }
}
