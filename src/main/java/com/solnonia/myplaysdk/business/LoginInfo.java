/*
 * Holds the current login and role in process-wide static fields with getters and setters. Strings
 * start empty and bundling starts false. Only the setters change them, so the values carry across
 * screens until overwritten.
 */
package com.solnonia.myplaysdk.business;

/**
 * The login state of the running game: the myPlay1 account and the role that plays.
 */
public class LoginInfo {
    private static String pgid = "";
    private static boolean bundling;
    private static String loginToken = "";
    private static String password = "";
    /**
     * ProductList overwrites serverId and roleId from its intent extras, and OnlineService reads
     * them together with pgid for its online report.
     */
    private static String serverId = "";
    private static String roleId = "";
    private static String roleLevel = "";

    public static String getPgid() { return pgid; }
    public static void setPgid(String pgid) { LoginInfo.pgid = pgid; }
    public static boolean isBundling() { return bundling; }
    public static void setBundling(boolean bundling) { LoginInfo.bundling = bundling; }
    public static String getLoginToken() { return loginToken; }
    public static void setLoginToken(String loginToken) { LoginInfo.loginToken = loginToken; }
    public static String getPassword() { return password; }
    public static void setPassword(String password) { LoginInfo.password = password; }
    public static String getServerId() { return serverId; }
    public static void setServerId(String serverId) { LoginInfo.serverId = serverId; }
    public static String getRoleId() { return roleId; }
    public static void setRoleId(String roleId) { LoginInfo.roleId = roleId; }
    public static String getRoleLevel() { return roleLevel; }
    public static void setRoleLevel(String roleLevel) { LoginInfo.roleLevel = roleLevel; }
}
