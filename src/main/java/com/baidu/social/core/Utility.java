/*
 * Static helpers for a social sharing client: a network check, form-encoded HTTP calls to the
 * share and OAuth endpoints, multipart image uploads, query string encoding and decoding, short
 * dialogs, dp/px conversion, text length counting, lookups from platform type or display name to
 * icon names, installed-app checks that gate single sign-on, and a user-info fetch.
 * initPlatformsConfig fills the shared supportPlatforms list from an asset file, and
 * isCheckMediaType, getSupportPlatforms and getTypeByPos read that list, so it should run first.
 * openUrl and the two upload senders share getURLConnection or makeHttpConnection, the multipart
 * prefix and postfix builders, and read(). getUserInfo sends its request through openUrl and
 * reports the parsed JSON to a listener.
 */
package com.baidu.social.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members and static state, so every caller in the process sees the same
 * platform list and SSO flags.
 */
public class Utility {
    /**
     * Endpoint constants. Of these, only USERINFO_URL and AUTH_URL are used here, by getUserInfo
     * and getAuthUrlWithShareType.
     */
    public static final String AUTH_URL = "https://openapi.baidu.com/social/oauth/2.0/authorize";
    public static final String TOKEN_URL = "https://openapi.baidu.com/social/oauth/2.0/token";
    public static final String SHARE_URL = "https://openapi.baidu.com/social/api/2.0/share";
    public static final String UPLOAD_URL = "https://openapi.baidu.com/social/api/2.0/share/upload";
    public static final String USERINFO_URL = "https://openapi.baidu.com/social/api/2.0/user/info";
    public static final String URL_SUCCESS = "https://openapi.baidu.com/social/oauth/2.0/receiver";
    public static final String SHARE_BATCH_URL = "https://openapi.baidu.com/social/api/2.0/share_batch";
    public static final String SHARE_BATCH_UPLOAD = "https://openapi.baidu.com/social/api/2.0/share_batch/upload";
    public static final String ERROR_URL = "http://openapi.baidu.com/social/oauth/2.0/error";
    public static final String BIND_URL = "https://openapi.baidu.com/social/api/2.0/user/bind";
    public static final String UNBIND_URL = "https://openapi.baidu.com/social/api/2.0/user/unbind";
    public static final String STATUS_URL = "https://openapi.baidu.com/social/api/2.0/user/bind_status";
    public static final String GET_BACK_URL = "https://openapi.baidu.com/social/api/2.0/share/back/url";
    public static final String STATIS_URL = "https://openapi.baidu.com/social/api/2.0/share/statistics";
//-----------------------------------------类型--------------------------------------
    public static final String SHARE_TYPE_UNKNOW = "unknow";
    /**
     * These type strings are what the platform list holds, what getAuthUrlWithShareType sends as
     * media_type, and what the icon and logo lookups below match, ignoring case.
     */
    public static final String SHARE_TYPE_SINA_WEIBO = "sinaweibo";
    public static final String SHARE_TYPE_QQ_WEIBO = "qqweibo";
    public static final String SHARE_TYPE_KAIXIN = "kaixin";
    public static final String SHARE_TYPE_QZONE = "qqdenglu";
    public static final String SHARE_TYPE_RENREN = "renren";
    public static final String SHARE_TYPE_BAIDU = "baidu";
    public static final String SHARE_TYPE_WEIXIN = "weixin_session";
    public static final String SHARE_TYPE_WEIXINQUAN = "weixin_timeline";
    public static final String SHARE_TYPE_MAIL = "email";
    public static final String SHARE_TYPE_SMS = "sms";
//-----------------------------------------显示名字--------------------------------------
    public static final String DISPLAY_NAME_SINA_WEIBO = "新浪微博";
    /**
     * Display names map back to type strings in getTypeByDisplayName and
     * getPlatformFromDisplayName. There are none for renren or baidu, so those types can never
     * come out of a name lookup.
     */
    public static final String DISPLAY_NAME_QQ_WEIBO = "腾讯微博";
    public static final String DISPLAY_NAME_KAIXIN = "开心网";
    public static final String DISPLAY_NAME_QZONE = "QQ空间";
    public static final String DISPLAY_NAME_WEIXIN = "微信";
    public static final String DISPLAY_NAME_WEIXINQUAN = "朋友圈";
    public static final String DISPLAY_NAME_MAIL = "邮件";
    public static final String DISPLAY_NAME_SMS = "短信";
//-----------------------------------------分享列表图标--------------------------------------
    public static final String ICON_SINA = "icon_sina";
    /**
     * Icon resource names returned by getIconNameByName and getPlatformIconName for the eight
     * platforms that have display names.
     */
    public static final String ICON_TENCENT = "icon_tencent";
    public static final String ICON_QZONE = "icon_qzone";
    public static final String ICON_KAIXIN = "icon_kaixin";
    public static final String ICON_WEIXIN = "icon_weixin";
    public static final String ICON_WEIXINQUAN = "icon_weixin_timeline";
    public static final String ICON_EMAIL = "icon_email";
    public static final String ICON_SMS = "icon_sms";
//-----------------------------------------编辑界面分享方式icon--------------------------------------
    public static final String LOGO_SINA = "logo_sinaweibo";
    /**
     * Logo names returned by getPlatformLogoName for the same eight platforms.
     */
    public static final String LOGO_TENCENT = "logo_tencentweibo";
    public static final String LOGO_QZONE = "logo_qzone";
    public static final String LOGO_KAIXIN = "logo_kaixin";
    public static final String LOGO_WEIXIN = "logo_weixin";
    public static final String LOGO_WEIXINQUAN = "logo_weixin_timeline";
    public static final String LOGO_EMAIL = "logo_email";
    public static final String LOGO_SMS = "logo_sms";
// --------------------------------------分享方式选择--------------------------------------
    public static final String ICON_SHARE_CHOICE_SINA = "icon_sharechoise_sina";
    /**
     * Each platform has an enabled and a gray icon name, and getShareChoiceIconByType picks
     * between them by its boolean.
     */
    public static final String ICON_SHARE_CHOICE_SINA_DISABLE = "icon_share_sina_gray";

    public static final String ICON_SHARE_CHOICE_TENCENT = "icon_sharechoise_tencent";
    public static final String ICON_SHARE_CHOICE_TENCENT_DISABLE = "icon_tencent_gray";

    public static final String ICON_SHARE_CHOICE_QZONE = "icon_sharechoise_qzone";
    public static final String ICON_SHARE_CHOICE_QZONE_DISABLE = "icon_qzone_gray";

    public static final String ICON_SHARE_CHOICE_KAIXIN = "icon_sharechoise_kaixin";
    public static final String ICON_SHARE_CHOICE_KAIXIN_DISABLE = "icon_kaixin_gray";

    /**
     * For these two platforms the enabled and disabled names are the same string.
     */
    public static final String ICON_SHARE_CHOICE_WEIXIN = "logo_weixin";
    public static final String ICON_SHARE_CHOICE_WEIXIN_DISABLE = "logo_weixin";

    public static final String ICON_SHARE_CHOICE_WEIXINQUAN = "logo_weixin_timeline";
    public static final String ICON_SHARE_CHOICE_WEIXINQUAN_DISABLE = "logo_weixin_timeline";

//-----------------------------------分享界面的布局方案---------------------------
    public static final String SHARE_BOX_STYLE = "box_style";
    /**
     * Layout style keys, not read anywhere in this class.
     */
    public static final String SHARE_THEME_STYLE = "theme_style";
    public static final String SHARE_SIMPLE_STYLE = "simple_style";

    /**
     * Asset read by initPlatformsConfig. When it is absent or has no platform elements, the
     * built-in default list is used.
     */
    private static final String PLATFORM_CONFIG_FILE_NAME = "platforms.xml";
    private static final String SINA_WEIBO_PACKAGE_NAME = "com.sina.weibo";
    private static final String QQ_MOBILE_PACKAGE_NAME = "com.tencent.mobileqq";
    /**
     * A fixed set of types. isCheckMediaType accepts a type only if it appears both here and in
     * supportPlatforms, so a type listed in the asset but not here is still rejected.
     */
    private static final List<String> validPlatformType = Arrays.asList("sinaweibo", "qqweibo",
            "kaixin", "qqdenglu", "renren", "baidu");
    /**
     * Both SSO flags start false, so the SSO checks return false until a setter turns them on.
     */
    private static boolean userEnableWeiboSso = false;
    private static boolean userEnableQQSso = false;
    /**
     * Shared, mutable list of platform type strings in asset order. Entries accumulate across
     * calls to initPlatformsConfig.
     */
    private static ArrayList<String> supportPlatforms = new ArrayList<String>();

    /**
     * 判断网络是否可用
     *
     * @param context
     * @return true: 网络可用
     * false： 网络不可用
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or no active network both give false.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, and the check
            // below covers that case.
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 读取平台配置文件
     *
     * @param context
     */
    public static void initPlatformsConfig(Context context) {
        // Errors while opening or parsing are caught below, so this method never throws. The
        // default list is then filled in if nothing was read.
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(PLATFORM_CONFIG_FILE_NAME);

            // The pull parser walks the XML one event at a time. Only START_TAG events named
            // "platform" are acted on; every other element is skipped.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "utf-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("platform".equals(tag)) {
                        String platform = null;
                        // Steps to the element's content. If it is not a TEXT event, as with an
                        // empty <platform/>, null is added to the list.
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            platform = xpp.getText();
                        }
                        // getText is stored as is, without trimming. For example, "<platform>
                        // renren </platform>" adds " renren ", which then fails the contains()
                        // checks in isCheckMediaType.
                        supportPlatforms.add(platform);
                    }
                }
                // Moves past the event just handled. After a platform's TEXT this lands on its
                // END_TAG, so the loop goes on with the next sibling.
                eventType = xpp.next();
            }

            // The stream is closed only on this success path. When an exception is thrown, control
            // jumps to the catch blocks.
            is.close();
        } catch (UnsupportedEncodingException e) {

        } catch (Exception e) {
            // Any other failure, including a missing asset, is printed and swallowed, and control
            // falls to the default below.
            e.printStackTrace();
        }
        // Default
        if (supportPlatforms.size() == 0) {
            // Defaults apply only when the list is still empty. For example, an asset holding only
            // <platform>sinaweibo</platform> gives a list of just that type, not the six below.
            supportPlatforms.add(SHARE_TYPE_SINA_WEIBO);
            supportPlatforms.add(SHARE_TYPE_QQ_WEIBO);
            supportPlatforms.add(SHARE_TYPE_KAIXIN);
            supportPlatforms.add(SHARE_TYPE_QZONE);
            supportPlatforms.add(SHARE_TYPE_RENREN);
            supportPlatforms.add(SHARE_TYPE_BAIDU);
        }
    }

    // ----------分享开放网络平台代码----------------------
    public static String openUrl(String url, String method, Bundle params) throws BaiduSocialException {
        // The same charset is used in the Content-Type header and to turn the POST body into
        // bytes.
        String charset = "UTF-8";
        String ct = "application/x-www-form-urlencoded;charset=" + charset;
        String rlt = "";

        try {
            HttpURLConnection conn = null;
            // Only the exact string "GET" puts parameters in the query string. Any other method
            // string writes them as the request body.
            if ("GET".equals(method)) {
                conn = getURLConnection(url + "?" + encodeUrl(params), method, ct);
            } else {
                conn = getURLConnection(url, method, ct);
                // encodeUrl gives "k=v&k2=v2". The bytes are written without an explicit close,
                // and getResponseCode below sends the request.
                byte[] content = encodeUrl(params).getBytes(charset);
                OutputStream os = conn.getOutputStream();
                os.write(content);
            }
            //the app success http status
            int httpState = conn.getResponseCode();
            // A non-200 reply is not thrown. The error stream body, empty when there is none, is
            // returned like a normal reply, so callers must look inside it for error fields. Only
            // I/O failures become BaiduSocialException.
            InputStream in = (httpState == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();

            // getErrorStream can be null when the server sent no body, and then rlt stays "".
            if (null != in) {
                rlt = read(in);
            }

        } catch (IOException e) {
            // Only the message is carried over; the original IOException is not attached.
            throw new BaiduSocialException(e.getMessage());
        }
        return rlt;
    }

    /**
     * Shared setup for openUrl. The caller writes the body and reads the reply.
     */
    private static HttpURLConnection getURLConnection(String url, String method, String ct) throws MalformedURLException, IOException {
        URL serverUrl = new URL(url);
        // https connections use the platform's default certificate and host name checks
        HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();

        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Output is enabled even for GET. openUrl only calls getOutputStream on the non-GET
        // branch, so GET requests send no body.
        conn.setDoOutput(true);
        // Only a 30 second connect timeout is set. Reads use the connection's default timeout.
        conn.setConnectTimeout(30 * 1000);

        // Built from the http.agent system property plus the SDK version fields. If the property
        // is unset, string concatenation puts the text "null" at the front.
        String userAgent = System.getProperties().getProperty("http.agent") + " BaiduSocialSDK " + " os: "
                + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Content-Type", ct);
        conn.setRequestProperty("Connection", "Keep-Alive");

        return conn;
    }


    /**
     * Setup for both multipart uploads. Any exception during setup is swallowed and null is
     * returned, so both callers check for null before using the result.
     */
    private static HttpURLConnection makeHttpConnection(String url, String boundaryInfo) {
        HttpURLConnection conn = null;
        try {
            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();
            conn.setConnectTimeout(30 * 1000);
            // The upload waits up to 30 seconds to connect and 60 seconds for each read.
            conn.setReadTimeout(60 * 1000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "com.baidu.sharesdk");
            // The header declares boundary "--" + boundaryInfo. The body then writes each
            // delimiter as "--" plus that boundary, that is "----" + boundaryInfo. For example,
            // boundaryInfo "123" gives a header boundary of "--123", part lines "----123", and a
            // closing line "----123--".
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--"
                    + boundaryInfo);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-Transfer-Encoding", "binary");
        } catch (Exception e) {

        }

        return conn;
    }


    /**
     * Builds the two part headers that go before the file bytes: a "Filename" text field holding
     * fileName, then the "pic" file part header. It ends with a blank line, so the raw bytes
     * written next are the part's content.
     */
    private static StringBuffer createHttpConnectionPrefix(String fileName,
                                                           String boundaryInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append("----").append(boundaryInfo).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"Filename\"").append(
                "\r\n");
        sb.append("\r\n");
        sb.append(fileName).append("\r\n");
        sb.append("----").append(boundaryInfo).append("\r\n");

        sb.append("Content-Disposition: form-data; name=\"pic\"; filename=\"")
                .append(fileName).append("\"\r\n");
        sb.append("Content-Type: application/octet-stream").append("\r\n");
        sb.append("\r\n");

        return sb;
    }

    /**
     * The CRLF closes the file part's content, and the trailing "--" marks the last delimiter of
     * the multipart body.
     */
    private static StringBuffer createHttpConnectionPostfix(String boundaryInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n");
        sb.append("----").append(boundaryInfo).append("--");

        return sb;
    }
    /**
     * Sends a picture either from a local file path ("local_uri") or from raw bytes ("pic"). The
     * path wins whenever it is non-empty; the byte array is used only when local_uri is empty. The
     * remaining params go into the query string.
     */
    public static String uploadPic(String url, Bundle params) throws BaiduSocialException {
        String rlt = "";
        String fileName = params.getString("local_uri");
        byte[] data = params.getByteArray("pic");
        // If local_uri is set but the file does not exist, nothing is sent and "" is returned,
        // even when "pic" bytes are present.
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                // Removed before encoding so the local path does not appear in the query string.
                // The Bundle passed in is changed.
                params.remove("local_uri");
                rlt = sendNetworkRequestWithFileName(url + "?" + encodeUrl(params), fileName);
            }
        } else {
            if (data != null && data.length > 0) {
                // The byte array is taken out before encodeUrl so it is not placed in the query
                // string. This also changes the caller's Bundle.
                params.remove("pic");
                rlt = sendNetworkRequestWithData(url + "?" + encodeUrl(params), data);
            }
        }
        return rlt;
    }


    /**
     * Streams a file as the "pic" part. It returns the reply body (error body included), or ""
     * when the name is empty or no connection could be made. Failures become BaiduSocialException.
     */
    private static String sendNetworkRequestWithFileName(String url, String fileName) throws BaiduSocialException {
        String rlt = "";

        try {
            if (!TextUtils.isEmpty(fileName)) {
                File file = new File(fileName);
                BaiduSocialLogger.d("SocialShare", "upload file name " + fileName);

                // The current time in milliseconds serves as the multipart boundary, and the same
                // value is passed to the header and both body builders.
                String boundaryInfo = String.valueOf(System.currentTimeMillis());

                HttpURLConnection conn = makeHttpConnection(url, boundaryInfo);
                if (null != conn) {
                    //create http post head
                    StringBuffer sbPrefix = createHttpConnectionPrefix(fileName, boundaryInfo);
                    byte[] prefixData = sbPrefix.toString().getBytes();

                    byte[] postfixData = createHttpConnectionPostfix(boundaryInfo)
                            .toString().getBytes();

                    // The exact body size. For example, a 200 byte prefix, 20 byte postfix and
                    // 250,000 byte file give 250,220, which is then sent as Content-Length.
                    long totalLength = prefixData.length + postfixData.length
                            + file.length();

                    conn.setRequestProperty("Content-Length", String.valueOf(totalLength));
                    // Fixed-length streaming makes the connection expect exactly totalLength
                    // bytes, so the prefix, file and postfix written below must add up to it. The
                    // value is cast to int.
                    conn.setFixedLengthStreamingMode((int) totalLength);

                    RandomAccessFile rFile = null;
                    OutputStream out = null;
                    InputStream in = null;
                    try {
                        out = conn.getOutputStream();
                        if (null != out) {
                            // Opened read-only, so the loop can seek to each chunk's offset.
                            rFile = new RandomAccessFile(file, "r");

                            out.write(prefixData);
                            //read file buffer 100KB ,commit http conn post 100KB if done then read or write
                            long totalBytes = file.length();
                            // Chunk size is 100 KB, 102,400 bytes. Writing and flushing per chunk
                            // keeps at most one chunk of the file in memory.
                            int iBufSize = 100 * 1024;//100K
                            long lReadSize = 0; //read file size
                            byte[] tmpData = new byte[iBufSize];//tmp buf

                            //read file
                            while (lReadSize < totalBytes) {
                                // Shrinks only the final chunk. For example, a 250,000 byte file
                                // reads 102,400, then 102,400, then 45,200, and the buffer is
                                // reallocated to 45,200 for that last pass.
                                iBufSize = iBufSize + lReadSize > totalBytes ? (int) (totalBytes - lReadSize) : iBufSize;
                                if (iBufSize < tmpData.length) {
                                    tmpData = new byte[iBufSize];
                                }
                                // Seeks explicitly to lReadSize before each read, so every chunk
                                // starts where the previous write ended.
                                rFile.seek(lReadSize);
                                rFile.read(tmpData);

                                out.write(tmpData, 0, iBufSize);
                                out.flush();

                                lReadSize += iBufSize;
                            }
                            BaiduSocialLogger.d("SocialShare", "file read success");

                            //closing boundary
                            out.write(postfixData);
                            out.flush();
                            BaiduSocialLogger.d("SocialShare", "file data flush success");

                            // Reading the response code completes the request. A 200 reads the
                            // normal stream; any other code reads the error stream, which may be
                            // null.
                            int httpResponseCode = conn.getResponseCode(); //http response code
                            BaiduSocialLogger.d("SocialShare", "get response code " + httpResponseCode);

                            in = httpResponseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();

                            if (null != in) {
                                rlt = read(in);
                            }

                        }
                    } catch (Exception e) {
                        // Any failure while writing or reading is rethrown with its message. The
                        // finally block closes the file, output and input streams in either case.
                        throw new BaiduSocialException(e.getMessage());
                    } finally {
                        if (null != rFile) {
                            rFile.close();
                        }

                        if (null != out) {
                            out.close();
                        }

                        if (null != in) {
                            in.close();
                        }

                    }

                }

            }
        } catch (Exception e) {
            throw new BaiduSocialException(e.getMessage());
        }

        // Stays "" when the file name is empty, the connection could not be made, or there was no
        // output stream.
        return rlt;
    }


    /**
     * Same multipart exchange as the file variant, but it writes the whole byte array at once and
     * uses a fixed part file name. uploadPic calls it only with a non-null, non-empty array.
     */
    private static String sendNetworkRequestWithData(String url, byte[] imageData) throws BaiduSocialException {
        String rlt = "";

        try {
            // An empty array sends nothing and returns "".
            if (imageData.length > 0) {
                BaiduSocialLogger.d("SocialShare", "upload image data length" + imageData.length);

                String boundaryInfo = String.valueOf(System.currentTimeMillis());

                HttpURLConnection conn = makeHttpConnection(url, boundaryInfo);
                if (null != conn) {
                    // The fixed name "rawimage.png" is sent both in the Filename field and as the
                    // part's filename, whatever the real image format.
                    StringBuffer sbPrefix = createHttpConnectionPrefix("rawimage.png", boundaryInfo);
                    byte[] prefixData = sbPrefix.toString().getBytes();

                    byte[] postfixData = createHttpConnectionPostfix(boundaryInfo).toString().getBytes();

                    long totalLength = prefixData.length + postfixData.length
                            + imageData.length;
                    conn.setRequestProperty("Content-Length", String.valueOf(totalLength));
                    conn.setFixedLengthStreamingMode((int) totalLength);

                    OutputStream out = null;
                    InputStream in = null;

                    try {
                        out = conn.getOutputStream();

                        if (null != out) {
                            BaiduSocialLogger.d("SocialShare", "start write image data");
                            // Prefix, image bytes and postfix add up to totalLength, which
                            // fixed-length streaming mode requires.
                            out.write(prefixData);
                            out.write(imageData);

                            out.write(postfixData);

                            BaiduSocialLogger.d("SocialShare", "start to flush image data");

                            out.flush();

                            BaiduSocialLogger.d("SocialShare", "flush image data success");

                            // As in the file upload, this call finishes the request. A non-200
                            // reply's error body is returned rather than thrown.
                            int responseCode = conn.getResponseCode();

                            BaiduSocialLogger.d("SocialShare", "get network response code " + responseCode);
                            in = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                            if (null != in) {
                                rlt = read(in);
                            }
                        }
                    } catch (Exception e) {
                        throw new BaiduSocialException(e.getMessage());
                    } finally {
                        if (null != out) {
                            out.close();
                        }

                        if (null != in) {
                            in.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BaiduSocialException(e.getMessage());
        }

        return rlt;
    }

    /**
     * Merges the query and fragment parameters of a URL into one Bundle. A malformed URL gives an
     * empty Bundle. A missing query or fragment is null and adds nothing.
     */
    public static Bundle parseUrl(String url) {
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            // The fragment is merged last, so its keys replace the same keys from the query. For
            // example, query "a=1" and fragment "access_token=t&a=2" give a=2 and access_token=t.
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        // A null string gives an empty Bundle. Pairs are split on "&" and then on "=", and both
        // key and value are URL-decoded. A key with no value gets "".
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                // Only the first two pieces of each split are used. For example, "k=a=b" stores k
                // → "a".
                String v[] = parameter.split("=");
                // A repeated key keeps its last value, because putString overwrites.
                // URLDecoder.decode(String) uses the platform default charset.
                params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder
                        .decode(v[1]) : "");
            }
        }
        return params;
    }

    /**
     * Builds "key=value" pairs joined by "&", with each value URL-encoded. A null Bundle gives "".
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Pairs follow the Bundle's keySet order, which is not guaranteed to match insertion
        // order.
        for (String key : parameters.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            String parameter = parameters.getString(key);
            // Only non-empty string values are written. getString gives null for a missing or
            // non-String value, and those write no pair.
            if (!TextUtils.isEmpty(parameter))
                sb.append(key + "=" + URLEncoder.encode(parameter ));
        }
        return sb.toString();
    }

    /**
     * Reads the whole reply as text and closes the stream. This is how openUrl and both upload
     * senders turn a response into a string.
     */
    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // No charset is given, so bytes are decoded with the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
        // readLine drops line terminators, so lines are joined with nothing between them. For
        // example, "a\nb" becomes "ab".
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * The dialog's one button has no listener, so pressing it just dismisses the dialog.
     */
    public static void showAlert(Context context, String title, String text) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setPositiveButton("确定", null);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertBuilder.setMessage(text);
        alertBuilder.show();
    }

    /**
     * A message-only dialog with no buttons. The user can close it by touching outside, and it
     * closes itself after one second.
     */
    public static void showAlert(Context context, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The task cancels its own Timer after dismissing, so the timer thread ends after this one
        // run.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                dialog.dismiss();
                t.cancel();
            }
        }, 1000);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dip2px(Context context, float dpValue) {
        // density is the device's pixels-per-dp factor.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest integer. For
        // example, 11dp at density 1.5 gives 16.5 + 0.5 = 17.0, so 17.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        // For example, 100px at density 1.5 gives 66.67 + 0.5 = 67.17, so 67.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Counts text length where ASCII characters 1 to 126 count as half and every other char counts
     * as one, then rounds half up.
     */
    public static long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int ch = c.charAt(i);
            // For example, "abc" gives 1.5, which rounds to 2. "ab" plus one CJK char gives 0.5 +
            // 0.5 + 1 = 2.
            if (ch > 0 && ch < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        // Math.round rounds .5 up, so an odd number of ASCII characters adds one.
        return Math.round(len);

    }

    /**
     * Builds the authorize URL for one platform type with the app key as client_id.
     */
    public static String getAuthUrlWithShareType(String appkey, String type){
        Bundle params = new Bundle();
        params.putString("client_id", appkey);
        params.putString("media_type", type);
        // Asks for a token response with redirect "oob" and a mobile display. The query order
        // follows encodeUrl's keySet order.
        params.putString("redirect_uri", "oob");
        params.putString("response_type", "token");
        params.putString("display", "mobile");
        params.putString("client_type", "android");
        return AUTH_URL + "?" + Utility.encodeUrl(params);
    }

    /**
     * Joins the stored access tokens of the given types with commas, skipping types with no stored
     * token. For example, types a, b, c where b has none give "ta,tc".
     */
    public static String getTokenList(Context context, String[] platform) {
        String tokenList = "";
        BaiduAccessTokenHelper tokenHelper = new BaiduAccessTokenHelper(context);
        // An empty array, or one where no type has a token, gives "".
        if (platform.length > 0) {
            for (String type : platform) {
                BaiduAccessTokenHelper.Access2Token token = tokenHelper.getAccessToken(type);
                if (token != null) {
                    tokenList += token.getAccess_token();
                    tokenList += ",";
                }
            }
            // Removes the trailing comma left after the last token.
            tokenList = "".equals(tokenList) ? tokenList : tokenList.substring(0,
                    tokenList.length() - 1);
        }

        return tokenList;
    }

    /**
     * Accepts a type only if it is non-empty and listed in both validPlatformType and
     * supportPlatforms. The comparison is case-sensitive.
     */
    public static boolean isCheckMediaType(String type) {
        if (type == null || "".equals(type)) {
            return false;
        }

        if (!validPlatformType.contains(type)) {
            return false;
        }

        // This depends on supportPlatforms, so until initPlatformsConfig has run every type is
        // rejected here.
        if (!supportPlatforms.contains(type)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the shared list itself, so changes made by a caller are seen by every other method
     * that reads it.
     */
    public static ArrayList<String> getSupportPlatforms() {
        return supportPlatforms;
    }

    /**
     * Maps a list position to its type. Any position at or past the end gives "unknow"; pos must
     * not be negative.
     */
    public static String getTypeByPos(int pos) {
        if (pos >= supportPlatforms.size()) {
            return SHARE_TYPE_UNKNOW;
        }

        return supportPlatforms.get(pos);
    }

    /**
     * Case-insensitive match from display name to type. An empty, null or unknown name gives null.
     */
    public static String getTypeByDisplayName(String name) {
        String type = null;
    	if(!TextUtils.isEmpty(name)){
    		if (name.equalsIgnoreCase(DISPLAY_NAME_SINA_WEIBO)) {
    			type = SHARE_TYPE_SINA_WEIBO;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_QQ_WEIBO)) {
    			type = SHARE_TYPE_QQ_WEIBO;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_QZONE)) {
    			type = SHARE_TYPE_QZONE;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_KAIXIN)) {
    			type = SHARE_TYPE_KAIXIN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_WEIXIN)) {
    			type = SHARE_TYPE_WEIXIN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_WEIXINQUAN)) {
    			type = SHARE_TYPE_WEIXINQUAN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_MAIL)) {
    			type = SHARE_TYPE_MAIL;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_SMS)) {
    			type = SHARE_TYPE_SMS;
    		}
    	}

        return type;
    }

    /**
     * Same matching as getTypeByDisplayName, but it returns the list icon name. Empty or unknown
     * names give null.
     */
    public static String getIconNameByName(String name) {
    	String iconName = null;
    	if(!TextUtils.isEmpty(name)) {
    		if (name.equalsIgnoreCase(DISPLAY_NAME_SINA_WEIBO)) {
    			iconName = ICON_SINA;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_QQ_WEIBO)) {
    			iconName = ICON_TENCENT;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_QZONE)) {
    			iconName = ICON_QZONE;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_KAIXIN)) {
    			iconName = ICON_KAIXIN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_WEIXIN)) {
    			iconName = ICON_WEIXIN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_WEIXINQUAN)) {
    			iconName = ICON_WEIXINQUAN;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_MAIL)) {
    			iconName = ICON_EMAIL;
    		} else if(name.equalsIgnoreCase(DISPLAY_NAME_SMS)) {
    			iconName = ICON_SMS;
    		}
    	}
    	
    	return iconName;
    }

    /**
     * type must not be null. Any string other than the four listed, including unknown types,
     * returns true.
     */
    public static boolean isBaiduPlatformSupport(String type) {
        // 微信、朋友圈、邮件、短信不经过百度平台
        if (type.equalsIgnoreCase(SHARE_TYPE_WEIXIN)
                || type.equalsIgnoreCase(SHARE_TYPE_WEIXINQUAN)
                || type.equalsIgnoreCase(SHARE_TYPE_MAIL)
                || type.equalsIgnoreCase(SHARE_TYPE_SMS)) {
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive. renren, baidu and unknown types give null.
     */
    public static String getPlatformIconName(String platform) {
        String icon = null;

        if (!TextUtils.isEmpty(platform)) {
            if (platform.equalsIgnoreCase(SHARE_TYPE_SINA_WEIBO)) {
                icon = ICON_SINA;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_QQ_WEIBO)) {
                icon = ICON_TENCENT;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_QZONE)) {
                icon = ICON_QZONE;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_KAIXIN)) {
                icon = ICON_KAIXIN;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_WEIXIN)) {
                icon = ICON_WEIXIN;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_WEIXINQUAN)) {
                icon = ICON_WEIXINQUAN;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_MAIL)) {
                icon = ICON_EMAIL;
            } else if (platform.equalsIgnoreCase(SHARE_TYPE_SMS)) {
                icon = ICON_SMS;
            }
        }

        return icon;
    }

    //当前平台的分享界面logo
    public static String getPlatformLogoName(String platform) {
        // Same platforms as getPlatformIconName, but it returns the logo resource name. Others
        // give null.
        String logo = null; 
        
        if(!TextUtils.isEmpty(platform)) {
	        if (platform.equalsIgnoreCase(SHARE_TYPE_SINA_WEIBO)) {
	        	logo = LOGO_SINA;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_QQ_WEIBO)) {
	        	logo = LOGO_TENCENT;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_QZONE)) {
	        	logo = LOGO_QZONE;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_KAIXIN)) {
	        	logo = LOGO_KAIXIN;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_WEIXIN)) {
	        	logo = LOGO_WEIXIN;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_WEIXINQUAN)) {
	        	logo = LOGO_WEIXINQUAN;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_MAIL)) {
	        	logo = LOGO_EMAIL;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_SMS)) {
	        	logo = LOGO_SMS;
	        }
        }

        return logo;
    }

    /**
     * Only the four platforms with share-choice icons give a name; every other input, including
     * the branch with no body below, gives null.
     */
    public static String getShareChoiceIconByType(String platform, boolean isEnable) {
    	String icon = null;
    	
    	if(!TextUtils.isEmpty(platform)) {
	        if (platform.equalsIgnoreCase(SHARE_TYPE_SINA_WEIBO)) {
	            // isEnable chooses between the normal and gray icon.
	            icon = isEnable ? ICON_SHARE_CHOICE_SINA : ICON_SHARE_CHOICE_SINA_DISABLE;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_QQ_WEIBO)) {
	            icon = isEnable ? ICON_SHARE_CHOICE_TENCENT : ICON_SHARE_CHOICE_TENCENT_DISABLE;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_QZONE)) {
	            icon = isEnable ? ICON_SHARE_CHOICE_QZONE : ICON_SHARE_CHOICE_QZONE_DISABLE;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_KAIXIN)) {
	            icon = isEnable ? ICON_SHARE_CHOICE_KAIXIN : ICON_SHARE_CHOICE_KAIXIN_DISABLE;
	        } else if (platform.equalsIgnoreCase(SHARE_TYPE_WEIXIN)
	                || platform.equalsIgnoreCase(SHARE_TYPE_WEIXINQUAN)
	                || platform.equalsIgnoreCase(SHARE_TYPE_MAIL)
	                || platform.equalsIgnoreCase(SHARE_TYPE_SMS)) {
	            // no share-choice icon for these platforms
	        }
    	}

        return icon;
    }

    /**
     * Unlike getTypeByDisplayName, this uses exact, case-sensitive equals and has no empty check.
     * displayName must not be null.
     */
    public static String getPlatformFromDisplayName(String displayName) {
        String platform = null;

        if (displayName.equals(DISPLAY_NAME_SINA_WEIBO)) {
            platform = SHARE_TYPE_SINA_WEIBO;
        } else if (displayName.equals(DISPLAY_NAME_QZONE)) {
            platform = SHARE_TYPE_QZONE;
        } else if (displayName.equals(DISPLAY_NAME_QQ_WEIBO)) {
            platform = SHARE_TYPE_QQ_WEIBO;
        } else if (displayName.equals(DISPLAY_NAME_KAIXIN)) {
            platform = SHARE_TYPE_KAIXIN;
        } else if (displayName.equals(DISPLAY_NAME_WEIXIN)) {
            platform = SHARE_TYPE_WEIXIN;
        } else if (displayName.equals(DISPLAY_NAME_WEIXINQUAN)) {
            platform = SHARE_TYPE_WEIXINQUAN;
        } else if (displayName.equals(DISPLAY_NAME_MAIL)) {
            platform = SHARE_TYPE_MAIL;
        } else if (displayName.equals(DISPLAY_NAME_SMS)) {
            platform = SHARE_TYPE_SMS;
        }

        return platform;
    }

    /**
     * A null or empty package name gives false without asking the PackageManager.
     */
    public static boolean checkApkExist(Context ctx, String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }

        try {
            // NameNotFoundException means not installed. The flag also finds apps uninstalled with
            // their data kept.
            ctx.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only if the user flag is on and the package named by SINA_WEIBO_PACKAGE_NAME is
     * installed with major version 3 or higher.
     */
    public static boolean checkSinaSSOSupport(Context context) {
        // The flag is checked first, so with SSO off no package scan takes place.
        if (!userEnableWeiboSso) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // Walks every installed package to find the one whose name matches, ignoring case.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pkgInfo : packages) {
            if (pkgInfo.packageName.equalsIgnoreCase(SINA_WEIBO_PACKAGE_NAME)) {
                String version = pkgInfo.versionName;
                String[] vers = version.split("\\.");
                // Uses only the first dot-separated segment. For example, "3.2.1" gives 3, so
                // true; "2.9" gives 2, so false.
                if ((vers.length > 0) && (Integer.parseInt(vers[0]) >= 3)) {
                    return true;
                } else {
                    // Once the package is found, an old version ends the search with false.
                    break;
                }
            }
        }
        return false;
    }

    // 默认关闭了qq 的sso授权登录
    public static boolean checkTencentSSOSupport(Context context) {
        // True only if the QQ flag is on and QQ_MOBILE_PACKAGE_NAME is installed at version 4.1 or
        // higher.
        if (!userEnableQQSso) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pkgInfo : packages) {
            if (pkgInfo.packageName.equalsIgnoreCase(QQ_MOBILE_PACKAGE_NAME)) {
                String version = pkgInfo.versionName;
                String[] vers = version.split("\\.");
                // Needs at least three segments. For example, "4.1.0" gives true, "5.0.0" gives
                // true, "4.0.9" gives false, and "4.1" gives false because it has only two
                // segments.
                if ((vers.length > 2) && (Integer.parseInt(vers[0]) > 4 || Integer.parseInt(vers[0]) == 4 && Integer.parseInt(vers[1]) >= 1)) {
                    return true;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Turns checkSinaSSOSupport on or off for the whole process.
     */
    public static void setWeiboSsoEnable(boolean isEnable) {
        userEnableWeiboSso = isEnable;
    }

    public static boolean getWeiboSsoState() {
        return userEnableWeiboSso;
    }

    /**
     * Turns checkTencentSSOSupport on or off for the whole process.
     */
    public static void setQQSsoEnable(boolean isEnable) {
        userEnableQQSso = isEnable;
    }

    public static boolean getQQSsoState() {
        return userEnableQQSso;
    }

    /**
     * Set difference: the items of s1 not in s2, in first-seen order, with duplicates removed. For
     * example, {a,b,a,c} minus {b,d} gives {a,c}.
     */
    public static String[] minus(String[] s1, String[] s2) {
        List<String> l = new LinkedList<String>();
        // contains() skips repeats, so each value from s1 is kept once.
        for (String s : s1) {
            if (!l.contains(s)) {
                l.add(s);
            }
        }
        // Each value is stored once, so a single remove() takes it out completely.
        for (String s : s2) {
            if (l.contains(s)) {
                l.remove(s);
            }
        }
        // Passing a zero-length array makes toArray allocate a new array of the right size.
        return l.toArray(new String[0]);
    }

    /**
     * Only ORIENTATION_LANDSCAPE gives false. Any other value, including undefined, counts as
     * portrait.
     */
    public static boolean isPortraitOritation(Context context) {
    	int orientation = context.getResources().getConfiguration().orientation;
    	boolean isPort = true;
    	
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {  
    		isPort = false;
    	} else if (orientation == Configuration.ORIENTATION_PORTRAIT) { 
    		isPort = true;
    	}

    	return isPort;
    }
    
    // converts \\uXXXX and \\t, \\r, \\n, \\f escapes into the characters they stand for
    public static String decodeUnicode(String theString) {
        // x always points at the next unread char, and each charAt(x++) reads one and moves on.
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len;) {
            aChar = theString.charAt(x++);
            if (aChar == '\\') {
                aChar = theString.charAt(x++);
                if (aChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Each digit shifts the total left by 4 bits and adds the digit's
                                // value. For example, "4e2d" builds 0x4, then 0x4e, then 0x4e2,
                                // then 0x4e2d.
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                // Any non-hex char among the four stops decoding with
                                // IllegalArgumentException.
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }

                    }
                    outBuffer.append((char) value);
                } else {
                    // t, r, n and f become control characters. Any other escaped char, such as a
                    // backslash or a quote, is kept as itself without the leading backslash.
                    if (aChar == 't') {
						aChar = '\t';
					} else if (aChar == 'r') {
						aChar = '\r';
					} else if (aChar == 'n') {
						aChar = '\n';
					} else if (aChar == 'f') {
						aChar = '\f';
					}
                    outBuffer.append(aChar);
                }
            } else {
				outBuffer.append(aChar);
			}
        }
        // Characters not preceded by a backslash are copied unchanged.
        return outBuffer.toString();
    }
    
    /**
     * 获取用户信息
     * 
     * @param values
     * @param listener
     */
    public static void getUserInfo(Bundle values, BaiduSocialListener listener) {
    	// Requires values to hold "access_token"; it is sent again with client_type "android" to
    	// the user-info endpoint.
    	Bundle params = new Bundle();
    	params.putString("access_token", values.getString("access_token"));
    	params.putString("client_type", "android");
    	String ret = "";
		try {
			// A network failure is reported through onError, and the method returns without
			// parsing.
			ret = Utility.openUrl(USERINFO_URL, "POST", params);
		} catch (BaiduSocialException e) {
			e.printStackTrace();
			listener.onError(e);
			return;
		}
    	JSONObject json = null;
		int err = 0;
		String errorMsg = "";
		try {
			// A body that is not a JSON object, including the "" openUrl returns when there is no
			// body, throws JSONException and ends up as error code 100.
			json = new JSONObject(ret);
			// The reply counts as an error only when both error_code and error_msg are present.
			// error_code is read as a string and then parsed as an int.
			if (json.has("error_code") && json.has("error_msg")) {
				err = Integer.parseInt(json.getString("error_code"));
				errorMsg = json.getString("error_msg");
			}
			// On success, the caller's token and expiry are added to the user JSON before it goes
			// to onApiComplete.
			if (err == 0 && "".equals(errorMsg)) {
				// org.json's put with a null value removes the key, so a missing expires_in in
				// values leaves that key out of the result.
				json.put("access_token", values.getString("access_token"));
				json.put("expires_in", values.getString("expires_in"));
				listener.onApiComplete(json.toString());
			} else {
				listener.onError(new BaiduSocialException(err, errorMsg));
			}
		} catch (JSONException e) {
			// Parse failures are reported with the fixed code 100 and the parser's message.
			listener.onError(new BaiduSocialException(100, e.getMessage()));
		}
    }
}
