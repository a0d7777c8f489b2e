/*
 * Plain holder for three base domains, one each for API calls, files and H5 pages. Its setters
 * store the values with no checks.
 */
package com.core.bean;

/**
 * 域名配置：API、文件和H5域名
 */
public class DomainBean {
    private String apiDomain;
    private String fileDomain;
    private String h5Domain;

    public String getApiDomain() {
        return apiDomain;
    }

    public void setApiDomain(String apiDomain) {
        this.apiDomain = apiDomain;
    }

    public String getFileDomain() {
        return fileDomain;
    }

    public void setFileDomain(String fileDomain) {
        this.fileDomain = fileDomain;
    }

    public String getH5Domain() {
        return h5Domain;
    }

    public void setH5Domain(String h5Domain) {
        this.h5Domain = h5Domain;
    }
}
