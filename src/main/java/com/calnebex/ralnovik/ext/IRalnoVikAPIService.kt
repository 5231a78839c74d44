package com.calnebex.ralnovik.ext

import com.calnebex.server.IAPIServiceDefault
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Pack files on the server; paths are relative to the base URL, with the pack name filled in.
 */
interface IRalnoVikAPIService : IAPIServiceDefault {
    // The pack list JSON (kept locally as PackBase.json)
    @GET("PackBase.json")
    suspend fun loadPackList(): Response<ResponseBody>

    @GET("{pack}/midi.mid")
    suspend fun loadMIDI(@Path("pack") pack: String): Response<ResponseBody>

    @Streaming
    @GET("{pack}/pack.base")
    suspend fun loadPackBase(@Path("pack") pack: String): Response<ResponseBody>

    // range is a Range header value, e.g. "bytes=0-1023"
    @Streaming
    @GET("{pack}/preview.mp3")
    suspend fun loadPreviewChunk(@Path("pack") pack: String, @Header("Range") range: String): Response<ResponseBody>

    @GET
    suspend fun loadImage(@Url url: String): Response<ResponseBody>
}
