package com.DalviLio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.DalviLio";
  public static final String BUILD_TYPE = "release";
  public static final String ENVIRONMENT = "production";
  public static final int VERSION_CODE = 555;
  public static final String VERSION_NAME = "4.5.828";
  public static final String APP_NAME = "DalviLio";
  public static final String GOOGLE_API_KEY = "";
  public static final String AKUVOX_API_URL = "https://api.ucloud.akuvox.com";
  public static final String AKUVOX_CLIENT_ID = "";
  public static final String AKUVOX_CLIENT_SECRET = "";
  public static final String CYNEFEN_API_URL = "https://api.cynefen.com/";
  public static final String CYNEFEN_OATH_API_URL = "https://auth.cynefen.com";
  public static final String BUTTERFLYMX_API_URL = "https://api.butterflymx.com/";
  public static final String BUTTERFLYMX_CLIENT_ID = "";
  public static final String BUTTERFLYMX_OATH_API_URL = "https://accounts.butterflymx.com";
  public static final String BUTTERFLYMX_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
  public static final String BUTTERFLYMX_SECRET_ID = "";
  public static final String COOLAUTOMATION_API_URL = "https://api.coolremote.net/api/v2/";
  public static final String DORMAKABA_API_KEY = "";
  public static final String DORMAKABA_OATH_API_URL = "https://integration.legicconnect.com";
  public static final String RENTLY_API_URL = "https://remotapp.rently.com";
  public static final String RENTLY_ROCKS_API_URL = "https://app2.keyless.rocks";
  public static final String SALTO_API_URL = "https://clp-accept-user.my-clay.com";
  public static final String SALTO_CLIENT_ID = "";
  public static final String SALTO_OAUTH_URL = "https://identity-acc.eu.my-clay.com";
  public static final String SALTO_REDIRECT_URI = "https://app.vendor.example/salto-login";
  public static final String SALTO_SDK_API_KEY = "";
  public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID";
  public static final String SENTRY_DSN_STAGE = "";
  public static final String SENTRY_DSN_PROD = "";
  public static final String VIMEO_TOKEN = "";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
