/*
 * Plain holder of the role the game reports: the kind of event in type, the server, and the role's
 * id, name, level and power. Every field is a string that starts null, and each setter stores its
 * value as given, so empty or missing values reach the plugin unchanged.
 */
package com.elbeto.sdk.union.api;

/**
 * The game's role, reported on entering a server, creating a role or levelling up (type).
 */
public class RoleInfo {
    private String type;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * Level and power are text, not numbers, so no range or format is checked here.
     */
    private String roleLevel;
    private String rolePower;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRolePower() {
        return rolePower;
    }

    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }
}
