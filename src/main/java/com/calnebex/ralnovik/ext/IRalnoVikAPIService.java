package com.calnebex.ralnovik.ext;

import M7.ResponseBody;

import Y6.Continuation;

import com.calnebex.server.IAPIService;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Written as a Kotlin suspend call; pack is filled into the path relative to the base URL.
 */
public interface IRalnoVikAPIService extends IAPIService {
    @GET("{pack}/midi.mid")
    Object loadMIDI(@Path("pack") String pack, Continuation<? super Response<ResponseBody>> cont);
}
