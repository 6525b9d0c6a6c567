/*
 * Shared helpers for the ExoPlayer engine: the package logger, conversions between java.net.URI
 * and android.net.Uri through their string forms, and the interfaces for authorized data sources
 * and client-side ad loaders. The ad loader interface is how PlayerExoPlayer learns of ad breaks.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.drabelix.player.base.Logger
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.impl.AdvertisementProperty
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.upstream.DataSource
import java.net.URI

internal val logger = Logger("com.drabelix.player.exoplayer")

fun URI.toUri(): Uri = Uri.parse(toString())

/**
 * Gives Java callers a static method named uriOf.
 */
@JvmName("uriOf")
fun toUri(uri: URI): Uri = uri.toUri()

fun Uri.toURI(): URI = URI(toString())

/**
 * Builds data sources that send a source's authorization with each request.
 */
fun interface AuthorizedDataSourceProvider {
    // A null authorization builds a factory that sends no authorization.
    fun buildDataSourceFactory(authorization: String?): DataSource.Factory
}

/**
 * A client-side ads loader that reports what it knows of the ads it plays.
 */
interface BaseClientAdsLoader : AdsLoader {
    fun skipAd()
    fun clickAd()
    fun addAdsListener(listener: AdsLoaderListener)
    fun removeAdsListener(listener: AdsLoaderListener)

    /**
     * Start and stop default to doing nothing; only the ad details must be handled.
     */
    interface AdsLoaderListener {
        fun onLoaderStart(loader: BaseClientAdsLoader) {}
        fun onLoaderStop(loader: BaseClientAdsLoader) {}
        fun onAdDetails(sourceAds: SourceImaAds, adBreakInfos: List<AdvertisementProperty.AdBreakInfo>)
    }
}
