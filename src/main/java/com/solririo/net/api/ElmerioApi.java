/*
 * Lazily creates one Retrofit client whose base URL comes from GlobalConst.SERVER, and exposes the
 * POST call that sends a DownloadReq and parses the reply into a DownloadBean with Gson.
 */
package com.solririo.net.api;

import com.solririo.net.bean.DownloadBean;
import com.solririo.net.bean.DownloadReq;
import com.solririo.utils.GlobalConst;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ElmerioApi {
    private ElmerioApiService service;
    public static ElmerioApi instance;//单例模式

    public static ElmerioApi getInstance() {
        if (instance == null) {
            instance = new ElmerioApi();
        }
        return instance;
    }

    public ElmerioApi() {
        String baseUrl = getBaseUrl(GlobalConst.SERVER);
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)//远程服务器地址
                .addConverterFactory(GsonConverterFactory.create())//设置数据解析器
                .build()
                .create(ElmerioApiService.class); // 创建服务对象
    }

    public Call<DownloadBean> getgetObbData (DownloadReq req) {
        return service.getObbData(req);
    }
    //去掉地址中的/check，得到baseUrl
    private String getBaseUrl(String url) {
        String m[] = url.split("/check");
        String result = m[0] + "/";
        return result;
    }

}
