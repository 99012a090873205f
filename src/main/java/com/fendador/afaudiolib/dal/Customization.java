/*
 * Builds a client-branding profile from a JSON response whose "results" object carries a
 * "client_id". Without that object and key, every field keeps its default and hasCustomizations
 * ends false. The constructor reads each optional key into a local with a fallback, then copies it
 * to the public field, turning empty or "null" text into null for most image, feed and ad fields.
 * Two nested objects become key-to-URL maps that keep only entries REST.isValidUrl accepts. Colors
 * go through the three setters, which strip "#" and expand or pad the hex text, and must run
 * primary, then secondary, then background, because each compares against the one set before it.
 */
package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.REST;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customization {
    public static final String TAG = "Customization";

    /**
     * Background value that counts as "no custom background". The constructor skips a raw
     * background equal to it, setBackgroundColor falls back to it, and isDefaultBackground
     * compares against it ignoring case.
     */
    public static final String DEFAULT_BG_COLOR = "E7E7E7";
    /**
     * Stored as the secondary color when the normalized secondary would equal the primary color;
     * it is stored as these six characters, without the "FF" prefix.
     */
    public static final String COLOR_DEFAULT = "FFFFFF";

    /**
     * Stays -1 unless a "results" object with "client_id" is parsed; hasCustomizations is derived
     * from it at the end of the constructor.
     */
    public int clientId = -1;
    public int fullPageAdDuration;
    /**
     * -1 means no skip duration; the constructor also maps any value of zero or below to -1.
     */
    public int fullPageAdSkipDuration = -1;

    public String appTitle;

    public String logoImageUrl;
    public String largeLogoUrl;
    public String backgroundImageUrl;

    public String infoDocumentUrl;

    public String fullPageAdImageUrl;
    public String fullPageAdVideoUrl;
    public String fullPageAdHtml;
    public String fullPageAdHref;
    public String fullPageAdPhone;
    public String fullPageAdEmail;

    public String primaryColor;
    public String secondaryColor;
    public String backgroundColor;

    public String adSpaceRssFeedUrl;

    /**
     * Null unless the response has an "additional_menu_link_urls" object; when present it holds
     * only the name-to-URL pairs that passed REST.isValidUrl.
     */
    public HashMap<String, String> additionalMenuLinks;

    /**
     * Same rule as additionalMenuLinks, filled from the "channel_icons" object.
     */
    public HashMap<String, String> channelIcons;

    /**
     * Assigned once, as the constructor's last step, so it reflects whether a positive client id
     * was stored.
     */
    public final boolean hasCustomizations;

    @Override public String toString() {
        return "Customization{" +
                "clientId=" + clientId +
                ", fullPageAdDuration=" + fullPageAdDuration +
                ", fullPageAdSkipDuration=" + fullPageAdSkipDuration +
                ", appTitle='" + appTitle + '\'' +
                ", logoImageUrl='" + logoImageUrl + '\'' +
                ", largeLogoUrl='" + largeLogoUrl + '\'' +
                ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                ", infoDocumentUrl='" + infoDocumentUrl + '\'' +
                ", fullPageAdImageUrl='" + fullPageAdImageUrl + '\'' +
                ", fullPageAdVideoUrl='" + fullPageAdVideoUrl + '\'' +
                ", fullPageAdHtml='" + fullPageAdHtml + '\'' +
                ", fullPageAdHref='" + fullPageAdHref + '\'' +
                ", fullPageAdPhone='" + fullPageAdPhone + '\'' +
                ", fullPageAdEmail='" + fullPageAdEmail + '\'' +
                ", primaryColor='" + primaryColor + '\'' +
                ", secondaryColor='" + secondaryColor + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", adSpaceRssFeedUrl='" + adSpaceRssFeedUrl + '\'' +
                ", additionalMenuLinks=" + additionalMenuLinks +
                ", channelIcons=" + channelIcons +
                ", hasCustomizations=" + hasCustomizations +
                '}';
    }

    /**
     * A null json, or one without "results.client_id", leaves all defaults in place. A
     * JSONException is caught, so fields assigned before the failing read keep their values.
     */
    public Customization(JSONObject json) {
        if (null != json) {
            try {
                boolean hasResults = json.has("results");
                JSONObject results = null;
                if (hasResults) {
                    //noinspection ConstantConditions
                    results = json.getJSONObject("results");
                }

                if ((null != results) && results.has("client_id")) {
                    // Local copy that shadows the field; only the assignment further down moves it
                    // into this.clientId.
                    int clientId = 0;

                    if (results.has("client_id")) {
                        clientId = results.getInt("client_id");
                    }

                    // The full-page ad duration defaults to 3 when the key is absent.
                    int fullPageAdDuration = 3;
                    if (results.has("full_page_ad_duration")) {
                        fullPageAdDuration = results.getInt("full_page_ad_duration");
                    }

                    int fullPageAdSkipDuration = -1;
                    if (results.has("full_page_ad_skip_duration")) {
                        fullPageAdSkipDuration = results.getInt("full_page_ad_skip_duration");
                    }

                    String appTitle = null;
                    if (results.has("app_title")) {
                        appTitle = results.getString("app_title");
                    }

                    String logoImageUrl = null;
                    if (results.has("logo_image_url")) {
                        logoImageUrl = results.getString("logo_image_url");
                    }

                    String largeLogoUrl = null;
                    if (results.has("large_logo_image_url")) {
                        largeLogoUrl = results.getString("large_logo_image_url");
                    }

                    String backgroundImageUrl = null;
                    if (results.has("background_image_url")) {
                        backgroundImageUrl = results.getString("background_image_url");
                    }

                    String infoDocumentUrl = null;
                    if (results.has("info_document_url")) {
                        infoDocumentUrl = results.getString("info_document_url");
                    }

                    String fullPageAdImageUrl = null;
                    if (results.has("full_page_ad_image_url")) {
                        fullPageAdImageUrl = results.getString("full_page_ad_image_url");
                    }

                    String fullPageAdVideoUrl = null;
                    if (results.has("full_page_ad_video_url")) {
                        fullPageAdVideoUrl = results.getString("full_page_ad_video_url");
                    }

                    String fullPageAdHtml = null;
                    if (results.has("full_page_ad_html")) {
                        fullPageAdHtml = results.getString("full_page_ad_html");
                    }

                    String fullPageAdHref = null;
                    if (results.has("full_page_ad_href")) {
                        fullPageAdHref = results.getString("full_page_ad_href");
                    }

                    String fullPageAdPhone = null;
                    if (results.has("full_page_ad_phone")) {
                        fullPageAdPhone = results.getString("full_page_ad_phone");
                    }

                    String fullPageAdEmail = null;
                    if (results.has("full_page_ad_email")) {
                        fullPageAdEmail = results.getString("full_page_ad_email");
                    }

                    String primaryColor = null;
                    if (results.has("primary_color")) {
                        primaryColor = results.getString("primary_color");
                    }

                    String secondaryColor = null;
                    if (results.has("secondary_color")) {
                        secondaryColor = results.getString("secondary_color");
                    }

                    String backgroundColor = null;
                    if (results.has("background_color")) {
                        backgroundColor = results.getString("background_color");
                    }

                    String adSpaceRssFeedUrl = null;
                    if (results.has("ad_space_rss_feed_url")) {
                        adSpaceRssFeedUrl = results.getString("ad_space_rss_feed_url");
                    }

                    this.clientId = clientId;
                    this.fullPageAdDuration = fullPageAdDuration;
                    // A skip duration of 0 or below is stored as -1, e.g. 0 gives -1 and 5 stays
                    // 5.
                    this.fullPageAdSkipDuration = (fullPageAdSkipDuration <= 0) ? -1 : fullPageAdSkipDuration;
                    this.appTitle = appTitle;
                    // Empty text and the text "null" in any case (e.g. "NULL") become a real null,
                    // so callers only need a null check.
                    this.logoImageUrl = ((null == logoImageUrl) || logoImageUrl.isEmpty() || "null".equalsIgnoreCase(logoImageUrl)) ? null : logoImageUrl;
                    this.largeLogoUrl = ((null == largeLogoUrl) || largeLogoUrl.isEmpty() || "null".equalsIgnoreCase(largeLogoUrl)) ? null : largeLogoUrl;
                    this.backgroundImageUrl = ((null == backgroundImageUrl) || backgroundImageUrl.isEmpty() || "null".equalsIgnoreCase(backgroundImageUrl)) ? null : backgroundImageUrl;
                    this.adSpaceRssFeedUrl = ((null == adSpaceRssFeedUrl) || adSpaceRssFeedUrl.isEmpty() || "null".equalsIgnoreCase(adSpaceRssFeedUrl)) ? null : adSpaceRssFeedUrl;
                    // Unlike the neighbouring URLs, this value and the ad image, href, phone and
                    // email fields below are stored exactly as read, including empty or "null"
                    // text.
                    this.infoDocumentUrl = infoDocumentUrl;
                    this.fullPageAdHtml = ((null == fullPageAdHtml) || fullPageAdHtml.isEmpty() || "null".equalsIgnoreCase(fullPageAdHtml)) ? null : fullPageAdHtml;
                    this.fullPageAdVideoUrl = ((null == fullPageAdVideoUrl) || fullPageAdVideoUrl.isEmpty() || "null".equalsIgnoreCase(fullPageAdVideoUrl)) ? null : fullPageAdVideoUrl;
                    this.fullPageAdImageUrl = fullPageAdImageUrl;
                    this.fullPageAdHref = fullPageAdHref;
                    this.fullPageAdPhone = fullPageAdPhone;
                    this.fullPageAdEmail = fullPageAdEmail;

                    // Nested maps are read only after the scalar fields are assigned, so a parse
                    // error here leaves those scalars and the client id set.
                    JSONObject additionalMenuLinkUrls = null;
                    if (results.has("additional_menu_link_urls")) {
                        additionalMenuLinkUrls = results.getJSONObject("additional_menu_link_urls");
                    }

                    JSONObject channelIcons = null;
                    if (results.has("channel_icons")) {
                        channelIcons = results.getJSONObject("channel_icons");
                    }

                    if (null != additionalMenuLinkUrls) {
                        this.additionalMenuLinks = new HashMap<>();
                        // names() can return null for an object with no keys; the guard below then
                        // leaves an empty map rather than null.
                        JSONArray links = additionalMenuLinkUrls.names();
                        if ((null != links) && (links.length() > 0)) {
                            int count = links.length();
                            for (int idx = 0; idx < count; idx++) {
                                String key = links.getString(idx);
                                String url = additionalMenuLinkUrls.getString(key);
                                // Entries whose value REST.isValidUrl rejects are dropped
                                // silently; the map keeps the JSON key as its key.
                                if (REST.isValidUrl(url)) {
                                    this.additionalMenuLinks.put(key, url);
                                }
                            }
                        }
                    }

                    if (null != channelIcons) {
                        this.channelIcons = new HashMap<>();
                        JSONArray icons = channelIcons.names();
                        if ((null != icons) && (icons.length() > 0)) {
                            int count = icons.length();
                            for (int idx = 0; idx < count; idx++) {
                                String key = icons.getString(idx);
                                String url = channelIcons.getString(key);
                                if (REST.isValidUrl(url)) {
                                    this.channelIcons.put(key, url);
                                }
                            }
                        }
                    }

                    // The primary color must be set before the secondary, because
                    // setSecondaryColorColor compares against this.primaryColor.
                    if ((null != primaryColor) && !primaryColor.isEmpty() && !"null".equalsIgnoreCase(primaryColor)) {
                        this.setPrimaryColor(primaryColor);
                    }

                    // Runs before setBackgroundColor, which compares against this.secondaryColor.
                    if ((null != secondaryColor) && !secondaryColor.isEmpty() && !"null".equalsIgnoreCase(secondaryColor)) {
                        this.setSecondaryColorColor(secondaryColor);
                    }

                    // A raw value equal to DEFAULT_BG_COLOR ignoring case is skipped, so
                    // backgroundColor stays null and isDefaultBackground reports true.
                    if ((null != backgroundColor) && !backgroundColor.isEmpty() && !"null".equalsIgnoreCase(backgroundColor) && !DEFAULT_BG_COLOR.equalsIgnoreCase(backgroundColor)) {
                        this.setBackgroundColor(backgroundColor);
                    }
                }
            } catch (JSONException e) {
                // The error is only printed; construction still completes and hasCustomizations is
                // computed from whatever clientId was stored.
                e.printStackTrace();
            }
        }

        // Uses the field, not the constructor-local clientId, so a missing id (-1) or a parsed 0
        // both give false.
        hasCustomizations = clientId > 0;
    }

    /**
     * Normalizes hex color text. A null color is ignored. "#1A2B3C" gives "FF1A2B3C". A
     * three-character value doubles each digit: "ABC" gives "AABBCC" and then "FFAABBCC". Text
     * longer than eight characters keeps its first eight. Lengths 4, 5 and 7 pass through
     * unchanged.
     */
    public void setPrimaryColor(String color) {
        if (null != color) {
            if (color.startsWith("#")) {
                // replace removes every "#", not just the leading one, e.g. "#A#BC" becomes "ABC"
                // and then expands to "AABBCC".
                color = color.replace("#", "");
            }

            if (3 == color.length()) {
                color = color.replaceAll("(.)", "$1$1");
            }

            if (6 == color.length()) {
                color = "FF" + color;
            }

            if (color.length() > 8) {
                color = color.substring(0, 8);
            }

            this.primaryColor = color;
        }
    }

    /**
     * Normalizes exactly like setPrimaryColor. If the result equals the current primaryColor,
     * COLOR_DEFAULT is stored instead, e.g. primary "FF112233" with input "#112233" gives
     * "FFFFFF".
     */
    public void setSecondaryColorColor(String color) {
        if (null != color) {
            if (color.startsWith("#")) {
                color = color.replace("#", "");
            }

            if (3 == color.length()) {
                color = color.replaceAll("(.)", "$1$1");
            }

            if (6 == color.length()) {
                color = "FF" + color;
            }

            if (color.length() > 8) {
                color = color.substring(0, 8);
            }

            // The comparison is case-sensitive and uses the already normalized primary, so
            // "ff112233" would not match "FF112233".
            if (!color.equals(this.primaryColor)) {
                this.secondaryColor = color;
            } else {
                this.secondaryColor = COLOR_DEFAULT;
            }
        }
    }

    /**
     * Normalizes exactly like setPrimaryColor, then replaces a value equal to the current
     * secondaryColor with DEFAULT_BG_COLOR so background and secondary never match.
     */
    public void setBackgroundColor(String color) {
        if (null != color) {
            if (color.startsWith("#")) {
                color = color.replace("#", "");
            }

            if (3 == color.length()) {
                color = color.replaceAll("(.)", "$1$1");
            }

            if (6 == color.length()) {
                color = "FF" + color;
            }

            if (color.length() > 8) {
                color = color.substring(0, 8);
            }

            // Compares against the normalized secondary, e.g. secondary "FFAABBCC" with input
            // "ABC" gives "FFAABBCC", which matches, so "E7E7E7" is stored.
            if (!color.equals(this.secondaryColor)) {
                this.backgroundColor = color;
            } else {
                this.backgroundColor = DEFAULT_BG_COLOR;
            }
        }
    }

    /**
     * True when no background was set or it equals "E7E7E7" ignoring case. A normalized "FFE7E7E7"
     * does not match, because the comparison is against the six-character form.
     */
    public boolean isDefaultBackground() {
        return ((null == this.backgroundColor) || (DEFAULT_BG_COLOR.equalsIgnoreCase(this.backgroundColor)));
    }

    public boolean hasCustomBackground() {
        return !isDefaultBackground();
    }

    /**
     * Only wraps the constructor; a null json yields an instance with hasCustomizations false.
     */
    public static Customization factory(JSONObject json) {
        return new Customization(json);
    }
}
