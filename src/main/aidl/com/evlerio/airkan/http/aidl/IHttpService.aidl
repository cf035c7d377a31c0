package com.evlerio.airkan.http.aidl;

interface IHttpService {
    int startHttpd();
    String formatUrl(String url);
    List<String> formatUrlList(in List<String> orgUrlList);
    int closeHttpSession();
    int stopHttpd();
}
