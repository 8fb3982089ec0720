package com.solririo.net.api;

import com.solririo.net.bean.DownloadBean;
import com.solririo.net.bean.DownloadReq;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ElmerioApiService {

    /**
     * Relative path, resolved against the base URL built in ElmerioApi.
     */
    @POST("check")
    Call<DownloadBean> getObbData(@Body DownloadReq req);
}
