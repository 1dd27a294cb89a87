/*
 * Defines permission identifier strings grouped by resource, from instances and products through
 * pools, images, keys, scripts, orders, IP resources, quotas, policies, clusters and the
 * dashboard. Each value has the form PREFIX:ACTION, and most write actions are spelled
 * READ+ACTION. The class holds only constants. The strings themselves are the identifiers, so
 * renaming a Java constant leaves them unchanged, while editing a value changes the identifier.
 */
package com.bralelor.vm.common.constants;

public class PermissionConstants {

    /***************** 实例 *************************/
    public static final String CLOUD_SERVER_READ = "CLOUD_SERVER:READ";
    /**
     * Each instance action value joins READ and the action with a plus sign after the CLOUD_SERVER
     * prefix. CLOUD_SERVER_READ is the bare read form that these extend.
     */
    public static final String CLOUD_SERVER_MANAGEMENT = "CLOUD_SERVER:READ+MANAGEMENT";
    public static final String CLOUD_SERVER_RESTART = "CLOUD_SERVER:READ+RESTART";
    public static final String CLOUD_SERVER_DELETE = "CLOUD_SERVER:READ+DELETE";
    public static final String CLOUD_SERVER_RECYCLE = "CLOUD_SERVER:READ+RECYCLE";
    public static final String CLOUD_SERVER_RENEW = "CLOUD_SERVER:READ+RENEW";
    public static final String CLOUD_SERVER_EXPIRED_TIME_UPDATE = "CLOUD_SERVER:READ+EXPIRED_TIME_UPDATE";
    public static final String CLOUD_SERVER_GRANT = "CLOUD_SERVER:READ+GRANT";
    public static final String CLOUD_SERVER_TAG_SAVE = "CLOUD_SERVER:READ+TAG_SAVE";
    /**
     * Disk and snapshot actions sit under the CLOUD_SERVER prefix rather than a prefix of their
     * own.
     */
    public static final String CLOUD_SERVER_DISK_READ = "CLOUD_SERVER:READ+DISK_READ";
    public static final String CLOUD_SERVER_DISK_UPDATE = "CLOUD_SERVER:READ+DISK_UPDATE";
    public static final String CLOUD_SERVER_CONFIG_UPDATE = "CLOUD_SERVER:READ+CONFIG_UPDATE";
    public static final String CLOUD_SERVER_SNAPSHOT_READ = "CLOUD_SERVER:READ+SNAPSHOT_READ";
    public static final String CLOUD_SERVER_SNAPSHOT_ADD = "CLOUD_SERVER:READ+SNAPSHOT_ADD";
    public static final String CLOUD_SERVER_SNAPSHOT_DELETE = "CLOUD_SERVER:READ+SNAPSHOT_DELETE";
    public static final String CLOUD_SERVER_SNAPSHOT_REVERT = "CLOUD_SERVER:READ+SNAPSHOT_REVERT";
    public static final String CLOUD_SERVER_REMARK_EDIT = "CLOUD_SERVER:READ+REMARK_EDIT";
    public static final String CLOUD_SERVER_DEPLOY_MIDDLEWARE = "CLOUD_SERVER:READ+DEPLOY_MIDDLEWARE";
    /***************** 商品 *************************/
    public static final String PRODUCT_READ = "PRODUCT:READ";
    /**
     * Product values keep the READ+ACTION layout, and DISABLE and ENABLE are two distinct strings.
     */
    public static final String PRODUCT_ADD = "PRODUCT:READ+ADD";
    public static final String PRODUCT_EDIT = "PRODUCT:READ+EDIT";
    public static final String PRODUCT_DELETE = "PRODUCT:READ+DELETE";
    public static final String PRODUCT_DISABLE = "PRODUCT:READ+DISABLE";
    public static final String PRODUCT_ENABLE = "PRODUCT:READ+ENABLE";
    /***************** 商品标签 *************************/
    public static final String PRODUCT_TAG_READ = "PRODUCT_TAG:READ";
    /**
     * Product tags have a single write action, SAVE, and no separate add or edit value.
     */
    public static final String PRODUCT_TAG_SAVE = "PRODUCT_TAG:READ+SAVE";
    public static final String PRODUCT_TAG_DELETE = "PRODUCT_TAG:READ+DELETE";
    /***************** 商品目录 *************************/
    public static final String CATALOG_PRODUCT_READ = "CATALOG_PRODUCT:READ";
    /**
     * APPLY follows the colon directly with no READ+ part, unlike the write values of most other
     * groups.
     */
    public static final String CATALOG_PRODUCT_APPLY = "CATALOG_PRODUCT:APPLY";
    /**************** 商品组 ****************************/
    public static final String PRODUCT_GROUP_READ = "PRODUCT_GROUP:READ";
    public static final String PRODUCT_GROUP_ADD = "PRODUCT_GROUP:READ+ADD";
    public static final String PRODUCT_GROUP_EDIT = "PRODUCT_GROUP:READ+EDIT";
    public static final String PRODUCT_GROUP_DELETE = "PRODUCT_GROUP:READ+DELETE";
    /***************** 机型规格 *************************/
    public static final String INSTANCE_TYPE_READ = "INSTANCE_TYPE:READ";
    /**
     * Instance types have add and delete values but no edit value.
     */
    public static final String INSTANCE_TYPE_ADD = "INSTANCE_TYPE:READ+ADD";
    public static final String INSTANCE_TYPE_DELETE = "INSTANCE_TYPE:READ+DELETE";
    /***************** 任务管理 *************************/
    public static final String TASK_PENDING_READ = "TASK_PENDING:READ";

    /***************** 资源池 *************************/
    public static final String RESOURCE_POOL_READ = "RESOURCE_POOL:READ";
    public static final String RESOURCE_POOL_ADD = "RESOURCE_POOL:READ+ADD";
    public static final String RESOURCE_POOL_EDIT = "RESOURCE_POOL:READ+EDIT";
    /**
     * COPY is an action of its own in the resource pool group.
     */
    public static final String RESOURCE_POOL_COPY = "RESOURCE_POOL:READ+COPY";
    public static final String RESOURCE_POOL_DELETE = "RESOURCE_POOL:READ+DELETE";

    /***************** 可分配资源池 **************************/
    public static final String ALLOCATE_RESOURCE_POOL_READ = "ALLOCATE_RESOURCE_POOL:READ";
    /**
     * Uses the distinct prefix ALLOCATE_RESOURCE_POOL, so these values do not begin with
     * RESOURCE_POOL:.
     */
    public static final String ALLOCATE_RESOURCE_POOL_EDIT = "ALLOCATE_RESOURCE_POOL:READ+EDIT";


    /***************** 资源池标签 *************************/
    public static final String RESOURCE_POOL_TAG_READ = "RESOURCE_TAG_POOL:READ";
    /**
     * The value prefix is RESOURCE_TAG_POOL, a word order that differs from the constant names, so
     * anything matching these strings must use the value as written.
     */
    public static final String RESOURCE_POOL_TAG_ADD = "RESOURCE_TAG_POOL:READ+ADD";
    public static final String RESOURCE_POOL_TAG_EDIT = "RESOURCE_TAG_POOL:READ+EDIT";
    public static final String RESOURCE_POOL_TAG_DELETE = "RESOURCE_TAG_POOL:READ+DELETE";

    /***************** 资源池规则 *************************/
    public static final String RESOURCE_POOL_RULE_READ = "RESOURCE_POOL_RULE:READ";
    public static final String RESOURCE_POOL_RULE_ADD = "RESOURCE_POOL_RULE:READ+ADD";
    public static final String RESOURCE_POOL_RULE_EDIT = "RESOURCE_POOL_RULE:READ+EDIT";
    public static final String RESOURCE_POOL_RULE_DELETE = "RESOURCE_POOL_RULE:READ+DELETE";
    /**
     * EXECUTE appears only in the rule group.
     */
    public static final String RESOURCE_POOL_RULE_EXECUTE = "RESOURCE_POOL_RULE:READ+EXECUTE";

    /***************** 镜像 *************************/
    public static final String CLOUD_IMAGE_READ = "CLOUD_IMAGE_READ:READ";
    /**
     * The image prefix is CLOUD_IMAGE_READ, so the read value is CLOUD_IMAGE_READ:READ and the
     * edit value is CLOUD_IMAGE_READ:READ+EDIT.
     */
    public static final String CLOUD_IMAGE_EDIT = "CLOUD_IMAGE_READ:READ+EDIT";

    /***************** 密钥 *************************/
    public static final String KEYPAIR_READ = "KEYPAIR:READ";
    public static final String KEYPAIR_ADD = "KEYPAIR:READ+ADD";
    public static final String KEYPAIR_DELETE = "KEYPAIR:READ+DELETE";
    /**
     * IMPORT is separate from ADD, so bringing in an existing key pair has its own identifier.
     */
    public static final String KEYPAIR_IMPORT = "KEYPAIR:READ+IMPORT";


    /***************** 中间件 *************************/
    public static final String MIDDLEWARE_READ = "MIDDLEWARE:READ";
    public static final String MIDDLEWARE_ADD = "MIDDLEWARE:READ+ADD";
    public static final String MIDDLEWARE_EDIT = "MIDDLEWARE:READ+EDIT";
    public static final String MIDDLEWARE_DELETE = "MIDDLEWARE:READ+DELETE";
    /***************** 脚本 *************************/
    public static final String SCRIPT_READ = "SCRIPT:READ";
    public static final String SCRIPT_ADD = "SCRIPT:READ+ADD";
    public static final String SCRIPT_EDIT = "SCRIPT:READ+EDIT";
    public static final String SCRIPT_DELETE = "SCRIPT:READ+DELETE";

    /***************** 订单 *************************/
    public static final String ORDER_READ = "ORDER:READ";
    /**
     * RETRY, CANCEL and DEL_CHECKING follow the colon directly without READ+.
     */
    public static final String ORDER_RETRY = "ORDER:RETRY";
    public static final String ORDER_CANCEL = "ORDER:CANCEL";
    public static final String ORDER_DEL_CHECKING = "ORDER:DEL_CHECKING";


    /***************** 资源 *************************/
    public static final String IP_POOL_READ = "IP_POOL:READ";
    public static final String IP_POOL_ADD = "IP_POOL:READ+ADD";
    public static final String IP_POOL_EDIT = "IP_POOL:READ+EDIT";
    public static final String IP_POOL_DELETE = "IP_POOL:READ+DELETE";

    /**
     * Networks have only read and edit values.
     */
    public static final String NETWORK_READ = "NETWORK:READ";
    public static final String NETWORK_EDIT = "NETWORK:READ+EDIT";

    public static final String IP_READ = "IP:READ";
    public static final String IP_ADD = "IP:READ+ADD";
    public static final String IP_EDIT = "IP:READ+EDIT";
    public static final String IP_DELETE = "IP:READ+DELETE";
    /**************** 配额中心 *********************************/
    public static final String QUOTA_READ = "QUOTA:READ";
    /**
     * EDIT and EDIT_DEFAULT are separate actions, and the same pair repeats under the
     * QUOTA_WORKSPACE prefix.
     */
    public static final String QUOTA_EDIT = "QUOTA:READ+EDIT";
    public static final String QUOTA_EDIT_DEFAULT = "QUOTA:READ+EDIT_DEFAULT";
    public static final String QUOTA_WORKSPACE_READ = "QUOTA_WORKSPACE:READ";
    public static final String QUOTA_WORKSPACE_EDIT = "QUOTA_WORKSPACE:READ+EDIT";
    public static final String QUOTA_WORKSPACE_EDIT_DEFAULT = "QUOTA_WORKSPACE:READ+EDIT_DEFAULT";
    /**
     * User quota has only a read value.
     */
    public static final String QUOTA_USER_READ = "QUOTA_USER:READ";

    /**
     * Expiry has a single value whose action is SETTING, with no READ part.
     */
    public static final String EXPIRE_SETTING = "EXPIRE:SETTING";
    /************************ 策略配置 ****************************/
    public static final String POLICY_READ = "POLICY:READ";
    public static final String POLICY_DELETE = "POLICY:READ+DELETE";
    /**
     * Policy values use CREATE where most other groups use ADD.
     */
    public static final String POLICY_CREATE = "POLICY:READ+CREATE";
    public static final String POLICY_EDIT = "POLICY:READ+EDIT";
    /**************** 集群 *************************/
    public static final String APPCLUSTER_READ = "APPCLUSTER:READ";
    /**
     * DELETE follows the colon directly without READ+, unlike CLOUD_SERVER_DELETE.
     */
    public static final String APPCLUSTER_DELETE = "APPCLUSTER:DELETE";
    /**************** dashboard *****************/
    public static final String VM_DASHBOARD_READ = "VM_DASHBOARD:READ";
}
