/*
 * Read-only credential model filled by Gson from the response JSON, with the upload target nested
 * under paramMap.
 */
package com.core.oss.bean;

import com.google.gson.annotations.SerializedName;

/**
 * OSS临时凭证，JSON：{accessKeyId, accessKeySecret, securityToken, expiration, paramMap:{OSS:{...}}}
 * expiration为GMT时间，如 2024-01-01T00:00:00Z
 */
public class OSSTokenBean {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;
    private ParamMap paramMap;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public ParamMap getParamMap() {
        return paramMap;
    }

    public static class ParamMap {
        /**
         * Binds the JSON key "OSS" to this field, whose name differs in case.
         */
        @SerializedName("OSS")
        private OSSBean oss;

        public OSSBean getOSS() {
            return oss;
        }
    }
}
