package br.com.valratix.datatag;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.valratix.datatag";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.4.2";
    public static final String API_BASE_URL = "https://api.example/api/";
    public static final String UPDATE_BASE_URL = "https://updates.example/pagar/";
}
