package com.veldatro.plugins.utilities;

/**
 * The tag prefixes are also written into the message text, so each log line carries its tag even
 * when the logcat tag differs.
 */
public interface RGDebugTags {
    // Main Debug all the logs related to Util Plugin
    public String TAG = "RG_Utils_Nat: ";
    // Debug all the log related to the analytics plugin
    public String TAG_RGA = "RG_Analytics_Nat: ";
    public String TAG_PROGRESS_BAR = "RG_ProgressBar_Nat";
    // Debug all the log related to Social Share plugin
    public String TAG_SOCIAL_SHARE = "RG_Social_Share_Nat: ";
    // Debug all the log related to game variables plugin
    public String TAG_GAME_VARIABLES = "RG_GameVariables_Nat: ";
    //Debug all the log related to In App Verification Plugin
    public String TAG_IAP_VERIFICATION = "RG_IAPVerification_Nat: ";
    //Debug all the log related to Asset Bundle plugin
    public String TAG_ASSET_BUNDLE = "RG_AssetBundle_Nat: ";
    //Debug all the log related to Pricing Tool plugin
    public String TAG_PRICING_TOOL = "RG_PricingTool_Nat: ";
    //Debug all the log related to Push Notification plugin
    public String TAG_PUSH_NOTI = "RG_PushNotification_Nat: ";

}
