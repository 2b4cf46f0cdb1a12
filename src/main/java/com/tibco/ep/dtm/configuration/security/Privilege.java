/*
 * Describes one privilege grant: a privilege kind picked from a fixed enumeration, plus an
 * optional resource. getPrivilege reports the kind by the string stored on its enum constant
 * rather than by the constant's Java name.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.PrivilegeConfig;

final class Privilege
    extends Configuration
    implements PrivilegeConfig
{
    /**
     * Each constant carries the string that getPrivilege returns; that string, not the constant
     * name, is what callers of PrivilegeConfig see.
     */
    public enum PrivilegeType {
        ADMIN_RUN_COMMAND       ("AdminRunCommand"),
        API_CONNECT             ("APIConnect"),
        STREAM_ENQUEUE          ("StreamEnqueue"),
        STREAM_DEQUEUE          ("StreamDequeue"),
        STREAM_STATUS           ("StreamStatus"),
        // Live View
        LV_ALL                  ("LiveViewAll"),
        LV_SHUTDOWN             ("LiveViewShutdown"),
        LV_PUBLISHER_KILL       ("LiveViewPublisherKill"),
        LV_QUERY_KILL           ("LiveViewQueryKill"),
        LV_SESSION_KILL         ("LiveViewSessionKill"),
        LV_ALERT_ALL            ("LiveViewAlertAll"),
        LV_ALERT_DELETE         ("LiveViewAlertDelete"),
        LV_ALERT_DELETE_SELF    ("LiveViewAlertDeleteSelf"),
        LV_ALERT_LIST           ("LiveViewAlertList"),
        LV_ALERT_LIST_SELF      ("LiveViewAlertListSelf"),
        LV_ALERT_SET            ("LiveViewAlertSet"),
        LV_ALERT_SET_SELF       ("LiveViewAlertSetSelf"),
        LV_ALERT_ACTION_ALL     ("LiveViewAlertActionAll"),
        LV_ALERT_ACTION_DELETE  ("LiveViewAlertActionDelete"),
        LV_ALERT_ACTION_EMAIL   ("LiveViewAlertActionEmail"),
        LV_ALERT_ACTION_JAVA    ("LiveViewAlertActionJava"),
        LV_ALERT_ACTION_OSCMD   ("LiveViewAlertActionOSCommand"),
        LV_ALERT_ACTION_PUBLISH ("LiveViewAlertActionPublish"),
        LV_ALERT_ACTION_SENDTUPLE ("LiveViewAlertActionSendTuple"),
        LV_ALERT_ACTION_INVOKE_HTTP ("LiveViewAlertActionInvokeHTTP"),
        LV_ALERT_ACTION_LVPUBLISH("LiveViewAlertActionLVPublish"),
        LV_ALERTGROUP_ALL       ("LiveViewAlertGroupAll"),
        LV_ALERTGROUP_SET       ("LiveViewAlertGroupSet"),
        LV_ALERTGROUP_GET       ("LiveViewAlertGroupGet"),
        LV_CLUSTER_MANAGE_ALL   ("LiveViewClusterManageAll"),
        LV_CLUSTER_MANAGE_ALERT ("LiveViewClusterManageAlert"),
        LV_TABLE_ALL            ("LiveViewTableAll"),
        LV_TABLE_DELETE         ("LiveViewTableDelete"),
        LV_TABLE_LIST           ("LiveViewTableList"),
        LV_TABLE_MANAGE         ("LiveViewTableManage"),
        LV_TABLE_QUERY          ("LiveViewTableQuery"),
        LV_TABLE_PUBLISH        ("LiveViewTablePublish"),
        LV_TABLE_ADD            ("LiveViewTableAdd"),
        LV_TABLE_REMOVE         ("LiveViewTableRemove"),
        LV_TUPLE_ALL            ("LiveViewTupleAll"),
        LV_TUPLE_INFO           ("LiveViewTupleInfo"),
        LV_TUPLE_SEND           ("LiveViewTupleSend"),
        /**
         * The stored string need not mirror the constant name: this one yields
         * "LiveViewSBStreamInfoRetrieve".
         */
        LV_SB_STREAMS_INFO      ("LiveViewSBStreamInfoRetrieve"),
        LV_WORKSPACE_ALL        ("LiveViewWorkspaceAll"),
        LV_WORKSPACE_DELETE     ("LiveViewWorkspaceDelete"),
        LV_WORKSPACE_GET        ("LiveViewWorkspaceGet"),
        LV_WORKSPACE_SET        ("LiveViewWorkspaceSet"),
        LV_METADATA_IMPORT      ("LiveViewMetadataImport"),
        LV_METADATA_EXPORT      ("LiveViewMetadataExport"),
        /**
         * Likewise LV_RLS yields "LiveViewRowLevelAccess" while LV_RLS_LIST yields
         * "LiveViewRlsList", so look up the string here instead of deriving it from the name.
         */
        LV_RLS                  ("LiveViewRowLevelAccess"),
        LV_RLS_LIST             ("LiveViewRlsList"),
        LV_RLS_LIST_SELF        ("LiveViewRlsListSelf"),
        // Live View Web API
        LVW_CARD_CREATE         ("LiveViewWebCardCreate"),
        LVW_DASHBOARD_CREATE    ("LiveViewWebDashboardCreate"),
        LVW_LINKAGE_CREATE      ("LiveViewWebLinkageCreate"),
        LVW_PAGE_CREATE         ("LiveViewWebPageCreate");

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private final String value;

        /**
         * Enum constructors are implicitly private; each constant above passes its string here.
         */
        private PrivilegeType( String val )
        {
            value = val;
        }

        /**
         * Exposes the stored string; getPrivilege returns it.
         */
        public String getValue()
        {
            return value;
        }
    }

    /**
     * Required kind of the grant; getPrivilege dereferences it, so a null value throws
     * NullPointerException there.
     */
    @Mandatory
    PrivilegeType   privilege;
    /**
     * Optional; left null when not configured, and getResource then returns null.
     */
    String          resource;

    @Override
    public String getPrivilege()
    {
        // Returns the enum's stored string; for example, LV_TABLE_QUERY gives
        // "LiveViewTableQuery".
        return privilege.getValue();
    }

    @Override
    public String getResource()
    {
        return resource;
    }
}
