/*
 * Gathers a snapshot of device, hardware, network and locale values into a JSON object, posts it
 * signed and encrypted over HTTP, and hands the server's decision to a listener. run puts the
 * device id in first, getDeviceInfo adds everything else, and uploadInfo builds the data, ver and
 * sign parameters, encodes them, sends them and decodes the reply. When the reply's status is 200,
 * the listener gets the server's allow flag and token key. For any other status it gets true and
 * an empty token. An HTTP error or an exception reaches the listener not at all. After an upload
 * attempt the identity info is released, and at the end of run the battery receiver is
 * unregistered from configuration.context. That receiver must therefore already be registered on
 * that context.
 */
package com.vivo.security.identity;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.security.Configuration;
import com.vivo.security.MobileAgentManager;
import com.vivo.security.SecurityCipher;
import com.vivo.security.SecuritySignature;
import com.vivo.security.ic.SystemUtils;
import com.vivo.security.ic.VLog;
import com.vivo.security.ic.imei.ImeiUtil;
import com.vivo.security.identity.utils.CPUUtils;
import com.vivo.security.identity.utils.CommonUtils;
import com.vivo.security.identity.utils.Constants;
import com.vivo.security.identity.utils.DateUtils;
import com.vivo.security.identity.utils.DeviceUtils;
import com.vivo.security.identity.utils.LocationUtils;
import com.vivo.security.identity.utils.MemoryUtils;
import com.vivo.security.identity.utils.NetWorkUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadInfoTask implements Runnable {
    /**
     * Chunk size, 8 KiB, used when reading the response body.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Sent as the "ver" parameter and included in the signed parameters.
     */
    private static final String UPLOAD_INTERFACE_VERSION = "1.0";

    private Configuration configuration;
    private IdentityAndUploadInfoManager.IListener mUpdateInfoListener;
    private BatteryReceiver mBatteryReceiver;
    private IdentityInfo mIdentityInfo;
    private UploadInfo mUploadInfo;

    /**
     * Public and not final, so it can be changed before a task runs. The same value is both signed
     * and connected to.
     */
    public static String UPLOAD_URL = "https://upload-host.example/api/rpv1";

    public UploadInfoTask(Configuration configuration, IdentityInfo mIdentityInfo,
            UploadInfo mUploadInfo, BatteryReceiver batteryReceiver, IdentityAndUploadInfoManager.IListener updateInfoListener) {

        this.configuration = configuration;
        this.mIdentityInfo = mIdentityInfo;
        this.mUploadInfo = mUploadInfo;
        this.mBatteryReceiver = batteryReceiver;
        this.mUpdateInfoListener = updateInfoListener;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        try {
            // Uses the stored device id when there is one; otherwise a fixed constant id string is
            // sent.
            if (mUploadInfo != null && !TextUtils.isEmpty(mUploadInfo.deviceId)) {
                data.put(Constants.DEVICE_ID, mUploadInfo.deviceId);
            } else {
                data.put(Constants.DEVICE_ID, "-123456789012345");
            }
            getDeviceInfo(configuration.context, data);
            uploadInfo(data);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "UploadInfoTask run", e);
        } finally {
            // Runs on success and on failure, so the receiver is always unregistered after one
            // run.
            if (mBatteryReceiver != null) {
                configuration.context.unregisterReceiver(mBatteryReceiver);
            }
        }
    }

    /**
     * Writes every value under the short keys from Constants. With org.json, putting a null value
     * removes that key, so a getter that returns null simply leaves its field out.
     */
    private void getDeviceInfo(Context context, JSONObject data) throws JSONException {
        //cpu info
        data.put(Constants.CPU_NAME, CPUUtils.getCpuName());
        data.put(Constants.CPU_MAX_FREQ, CPUUtils.getMaxCpuFreq());
        data.put(Constants.CPU_MIN_FREQ, CPUUtils.getMinCpuFreq());
        data.put(Constants.CPU_CUR_FREQ, CPUUtils.getCurCpuFreq());

        //memory info
        data.put(Constants.SDCARD_TOTAL_SIZE, MemoryUtils.getTotalExternalMemorySize());
        data.put(Constants.SDCARD_FREE_SIZE, MemoryUtils.getAvailableExternalMemorySize());
        data.put(Constants.DISK_TOTAL_SIZE, MemoryUtils.getTotalInternalMemorySize());
        data.put(Constants.DISK_FREE_SIZE, MemoryUtils.getAvailableInternalMemorySize());
        data.put(Constants.MEMORY_TOTAL_SIZE, MemoryUtils.getAllMemory(context));
        data.put(Constants.MEMORY_FREE_SIZE, MemoryUtils.getAvailMemory(context));

        //device info
        data.put(Constants.APP_NAME, DeviceUtils.getAppName(context));
        data.put(Constants.APP_VERSION, DeviceUtils.getAppVersion(context));
        data.put(Constants.SDK_VERSION, SecurityCipher.SDK_VAERSION);
        data.put(Constants.SYS_VERSION, SystemUtils.getSysVersion());
        data.put(Constants.ANDROID_VERSION, DeviceUtils.getBuildVersion());
        data.put(Constants.ANDROID_VER_CODE, DeviceUtils.getBuildVersionCode());
        data.put(Constants.PHONE_BRAND, DeviceUtils.getPhoneBrand());
        data.put(Constants.PHONE_MODEL, DeviceUtils.getPhoneModel());
        data.put(Constants.STARTUP_TOYAL_TIME, DeviceUtils.getStartupTotalTime());
        data.put(Constants.IMEI, CommonUtils.getImei(context));
        data.put(Constants.UFS_ID, ImeiUtil.getUsfid(context));
        data.put(Constants.MAC, DeviceUtils.getLocalMacAddress(context));
        data.put(Constants.SCREEN_RESOLUTION, DeviceUtils.getScreenResolution(context));
        data.put(Constants.SCREEN_DENSITY, DeviceUtils.getScreenDensity(context));
        data.put(Constants.SCREEN_BRIGHT, DeviceUtils.getScreenBrightness(context));

        //net info
        data.put(Constants.NET_TYPE, NetWorkUtils.getNetWorkType(context));
        data.put(Constants.LOCAL_IP, NetWorkUtils.getLocalIpAddress());
       data.put(Constants.IMSI, NetWorkUtils.getImsi(context));
        data.put(Constants.PROVIDERS_NAME, NetWorkUtils.getProvidersName(context));

        //battery value
        if (mBatteryReceiver != null && mBatteryReceiver.batteryPercent != null) {
            data.put(Constants.BATTERY_LEVEL, mBatteryReceiver.batteryPercent);
        }

        //system info
        data.put(Constants.COUNTRY, LocationUtils.getCountry());
        data.put(Constants.LANGUAGE, LocationUtils.getLanguage());
        data.put(Constants.TIMEZONE, LocationUtils.getTimeZone());
        // Adds the device's local time in the yyyyMMddHHmmss form.
        data.put(Constants.CUR_TIME, DateUtils.getCurrentTime());
        VLog.d(MobileAgentManager.TAG, data.toString());
    }

    private void uploadInfo(JSONObject data) {
        HashMap<String,String> params=new HashMap<>();
        try {
            // The JSON is URL-encoded as UTF-8 before signing, so the signature covers the encoded
            // text. If encoding fails, "data" is left out entirely.
            params.put("data", URLEncoder.encode(data.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("ver", UPLOAD_INTERFACE_VERSION);
        try {
            // The signature is computed over the URL plus data and ver, before sign itself is
            // added. All three are then encoded by the cipher.
            params.put("sign", SecuritySignature.getValueForPostRequest(UPLOAD_URL, params));
            SecurityCipher securityCipher = new SecurityCipher(configuration.context);
            Map<String, String> encodedParams = securityCipher.encodeUrlParams(params);
            // The joined parameters become the request body. Their exact byte length feeds
            // setFixedLengthStreamingMode, so the body is sent in one fixed-length stream rather
            // than in chunks.
            byte[] bytes = com.vivo.security.utils.CommonUtils.joinMapString_old(encodedParams,false,true).getBytes("utf-8");
            HttpURLConnection connection = openConnection(new URL(UPLOAD_URL));

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(bytes);
            out.close();

            // Only an HTTP 200 response is read; any other code ends the attempt with just the
            // release in finally.
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                String responseString = inputStreamToString(connection.getInputStream());
                if (!TextUtils.isEmpty(responseString)) {
                    // The body is decrypted before JSON parsing, and the plain text must contain
                    // an integer "status" or getInt throws.
                    String decryString = new SecurityCipher(configuration.context).decodeString(responseString);
                    VLog.d(MobileAgentManager.TAG, "uploadInfo onResponse: " + decryString);
                    JSONObject resp = new JSONObject(decryString);
                    int status = resp.getInt("status");
                    if (status == HttpURLConnection.HTTP_OK) {
                        String tkId = resp.getString(Constants.TOKEN_KEY);
                        // Any nonzero "ar" value allows uploads; for example ar=0 gives false and
                        // ar=1 gives true.
                        boolean allowUpload = resp.getInt(Constants.ALLOW_REPORT) != 0;
                        mUpdateInfoListener.onUpdateInfo(allowUpload, tkId, mIdentityInfo);
                    } else {
                        // A non-200 status inside the payload still reaches the listener, with
                        // uploads allowed and an empty token.
                        mUpdateInfoListener.onUpdateInfo(true, "", mIdentityInfo);
                    }
                }
            }
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "getParams", e);
        } finally {
            // Releases the identity info whenever an upload attempt ends, whether it succeeded,
            // failed or was skipped.
            IdentityInfo.releaseIdentityInfo(mIdentityInfo);
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = createConnection(url);

        // Connecting and reading each time out after 2500 ms. Caching is off so that every upload
        // reaches the server.
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        return connection;
    }

    /**
     * Create an {@link HttpURLConnection} for the specified {@code url}.
     */
    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirect handling follows the process-wide HttpURLConnection default.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        // Reads until the stream reports end of data, then decodes all bytes at once as UTF-8.
        // This way a multi-byte character split across two chunks still decodes correctly.
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            result.write(buffer, 0, length);
        }
        result.flush();
        return new String(result.toByteArray(), "utf-8");
    }
}
