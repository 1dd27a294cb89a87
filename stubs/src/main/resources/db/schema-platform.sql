-- Stand-in for the platform's shared library (com.bralelor.commons): the platform's tables the vm module reads and
-- writes, and the rows it expects to find. Runs at every start: tables are only created when missing and seed
-- rows are only inserted when missing. Times are epoch milliseconds (bigint) unless noted.

CREATE TABLE IF NOT EXISTS cloud_account (
    id          varchar(64) NOT NULL,
    name        varchar(128) DEFAULT NULL,
    plugin_name varchar(64)  DEFAULT NULL,
    credential  longtext,
    status      varchar(32)  DEFAULT NULL,
    sync_status varchar(32)  DEFAULT NULL,
    create_time bigint       DEFAULT NULL,
    update_time bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_account_plugin_name (plugin_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_alarm (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64)   DEFAULT NULL,
    description         varchar(1024) DEFAULT NULL,
    status              varchar(32)   DEFAULT NULL,
    last_sync_timestamp bigint        DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_alarm_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_cluster (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64)  DEFAULT NULL,
    region              varchar(128) DEFAULT NULL,
    zone                varchar(128) DEFAULT NULL,
    host_count          int          DEFAULT NULL,
    cpu_total           int          DEFAULT NULL,
    memory_total        int          DEFAULT NULL,
    cpu_allocated       int          DEFAULT NULL,
    memory_allocated    bigint       DEFAULT NULL,
    vm_running_count    int          DEFAULT NULL,
    vm_stopped_count    int          DEFAULT NULL,
    last_sync_timestamp bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_cluster_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_datastore (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64)  DEFAULT NULL,
    datastore_id        varchar(255) DEFAULT NULL,
    datastore_name      varchar(255) DEFAULT NULL,
    region              varchar(128) DEFAULT NULL,
    zone                varchar(128) DEFAULT NULL,
    last_sync_timestamp bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_datastore_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_disk (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64)  DEFAULT NULL,
    disk_id             varchar(255) DEFAULT NULL,
    region              varchar(128) DEFAULT NULL,
    zone                varchar(128) DEFAULT NULL,
    status              varchar(32)  DEFAULT NULL,
    last_sync_timestamp bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_disk_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_event (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64) DEFAULT NULL,
    message             text,
    last_sync_timestamp bigint      DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_event_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_host (
    id                      varchar(64) NOT NULL,
    account_id              varchar(64)  DEFAULT NULL,
    host_id                 varchar(255) DEFAULT NULL,
    host_name               varchar(255) DEFAULT NULL,
    region                  varchar(128) DEFAULT NULL,
    zone                    varchar(128) DEFAULT NULL,
    num_cpu_cores           int          DEFAULT NULL,
    vm_cpu_cores            int          DEFAULT NULL,
    vm_running_cpu_cores    int          DEFAULT NULL,
    cpu_total               int          DEFAULT NULL,
    cpu_allocated           int          DEFAULT NULL,
    memory_total            int          DEFAULT NULL,
    memory_allocated        bigint       DEFAULT NULL,
    vm_running_memory_total bigint       DEFAULT NULL,
    cpu_usage               varchar(64)  DEFAULT NULL,
    memory_usage            varchar(64)  DEFAULT NULL,
    last_sync_timestamp     bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_host_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_image (
    id                  varchar(64) NOT NULL,
    account_id          varchar(64)   DEFAULT NULL,
    image_id            varchar(255)  DEFAULT NULL,
    image_name          varchar(255)  DEFAULT NULL,
    region              varchar(128)  DEFAULT NULL,
    description         varchar(1024) DEFAULT NULL,
    system_disk         bigint        DEFAULT NULL,
    workspace_id        varchar(64)   DEFAULT NULL,
    last_sync_timestamp bigint        DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_image_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_server (
    id                        varchar(64) NOT NULL,
    account_id                varchar(64)  DEFAULT NULL,
    instance_id               varchar(255) DEFAULT NULL,
    instance_uuid             varchar(255) DEFAULT NULL,
    instance_name             varchar(255) DEFAULT NULL,
    instance_type             varchar(128) DEFAULT NULL,
    instance_type_description varchar(255) DEFAULT NULL,
    instance_status           varchar(32)  DEFAULT NULL,
    region                    varchar(128) DEFAULT NULL,
    zone                      varchar(128) DEFAULT NULL,
    host                      varchar(255) DEFAULT NULL,
    hostname                  varchar(255) DEFAULT NULL,
    os                        varchar(128) DEFAULT NULL,
    os_version                varchar(128) DEFAULT NULL,
    os_info                   varchar(255) DEFAULT NULL,
    ip_array                  text,
    remote_ip                 varchar(255) DEFAULT NULL,
    management_ip             varchar(64)  DEFAULT NULL,
    management_port           int          DEFAULT NULL,
    cpu                       int          DEFAULT NULL,
    memory                    int          DEFAULT NULL,
    disk                      int          DEFAULT NULL,
    cpu_usage                 varchar(64)  DEFAULT NULL,
    memory_usage              varchar(64)  DEFAULT NULL,
    remark                    varchar(128) DEFAULT NULL,
    workspace_id              varchar(64)  DEFAULT NULL,
    create_time               bigint       DEFAULT NULL,
    update_time               bigint       DEFAULT NULL,
    last_sync_timestamp       bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_server_account_id (account_id),
    KEY idx_cloud_server_instance_uuid (instance_uuid),
    KEY idx_cloud_server_workspace_id (workspace_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_server_credential (
    id              varchar(64) NOT NULL,
    cloud_server_id varchar(64)   DEFAULT NULL,
    username        varchar(128)  DEFAULT NULL,
    password        varchar(1024) DEFAULT NULL,
    secret_key      longtext,
    create_time     bigint        DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_cloud_server_credential_server_id (cloud_server_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dictionary (
    id               varchar(64) NOT NULL,
    category         varchar(64)  DEFAULT NULL,
    dictionary_key   varchar(128) DEFAULT NULL,
    dictionary_value varchar(255) DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_dictionary_category (category)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS flow_task (
    id           varchar(64) NOT NULL,
    process_id   varchar(128)  DEFAULT NULL,
    task_name    varchar(255)  DEFAULT NULL,
    assignee     varchar(64)   DEFAULT NULL,
    task_status  varchar(32)   DEFAULT NULL,
    task_remarks varchar(1024) DEFAULT NULL,
    create_time  bigint        DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_flow_task_process_id (process_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS notification (
    id          varchar(64) NOT NULL,
    title       varchar(255) DEFAULT NULL,
    content     longtext,
    type        varchar(32)  DEFAULT NULL,
    receiver    varchar(64)  DEFAULT NULL,
    create_time bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_notification_receiver (receiver)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- update_time is a datetime: the module writes a java.util.Date.
CREATE TABLE IF NOT EXISTS order_item_spec (
    id            varchar(64) NOT NULL,
    order_id      varchar(128) DEFAULT NULL,
    order_item_id varchar(64)  DEFAULT NULL,
    original      tinyint(1)   DEFAULT NULL,
    cpu           int          DEFAULT NULL,
    memory        bigint       DEFAULT NULL,
    disk          bigint       DEFAULT NULL,
    hostname      varchar(255) DEFAULT NULL,
    instance_name varchar(255) DEFAULT NULL,
    resource      varchar(255) DEFAULT NULL,
    type          varchar(64)  DEFAULT NULL,
    type_name     varchar(64)  DEFAULT NULL,
    update_time   datetime     DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_order_item_spec_order_id (order_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS organization (
    id          varchar(64) NOT NULL,
    name        varchar(128) DEFAULT NULL,
    description varchar(255) DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS plugin (
    id          varchar(64) NOT NULL,
    name        varchar(64)  NOT NULL,
    plugin_type varchar(32)  DEFAULT NULL,
    icon        varchar(255) DEFAULT NULL,
    description varchar(255) DEFAULT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_plugin_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS system_parameter (
    param_key   varchar(64) NOT NULL,
    param_value text,
    type        varchar(32) DEFAULT NULL,
    PRIMARY KEY (param_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS tag (
    tag_key   varchar(64) NOT NULL,
    tag_alias varchar(128) DEFAULT NULL,
    tag_type  varchar(32)  DEFAULT NULL,
    enable    tinyint(1)   DEFAULT NULL,
    PRIMARY KEY (tag_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS tag_mapping (
    id            varchar(64) NOT NULL,
    resource_id   varchar(64) DEFAULT NULL,
    resource_type varchar(64) DEFAULT NULL,
    tag_key       varchar(64) DEFAULT NULL,
    tag_value_id  varchar(64) DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_tag_mapping_resource_id (resource_id),
    KEY idx_tag_mapping_tag_value_id (tag_value_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS tag_value (
    id              varchar(64) NOT NULL,
    tag_key         varchar(64)  DEFAULT NULL,
    tag_value       varchar(255) DEFAULT NULL,
    tag_value_alias varchar(255) DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_tag_value_tag_key (tag_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- password: MD5 hex of the plain password, status 'active' lets the user sign in.
CREATE TABLE IF NOT EXISTS `user` (
    id             varchar(64) NOT NULL,
    name           varchar(128) DEFAULT NULL,
    email          varchar(128) DEFAULT NULL,
    password       varchar(128) DEFAULT NULL,
    source         varchar(32)  DEFAULT NULL,
    status         varchar(32)  DEFAULT NULL,
    last_source_id varchar(64)  DEFAULT NULL,
    create_time    bigint       DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- role_id: ADMIN, ORGADMIN or USER, source_id: the organization or workspace the role holds in, null for ADMIN.
CREATE TABLE IF NOT EXISTS user_role (
    id        varchar(64) NOT NULL,
    user_id   varchar(64) DEFAULT NULL,
    role_id   varchar(64) DEFAULT NULL,
    source_id varchar(64) DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_user_role_user_id (user_id),
    KEY idx_user_role_source_id (source_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS workspace (
    id              varchar(64) NOT NULL,
    name            varchar(128) DEFAULT NULL,
    description     varchar(255) DEFAULT NULL,
    organization_id varchar(64)  DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_workspace_organization_id (organization_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Seed rows (kept as they are once present).
INSERT IGNORE INTO `user` (id, name, email, password, source, status, create_time)
VALUES ('admin', 'admin', 'admin@example.com', '21232f297a57a5a743894a0e4a801fc3', 'local', 'active', UNIX_TIMESTAMP() * 1000);

INSERT IGNORE INTO user_role (id, user_id, role_id, source_id)
VALUES ('admin-ADMIN', 'admin', 'ADMIN', NULL);

INSERT IGNORE INTO organization (id, name, description)
VALUES ('default-organization', 'Default Organization', 'Default Organization');

INSERT IGNORE INTO workspace (id, name, description, organization_id)
VALUES ('default-workspace', 'Default Workspace', 'Default Workspace', 'default-organization');

INSERT IGNORE INTO plugin (id, name, plugin_type, icon, description)
VALUES ('bralelor-vsphere-plugin', 'bralelor-vsphere-plugin', 'infrastructure', 'vsphere.png', 'VMware vSphere');

-- The expire policy is only ever updated, never inserted, so its rows must exist (SystemParameterService.update).
INSERT IGNORE INTO system_parameter (param_key, param_value, type)
VALUES ('vm.expire.operation', 'non_stop', 'text'),
       ('vm.expire.notice.day', '[]', 'text'),
       ('vm.expire.notice.all', 'false', 'text'),
       ('vm.expire.notice.user', 'false', 'text'),
       ('vm.expire.notice.other', '[]', 'text'),
       ('self.service.order.windowTime', '99999999999999', 'text'),
       ('SYSTEM_FILE_SERVER', 'http://#IP#', 'text');
