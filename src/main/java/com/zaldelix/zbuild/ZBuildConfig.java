/*
 * Holds build and release settings as public static final literals: app and package identifiers,
 * SDK levels, service ids with separate dev and debug variants, save-file settings, feature
 * switches, and lists of projects, resources and languages. Nothing here is computed, and other
 * classes read the fields directly. For example, BurstlyLifecycle tests target, which is "release"
 * here, so it passes id_burstly_pub to Burstly.init and turns logging off. The primitive and
 * String fields are compile-time constants, so javac copies their values into every class that
 * reads them, and changing one means recompiling those classes as well.
 */
package com.zaldelix.zbuild;

/**
 * Contains build and use-case specific configuration, e.g. id's, urls, strings and others.
 * 
 */
public class ZBuildConfig {

    // Static data

    public static final String	$app_name			= "@string/app_name";
    public static final String	$package_name		= "com.zaldelix.ctr2.f2p.google";
    public static final int	$version_code		= 812020;
    public static final int	$minsdk				= 8;
    public static final int	$targetsdk			= 19;
    public static final String	$version_string		= "1.0";
    public static final String	$version_svn		= "35215";
    public static final String	$gms_app_id			= "YOUR_GMS_APP_ID";

    public static final String library 	= "ctr2";
	public static final String codename = "CTR2";
    public static final String $id_facebook 		= "YOUR_FACEBOOK_APP_ID";
    public static final String google_publickey = "YOUR_GOOGLE_PUBLIC_KEY";
    public static final String id_flurry 		= "YOUR_FLURRY_ID";
    public static final String id_mixpanel		= "YOUR_MIXPANEL_ID";
    public static final String id_mixpanel_dev	= "YOUR_MIXPANEL_DEV_ID";	
	
	public static final String id_brightcove	= "YOUR_BRIGHTCOVE_ID";
	    
    // otherlevels - push notifications

    public static final String otherlevels_app_id="YOUR_OTHERLEVELS_APP_ID"; 
    public static final String otherlevels_push_channel_id="YOUR_OTHERLEVELS_PUSH_CHANNEL_ID"; 
    public static final String otherlevels_auth_key="YOUR_OTHERLEVELS_AUTH_KEY"; 
    public static final String otherlevels_gcm_id="YOUR_OTHERLEVELS_GCM_ID"; // Google Push Notifications
    
    public static final String otherlevels_app_id_dev="YOUR_OTHERLEVELS_APP_ID_DEV"; 
    public static final String otherlevels_push_channel_id_dev="YOUR_OTHERLEVELS_PUSH_CHANNEL_ID_DEV"; 
    public static final String otherlevels_auth_key_dev="YOUR_OTHERLEVELS_AUTH_KEY_DEV"; 
    public static final String otherlevels_gcm_id_dev="YOUR_OTHERLEVELS_GCM_ID_DEV"; // Google Push Notifications
    
    
    // vungle - video ads
    public static final String id_vungle="com.zaldelix.ctr2.free.google";
	
    // burstly
    public static final String id_burstly_pub="YOUR_BURSTLY_PUB_ID";
    public static final String id_burstly_banner="YOUR_BURSTLY_BANNER_ID";
    public static final String id_burstly_interstitial="YOUR_BURSTLY_INTERSTITIAL_ID";
    
    public static final String id_burstly_banner_coppa="YOUR_BURSTLY_BANNER_COPPA_ID";
    public static final String id_burstly_interstitial_coppa="YOUR_BURSTLY_INTERSTITIAL_COPPA_ID";

    /**
     * BurstlyLifecycle passes this id to Burstly.init only when target starts with "debug"; with
     * target "release" it passes id_burstly_pub instead, and the debug banner and interstitial ids
     * next to it are not read in that class.
     */
    public static final String id_burstly_pub_debug="YOUR_BURSTLY_PUB_DEBUG_ID";
    public static final String id_burstly_banner_debug="YOUR_BURSTLY_BANNER_DEBUG_ID";
    public static final String id_burstly_interstitial_debug="YOUR_BURSTLY_INTERSTITIAL_DEBUG_ID";
    
    // misc
    public static final String target="release";
    public static final String keystore="ctr2.keystore";
    public static final String debug_keystore="debug.keystore";
    public static final String market="google";
    public static final String savemanager_key="CUTTHEROPE2";
    public static final String savemanager_value="YOUR_SAVEMANAGER_VALUE";
    public static final String savemanager_file="ctr2.zsf";
    public static final String savemanager_folder="Cut the Rope 2";

    /**
     * Package/application id (one per package)
     */
    public static final String APP_ID			= "com.zaldelix.ctr2";
    public static final String APP_SHORT_ID		= "ctr2_f2p";
    public static final String ACHIEVEMENT_PREFIX = "";

    public static final String buildmarketname	= "Cut the Rope 2";

    /**
     * Original application package.
     */
    public static final String ORIGINAL_APP		= "com.zaldelix.ctr.paid";

    /**
     * Self application reference.
     */
    public static final String SELF_APP			= "^package_name";

    /**
     * Two-element array; the comma after the last entry is legal Java and adds no third element.
     */
    public static final String[] $multiapk = {"android_sd", "android_hd",};
    /**
     * Each entry is the exact name of a field declared in this class, including the $ prefix of
     * $id_facebook; googleplayservices_cloud names a boolean switch rather than an id, so renaming
     * any of these fields leaves its entry naming nothing.
     */
    public static final String[] $require_id =
	{"id_mixpanel", "id_mixpanel_dev", "id_flurry", "google_publickey", "$id_facebook", "id_vungle", 
		"googleplayservices_cloud", "otherlevels_auth_key", "otherlevels_push_channel_id", 
		"otherlevels_app_id", "otherlevels_gcm_id",
		"otherlevels_auth_key_dev", "otherlevels_push_channel_id_dev", 
		"otherlevels_app_id_dev", "otherlevels_gcm_id_dev",
		"id_burstly_pub", "id_burstly_banner", "id_burstly_interstitial", "id_burstly_banner_coppa", "id_burstly_interstitial_coppa"};

    /**
     * C-style array syntax, which Java accepts as an equivalent of String[] SUPPORTED_LANGS.
     */
    public static final String	SUPPORTED_LANGS[] = {"en", "de", "fr", "es", "nl", "ja", "it", "br", "tr", "ru"};


    public static final String[]	apk_flags = {"vungle", "googleplayservices", "burstly", "brightcove"};


    /**
     * Because these are constant booleans, javac settles an if on one of them in another class at
     * compile time and can leave the untaken branch out of that class's bytecode.
     */
    public static final boolean ads   = false;
    public static final boolean premium		= false;
    public static final boolean billing    = true;
    public static final boolean googleplayservices_cloud      = true;
    public static final boolean video_player = true;

	
    /**
     * Miminum showing on-demand interstitials
     */
    public static final int interstitial_rules_first = 3;
    
    /**
     * Period showing on-demand interstitials
     */
    public static final int interstitial_rules_period = 5;
    
    /**
     * One-element array whose only entry has the same text as profiles below, so changing one
     * without the other makes them disagree.
     */
    public static final String[] profile = {"full_free2play_google",};
    /**
     * Profile
     */
    public static final String profiles = "full_free2play_google";

    /**
     * Demand interstitials.
     */
    public static final String interstitials_on_demand = "";

    /**
     * To Java, $package_name inside this literal is plain text, and no field value is substituted
     * into it.
     */
    public static final String[] sigpermissions =
	{
	"ZBUILD.$package_name.permission.C2D_MESSAGE",
	};

    /**
     * The %@ token is kept exactly as written, since it is not a java.util.Formatter conversion.
     */
    public static final String	market_link	= "market://details?id=%@";


    public static final String[] projects =
	{
	"billing_google/GoogleBilling",
	"facebook_sdk/facebook-3.5.2",
	"googleplayservices/google-play-services_lib_froyo",
	};



    public static final String[] resources = 

	{
	"icons",
    "res_includable/youtube",
    "res_includable/googlePlayServices",
    "res_includable/burstly",
    "res_includable/brightcove",
	};


}
