package com.galvalor.android;

/** 整理用户输入的服务器地址。 */
public final class ApiUrl {
    private ApiUrl() {}

    /**
     * " 192.168.1.5:8080/api " gives "http://192.168.1.5:8080/api/". An empty value stays empty, so
     * SessionManager falls back to its default at the next start.
     */
    public static String normalize(String value) {
        String url = value.trim();
        if (url.isEmpty()) return url;
        if (!url.contains("://")) url = "http://" + url;
        return url.endsWith("/") ? url : url + "/";
    }
}
