/*
 * Two-way translation between configured privilege names and permission strings. The keys are the
 * getValue strings of Privilege.PrivilegeType constants, and the values are fixed permission
 * strings. The realm role manager uses it once ComponentNotifier installs it. Both directions read
 * the same static map, so a pair added there works both ways. The reverse direction depends on no
 * two keys sharing a permission string, which holds for the 56 entries below.
 */
package com.tibco.ep.dtm.configuration.security;

import static com.tibco.ep.dtm.configuration.security.Privilege.PrivilegeType.*;

import com.tibco.ep.security.realm.PermissionMapper;

import java.util.HashMap;
import java.util.Map;

final class ConfigPermissionMapper implements PermissionMapper {

    /**
     * Filled once in the static initializer and only read afterward. If two constants returned the
     * same getValue string, the later put would silently replace the earlier mapping.
     */
    final static Map<String,String> PRIVILEGE_MAPPINGS = new HashMap<>();
    static {
        // Most targets take a domain:action form, and each "all" constant maps to its domain with
        // * as the action. For example, LV_TABLE_ALL maps to table:* and LV_ALERT_ACTION_ALL maps
        // to alertaction:*.
        PRIVILEGE_MAPPINGS.put(ADMIN_RUN_COMMAND.getValue(),          "epadminrun");
        PRIVILEGE_MAPPINGS.put(STREAM_DEQUEUE.getValue(),             "dequeue");
        PRIVILEGE_MAPPINGS.put(STREAM_ENQUEUE.getValue(),             "enqueue");
        PRIVILEGE_MAPPINGS.put(STREAM_STATUS.getValue(),              "status");
        // LV_ALL maps to a bare *. The reverse lookup matches it only as that literal string,
        // never as a pattern.
        PRIVILEGE_MAPPINGS.put(LV_ALL.getValue(),                     "*");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_DELETE_SELF.getValue(),       "alert:deleteSelf");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_LIST_SELF.getValue(),         "alert:listSelf");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_SET_SELF.getValue(),          "alert:setSelf");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_INVOKE_HTTP.getValue(),"alertaction:invokehttp");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ALL.getValue(),               "alert:*");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_DELETE.getValue(),            "alert:delete");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_LIST.getValue(),              "alert:list");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_SET.getValue(),               "alert:set");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_ALL.getValue(),        "alertaction:*");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_DELETE.getValue(),     "alertaction:delete");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_EMAIL.getValue(),      "alertaction:email");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_JAVA.getValue(),       "alertaction:java");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_OSCMD.getValue(),      "alertaction:oscmd");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_PUBLISH.getValue(),    "alertaction:publish");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_SENDTUPLE.getValue(),  "alertaction:sendtuple");
        PRIVILEGE_MAPPINGS.put(LV_ALERT_ACTION_LVPUBLISH.getValue(),  "alertaction:lvpublish");
        PRIVILEGE_MAPPINGS.put(LV_ALERTGROUP_ALL.getValue(),          "alertgroup:*");
        PRIVILEGE_MAPPINGS.put(LV_ALERTGROUP_SET.getValue(),          "alertgroup:set");
        PRIVILEGE_MAPPINGS.put(LV_ALERTGROUP_GET.getValue(),          "alertgroup:get");
        PRIVILEGE_MAPPINGS.put(LV_CLUSTER_MANAGE_ALL.getValue(),      "clustermanage:*");
        PRIVILEGE_MAPPINGS.put(LV_CLUSTER_MANAGE_ALERT.getValue(),    "clustermanage:alert");
        PRIVILEGE_MAPPINGS.put(API_CONNECT.getValue(),                "connect");
        PRIVILEGE_MAPPINGS.put(LV_SHUTDOWN.getValue(),                "shutdown");
        PRIVILEGE_MAPPINGS.put(LV_SESSION_KILL.getValue(),            "session:kill");
        PRIVILEGE_MAPPINGS.put(LV_PUBLISHER_KILL.getValue(),          "publisher:kill");
        PRIVILEGE_MAPPINGS.put(LV_QUERY_KILL.getValue(),              "query:kill");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_ALL.getValue(),               "table:*");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_DELETE.getValue(),            "table:delete");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_LIST.getValue(),              "table:list");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_MANAGE.getValue(),            "table:manage");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_QUERY.getValue(),             "table:query");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_PUBLISH.getValue(),           "table:publish");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_ADD.getValue(),               "table:add");
        PRIVILEGE_MAPPINGS.put(LV_TABLE_REMOVE.getValue(),            "table:remove");
        PRIVILEGE_MAPPINGS.put(LV_TUPLE_ALL.getValue(),               "tuple:*");
        PRIVILEGE_MAPPINGS.put(LV_TUPLE_INFO.getValue(),              "tuple:info");
        PRIVILEGE_MAPPINGS.put(LV_TUPLE_SEND.getValue(),              "tuple:send");
        PRIVILEGE_MAPPINGS.put(LV_SB_STREAMS_INFO.getValue(),         "sbinfo:get");
        PRIVILEGE_MAPPINGS.put(LV_WORKSPACE_ALL.getValue(),           "workspace:*");
        PRIVILEGE_MAPPINGS.put(LV_WORKSPACE_DELETE.getValue(),        "workspace:delete");
        PRIVILEGE_MAPPINGS.put(LV_WORKSPACE_GET.getValue(),           "workspace:get");
        PRIVILEGE_MAPPINGS.put(LV_WORKSPACE_SET.getValue(),           "workspace:set");
        PRIVILEGE_MAPPINGS.put(LV_METADATA_IMPORT.getValue(),         "metadata:import");
        PRIVILEGE_MAPPINGS.put(LV_METADATA_EXPORT.getValue(),         "metadata:export");
        PRIVILEGE_MAPPINGS.put(LV_RLS.getValue(),                     "row:access");
        PRIVILEGE_MAPPINGS.put(LV_RLS_LIST.getValue(),                "rls:list");
        PRIVILEGE_MAPPINGS.put(LV_RLS_LIST_SELF.getValue(),           "rls:listSelf");
        PRIVILEGE_MAPPINGS.put(LVW_CARD_CREATE.getValue(),            "card:create");
        PRIVILEGE_MAPPINGS.put(LVW_DASHBOARD_CREATE.getValue(),       "dashboard:create");
        PRIVILEGE_MAPPINGS.put(LVW_LINKAGE_CREATE.getValue(),         "linkage:create");
        PRIVILEGE_MAPPINGS.put(LVW_PAGE_CREATE.getValue(),            "page:create");
    }

    /**
     * Direct hash lookup. For example, LV_TABLE_QUERY's value yields table:query. An unknown or
     * null privilege yields null, because HashMap.get returns null for an absent key.
     */
    @Override
    public String privilegeToPermission(String privilege) {
        return PRIVILEGE_MAPPINGS.get(privilege);
    }
    
    /**
     * Reverse lookup by linear scan of the 56 entries with exact string equality. For example,
     * alert:list returns LV_ALERT_LIST's value, not LV_ALERT_ALL's, because alert:* is compared as
     * text. A null or unmapped permission matches no entry.
     */
    @Override
    public String permissionToPrivilege(String permission) {
        for (Map.Entry<String, String> ent : PRIVILEGE_MAPPINGS.entrySet()) {
            if (ent.getValue().equals(permission)) {
                return ent.getKey();
            }
        }
        // No entry had that permission string.
        return null;
    }

}
