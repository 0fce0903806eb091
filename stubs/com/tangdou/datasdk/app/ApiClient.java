// Stand-in for the app's backend client library: hands out the BasicService for one API base URL.
package com.tangdou.datasdk.app;

import com.tangdou.datasdk.service.BasicService;

public class ApiClient {

    private static ApiClient instance;

    private final String baseUrl;
    private final BasicService basicService;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        this.basicService = new BasicService(baseUrl);
    }

    public static synchronized ApiClient getInstance(String baseUrl) {
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public BasicService getBasicService() {
        return basicService;
    }
}
