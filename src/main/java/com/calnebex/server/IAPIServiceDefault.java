/*
 * Retrofit interface for two GET calls resolved against the client's base URL: one sends the
 * device and the promocode as request headers, and the other fetches a test page; both parse into
 * PromocodeResponse.
 */
package com.calnebex.server;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

import unnamed.PromocodeResponse;

public interface IAPIServiceDefault {

    @GET("../promocode")
    Call<PromocodeResponse> loadPromocode(
            @Nullable @Header("device") String device,
            @Nullable @Header("promocode") String promocode
    );

    @GET("../test.html")
    Call<PromocodeResponse> loadTestCall();
}
