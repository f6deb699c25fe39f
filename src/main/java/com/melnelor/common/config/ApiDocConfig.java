/*
 * Holds API documentation settings bound from configuration properties under the dist.api-doc
 * prefix: a title, description, version, and contact name, email and URL. Each field is a plain
 * getter and setter pair filled by Spring's property binding. Nothing here checks or defaults the
 * values, so any property left unset stays null.
 */
package com.melnelor.common.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * API文档配置
 */
@ConfigurationProperties(prefix = "dist.api-doc")
public class ApiDocConfig {
    /**
     * Relaxed binding maps property names to these fields, e.g. dist.api-doc.contact-email fills
     * contactEmail.
     */
    private String title;
    private String desc;
    private String version;
    private String contactName;
    private String contactEmail;
    private String contactUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }
}
