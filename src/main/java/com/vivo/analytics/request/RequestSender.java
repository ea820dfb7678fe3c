/*
 * Declares the send contract and combinable gzip and AES flag bits.
 */
package com.vivo.analytics.request;

import java.util.HashMap;

public interface RequestSender {
    int GZIP_MODE = 0x01;//1
    int AES_MODE = 0x02;//2

    void request(String appId, String path, HashMap<String, String> values,int flags);
}
