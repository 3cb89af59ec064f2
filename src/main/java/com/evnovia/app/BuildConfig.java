package com.evnovia.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.evnovia.app";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 3;

    /** Supabase project URL. */
    public static final String SUPABASE_URL = "https://project-ref.example";
    
    /** Supabase anonymous API key. */
    public static final String SUPABASE_ANON_KEY = "https://project-ref.example";

    /** Google Web Client ID. */
    public static final String GOOGLE_WEB_CLIENT_ID = "";

    /** GitHub repository used for release updates. */
    public static final String GITHUB_REPO = "example-owner/example-repo";

    /** Enables the GitHub release updater. */
    public static final boolean ENABLE_GITHUB_UPDATER = true;

    /** Public web portal base URL. */
    public static final String WEB_PORTAL_BASE_URL = "https://portal.example";
}
