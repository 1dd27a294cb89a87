-- Stand-in for the platform's shared library (com.bralelor.commons): tables of the platform's services (operation
-- log, approval processes, roles and their permissions). Runs at every start and needs none of the other schema files:
-- tables are only created when missing and seed rows are only inserted when missing. Times are epoch milliseconds.

CREATE TABLE IF NOT EXISTS operation_log (
    id             varchar(64) NOT NULL,
    workspace_id   varchar(64)  DEFAULT NULL,
    workspace_name varchar(128) DEFAULT NULL,
    user_id        varchar(64)  DEFAULT NULL,
    user_name      varchar(128) DEFAULT NULL,
    resource_id    varchar(128) DEFAULT NULL,
    resource_name  varchar(255) DEFAULT NULL,
    resource_type  varchar(64)  DEFAULT NULL,
    operation      varchar(64)  DEFAULT NULL,
    message        text,
    create_time    bigint       DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_operation_log_resource_id (resource_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per approval process; its tasks are the flow_task rows with the same process_id.
-- process_status: RUNNING, then APPROVED or REJECTED.
CREATE TABLE IF NOT EXISTS flow_process (
    process_id     varchar(128) NOT NULL,
    model_id       varchar(64)  DEFAULT NULL,
    business_key   varchar(128) DEFAULT NULL,
    module_id      varchar(64)  DEFAULT NULL,
    apply_user     varchar(64)  DEFAULT NULL,
    process_status varchar(32)  DEFAULT NULL,
    create_time    bigint       DEFAULT NULL,
    end_time       bigint       DEFAULT NULL,
    PRIMARY KEY (process_id),
    KEY idx_flow_process_business_key (business_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- user_role.role_id names a row here; parent_id is the built-in role (ADMIN, ORGADMIN, USER) a custom role extends,
-- null for the built-in roles themselves.
CREATE TABLE IF NOT EXISTS role (
    id        varchar(64) NOT NULL,
    name      varchar(128) DEFAULT NULL,
    parent_id varchar(64)  DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Shiro permissions of the roles that do not extend ADMIN (ADMIN holds every permission).
CREATE TABLE IF NOT EXISTS role_permission (
    role_id    varchar(64)  NOT NULL,
    permission varchar(128) NOT NULL,
    PRIMARY KEY (role_id, permission)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO role (id, name, parent_id)
VALUES ('ADMIN', 'Administrator', NULL),
       ('ORGADMIN', 'Organization administrator', NULL),
       ('USER', 'User', NULL);

INSERT IGNORE INTO role_permission (role_id, permission)
VALUES ('ORGADMIN', 'CATALOG_PRODUCT:*'),
       ('ORGADMIN', 'CLOUD_SERVER:*'),
       ('ORGADMIN', 'CLOUD_IMAGE_READ:READ'),
       ('ORGADMIN', 'ORDER:*'),
       ('ORGADMIN', 'APPCLUSTER:READ'),
       ('ORGADMIN', 'KEYPAIR:*'),
       ('ORGADMIN', 'QUOTA:READ'),
       ('ORGADMIN', 'QUOTA_WORKSPACE:*'),
       ('ORGADMIN', 'VM_DASHBOARD:READ'),
       ('USER', 'CATALOG_PRODUCT:*'),
       ('USER', 'CLOUD_SERVER:*'),
       ('USER', 'ORDER:READ'),
       ('USER', 'ORDER:CANCEL'),
       ('USER', 'APPCLUSTER:READ'),
       ('USER', 'KEYPAIR:*'),
       ('USER', 'QUOTA_USER:READ'),
       ('USER', 'VM_DASHBOARD:READ');
