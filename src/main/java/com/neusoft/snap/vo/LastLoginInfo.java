package com.neusoft.snap.vo;

/**
 * The last login: the user, the password and whether to log in automatically.
 */
public class LastLoginInfo {
    private String username;
    private String password;
    private boolean autoLogin;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
