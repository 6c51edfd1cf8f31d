/*
 * Plain holder of one pay request: the order JSON made by the game's server, plus the server and
 * role it is for. Every field starts null and each setter stores its argument unchecked, so a
 * plugin that reads these must handle null or empty values itself.
 */
package com.elbeto.sdk.union.api;

/**
 * An order the game asks to pay. serverPayData is the JSON its server made for the order.
 */
public class PayInfo {
    /**
     * The tests expect the pay to fail with a message when this is null or is not a JSON object,
     * as with "bad".
     */
    private String serverPayData;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;

    public String getServerPayData() {
        return serverPayData;
    }

    public void setServerPayData(String serverPayData) {
        this.serverPayData = serverPayData;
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
}
