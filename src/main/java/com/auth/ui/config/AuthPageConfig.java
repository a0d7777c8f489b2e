/*
 * Contract for setting up, resuming and releasing a login page's UI configuration.
 */
package com.auth.ui.config;

/**
 * 认证页面配置管理
 */

public interface AuthPageConfig {
    void configAuthPage();

    void onResume();

    void release();


}
