package com.evnovia.app;

/** Filled by the build from pom.xml's seema.* properties (the defaults there are the release values). */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("${seema.debug}");
    public static final String BUILD_TYPE = "${seema.buildType}";
  public static final String APPLICATION_ID = "com.evnovia.app";
  public static final String VERSION_NAME = "${project.version}";
  public static final int VERSION_CODE = ${seema.versionCode};

    /** Supabase project URL. */
    public static final String SUPABASE_URL = "${seema.supabaseUrl}";
    
    /** Supabase anonymous API key. */
    public static final String SUPABASE_ANON_KEY = "${seema.supabaseAnonKey}";

    /** Google Web Client ID. */
    public static final String GOOGLE_WEB_CLIENT_ID = "${seema.googleWebClientId}";

    /** GitHub repository used for release updates. */
    public static final String GITHUB_REPO = "${seema.githubRepo}";

    /** Enables the GitHub release updater. */
    public static final boolean ENABLE_GITHUB_UPDATER = ${seema.enableGithubUpdater};

    /** GitHub REST API base URL, for the latest release of GITHUB_REPO. */
    public static final String GITHUB_API_URL = "${seema.githubApiUrl}";

    /** Lets the self-updater reach release and download URLs on localhost (off in release builds). */
    public static final boolean UPDATER_ALLOW_LOOPBACK = ${seema.updaterAllowLoopback};

    /** Public web portal base URL. */
    public static final String WEB_PORTAL_BASE_URL = "${seema.webPortalBaseUrl}";

    /** Lets provider traffic reach loopback addresses (off in release builds). */
    public static final boolean PROVIDER_ALLOW_LOOPBACK = ${seema.providerAllowLoopback};

    /** DNS-over-HTTPS endpoint used by every DoH preset in place of its own; empty keeps the presets'. */
    public static final String DOH_ENDPOINT_URL = "${seema.dohEndpointUrl}";

    /** The subtitle add-on (OpenSubtitles v3 for Stremio). */
    public static final String SUBTITLE_ADDON_BASE_URL = "${seema.subtitleAddonBaseUrl}";

    /** The skip-segment APIs: TheIntroDB, IntroDB and AniSkip. */
    public static final String THEINTRODB_BASE_URL = "${seema.theIntroDbBaseUrl}";
    public static final String INTRODB_BASE_URL = "${seema.introDbBaseUrl}";
    public static final String ANISKIP_BASE_URL = "${seema.aniSkipBaseUrl}";
}
