-- The vm module's tables. Times are epoch millis (bigint) except order_item.create_time and
-- vm_resource_allocate.update_time. Safe to run again: tables are created only when missing and the seed
-- rows are inserted only once.
CREATE TABLE IF NOT EXISTS app_cluster (
  id varchar(64) NOT NULL,
  name varchar(255),
  type varchar(64),
  version varchar(64),
  description varchar(1024),
  apply_user varchar(255),
  order_id varchar(128),
  workspace_id varchar(64),
  organization_id varchar(64),
  create_time bigint,
  PRIMARY KEY (id),
  KEY idx_workspace_id_name (workspace_id, name),
  KEY idx_organization_id (organization_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_role (
  id varchar(64) NOT NULL,
  app_cluster_id varchar(64),
  role_name varchar(255),
  description varchar(1024),
  apply_user varchar(255),
  order_id varchar(128),
  workspace_id varchar(64),
  organization_id varchar(64),
  create_time bigint,
  PRIMARY KEY (id),
  KEY idx_app_cluster_id (app_cluster_id),
  KEY idx_workspace_id (workspace_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_cluster_network_mapping (
  id varchar(64) NOT NULL,
  cloud_credential_id varchar(64),
  cluster_id varchar(64),
  cluster_name varchar(255),
  datacenter varchar(255),
  network_id varchar(255),
  network_name varchar(255),
  network_other_name varchar(255),
  sync_time bigint,
  PRIMARY KEY (id),
  KEY idx_cloud_credential_id_network_id (cloud_credential_id, network_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_datastore_cluster_mapping (
  id varchar(64) NOT NULL,
  account_id varchar(64),
  datastore_id varchar(255),
  datastore_name varchar(255),
  cluster varchar(255),
  sync_time bigint,
  PRIMARY KEY (id),
  KEY idx_account_id_datastore_id (account_id, datastore_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_datastore_host_mapping (
  id varchar(64) NOT NULL,
  account_id varchar(64),
  datastore_id varchar(255),
  datastore_name varchar(255),
  host varchar(255),
  sync_time bigint,
  PRIMARY KEY (id),
  KEY idx_account_id_datastore_id (account_id, datastore_id),
  KEY idx_account_id_host (account_id, host)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_host_network_mapping (
  id varchar(64) NOT NULL,
  account_id varchar(64),
  cluster varchar(255),
  datacenter varchar(255),
  host_id varchar(255),
  host_name varchar(255),
  network_id varchar(255),
  network_name varchar(255),
  sync_time bigint,
  PRIMARY KEY (id),
  KEY idx_account_id_network_id (account_id, network_id),
  KEY idx_account_id_host_name (account_id, host_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cloud_network (
  id varchar(64) NOT NULL,
  cloud_credential_id varchar(64),
  network_id varchar(255),
  network_name varchar(255),
  other_name varchar(255),
  switch_name varchar(255),
  cloud_provider_name varchar(64),
  create_time bigint,
  last_sync_timestamp bigint,
  PRIMARY KEY (id),
  KEY idx_cloud_credential_id_network_id (cloud_credential_id, network_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cron_job_record (
  id varchar(64) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS distributed_lock (
  id varchar(64) NOT NULL,
  `key` varchar(64),
  resource varchar(64),
  PRIMARY KEY (id),
  KEY idx_key_resource (`key`, resource)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS image_cluster_relations (
  id varchar(64) NOT NULL,
  account_id varchar(64),
  cloud_image_id varchar(64),
  cloud_image_name varchar(255),
  cluster_id varchar(64),
  region varchar(255),
  zone varchar(255),
  datastores varchar(4000),
  last_sync_timestamp bigint,
  PRIMARY KEY (id),
  KEY idx_account_id_region_cloud_image_id (account_id, region, cloud_image_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS instance_type (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255),
  cpu int,
  memory int,
  service varchar(32),
  PRIMARY KEY (id),
  KEY idx_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ip_pool_account (
  id varchar(64) NOT NULL,
  cloud_account_id varchar(64),
  ip_pool_id varchar(64),
  PRIMARY KEY (id),
  KEY idx_cloud_account_id (cloud_account_id),
  KEY idx_ip_pool_id (ip_pool_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS keypair (
  id varchar(64) NOT NULL,
  name varchar(255),
  workspace_id varchar(64),
  create_by varchar(64),
  create_time bigint,
  finger_print varchar(255),
  public_key longtext,
  private_key longtext,
  PRIMARY KEY (id),
  KEY idx_workspace_id (workspace_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS middleware (
  id varchar(64) NOT NULL,
  name varchar(255),
  type varchar(32),
  os varchar(64),
  os_version varchar(1024),
  script_type varchar(64),
  program_path varchar(1024),
  timeout int,
  restart tinyint(1),
  parameter text,
  workspace_id varchar(64),
  organization_id varchar(64),
  last_modified bigint,
  script longtext,
  PRIMARY KEY (id),
  KEY idx_os (os)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS network_ip_pool (
  id varchar(64) NOT NULL,
  cloud_network_id varchar(64),
  ip_pool_id varchar(64),
  PRIMARY KEY (id),
  KEY idx_cloud_network_id (cloud_network_id),
  KEY idx_ip_pool_id (ip_pool_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrate_task_log (
  id varchar(64) NOT NULL,
  node_id varchar(64),
  task_id varchar(64),
  status varchar(32),
  s_order int,
  content longtext,
  create_time bigint,
  PRIMARY KEY (id),
  KEY idx_node_id (node_id),
  KEY idx_task_id (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrate_work_job (
  id varchar(64) NOT NULL,
  name varchar(255),
  node_id varchar(64),
  type varchar(64),
  task_id varchar(64),
  order_id varchar(128),
  order_item_id varchar(128),
  process_id varchar(64),
  status varchar(32),
  t_index int,
  create_time bigint,
  data longtext,
  PRIMARY KEY (id),
  KEY idx_order_id (order_id),
  KEY idx_process_id_node_id (process_id, node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrate_work_job_relation (
  id varchar(64) NOT NULL,
  order_id varchar(128),
  order_item_id varchar(128),
  source_item_id varchar(64),
  source_node_type varchar(64),
  target_item_id varchar(64),
  target_node_type varchar(64),
  create_time bigint,
  update_time bigint,
  PRIMARY KEY (id),
  KEY idx_order_id (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrate_workflow (
  id varchar(64) NOT NULL,
  order_id varchar(128),
  process_id varchar(64),
  status varchar(32),
  bpmn_data longtext,
  PRIMARY KEY (id),
  KEY idx_order_id (order_id),
  KEY idx_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrator_task (
  id varchar(64) NOT NULL,
  name varchar(255),
  order_id varchar(128),
  order_item_id varchar(128),
  type varchar(64),
  description text,
  timeout bigint,
  t_index int,
  create_time bigint,
  PRIMARY KEY (id),
  KEY idx_order_id (order_id),
  KEY idx_order_item_id (order_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS orchestrator_task_relation (
  id varchar(64) NOT NULL,
  order_id varchar(128),
  source_item_id varchar(64),
  target_item_id varchar(64),
  create_time bigint,
  update_time bigint,
  PRIMARY KEY (id),
  KEY idx_order_id (order_id),
  KEY idx_source_item_id_target_item_id (source_item_id, target_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS script (
  id varchar(64) NOT NULL,
  name varchar(255),
  os varchar(64),
  os_version varchar(1024),
  last_modified bigint,
  script longtext,
  PRIMARY KEY (id),
  KEY idx_os_name (os, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS server_tag_task (
  id varchar(64) NOT NULL,
  cloud_server_id varchar(64),
  task_type varchar(32),
  status varchar(32),
  message text,
  content text,
  start_time bigint,
  start_time_str varchar(32),
  PRIMARY KEY (id),
  KEY idx_cloud_server_id (cloud_server_id),
  KEY idx_start_time (start_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_auto_resource_pool_rule (
  id varchar(64) NOT NULL,
  account_id varchar(64),
  data_center varchar(255),
  launch_configuration longtext,
  permissions longtext,
  tag_id_array longtext,
  add_type varchar(64),
  cpu_max_used_percentage int,
  mem_max_used_percentage int,
  storage_max_used_percentage int,
  cpu_config_ratio int,
  mem_config_ratio int,
  storage_config_ratio int,
  enable_capacity_check tinyint(1),
  status tinyint(1),
  create_time bigint,
  PRIMARY KEY (id),
  KEY idx_account_id_data_center (account_id, data_center)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_auto_resource_pool_rule_tag_mapping (
  id int NOT NULL AUTO_INCREMENT,
  auto_resource_pool_rule_id varchar(64),
  tag_key varchar(64),
  PRIMARY KEY (id),
  KEY idx_auto_resource_pool_rule_id (auto_resource_pool_rule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_cloud_image (
  id varchar(64) NOT NULL,
  cloud_image_id varchar(64),
  os varchar(64),
  os_version varchar(64),
  available tinyint(1),
  customization text,
  ext_properties longtext,
  PRIMARY KEY (id),
  KEY idx_cloud_image_id (cloud_image_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_ip (
  id varchar(64) NOT NULL,
  ip_pool_id varchar(64),
  ip varchar(64),
  gateway varchar(64),
  mask varchar(64),
  dns1 varchar(64),
  dns2 varchar(64),
  status varchar(32) DEFAULT 'available',
  resource_type varchar(32),
  resource_id varchar(64),
  order_item_id varchar(128),
  PRIMARY KEY (id),
  KEY idx_ip_pool_id_ip (ip_pool_id, ip),
  KEY idx_resource_id (resource_id),
  KEY idx_order_item_id (order_item_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_ip_pool (
  id varchar(64) NOT NULL,
  name varchar(255),
  create_time bigint,
  ext1 varchar(255),
  ext2 varchar(255),
  PRIMARY KEY (id),
  UNIQUE KEY uk_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DistributedLockService only locks existing rows (SELECT ... FOR UPDATE); nothing inserts them.
-- ALLOCATE_IP_LOCK is locked by key alone, VM_NAME_CHECK_LOCK by key and resource "VmName".
INSERT IGNORE INTO distributed_lock (id, `key`, resource) VALUES
  ('ALLOCATE_IP_LOCK', 'ALLOCATE_IP_LOCK', 'IP'),
  ('VM_NAME_CHECK_LOCK', 'VM_NAME_CHECK_LOCK', 'VmName');

CREATE TABLE IF NOT EXISTS `order` (
  id varchar(128) NOT NULL,
  type varchar(64) DEFAULT NULL,
  status varchar(64) DEFAULT NULL,
  apply_user varchar(64) DEFAULT NULL,
  workspace_id varchar(64) DEFAULT NULL,
  process_id varchar(64) DEFAULT NULL,
  description varchar(1024) DEFAULT NULL,
  start_time bigint DEFAULT NULL,
  create_time bigint DEFAULT NULL,
  extend_data longtext,
  PRIMARY KEY (id),
  KEY idx_order_status (status),
  KEY idx_order_workspace (workspace_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS order_item (
  id varchar(64) NOT NULL,
  order_id varchar(128) DEFAULT NULL,
  product_id varchar(64) DEFAULT NULL,
  resource_type varchar(32) DEFAULT NULL,
  order_item_type varchar(64) DEFAULT NULL,
  status varchar(64) DEFAULT NULL,
  count int DEFAULT 1,
  cart_index int DEFAULT NULL,
  create_time datetime DEFAULT CURRENT_TIMESTAMP,
  details longtext,
  custom_data longtext,
  tags longtext,
  PRIMARY KEY (id),
  KEY idx_order_item_order (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS order_item_log (
  id int NOT NULL AUTO_INCREMENT,
  order_item_id varchar(128) DEFAULT NULL,
  resource_id varchar(64) DEFAULT NULL,
  operator varchar(64) DEFAULT NULL,
  operation text,
  result tinyint(1) DEFAULT NULL,
  create_time bigint DEFAULT NULL,
  output longtext,
  PRIMARY KEY (id),
  KEY idx_order_item_log_item (order_item_id),
  KEY idx_order_item_log_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS order_item_resource (
  id int NOT NULL AUTO_INCREMENT,
  order_id varchar(128) DEFAULT NULL,
  order_item_id varchar(64) DEFAULT NULL,
  resource_id varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_order_item_resource_item (order_item_id),
  KEY idx_order_item_resource_order (order_id),
  KEY idx_order_item_resource_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS product (
  id varchar(64) NOT NULL,
  name varchar(255) DEFAULT NULL,
  description varchar(1024) DEFAULT NULL,
  platform varchar(64) DEFAULT NULL,
  type varchar(32) DEFAULT NULL,
  status varchar(32) DEFAULT NULL,
  create_time bigint DEFAULT NULL,
  launch_configuration longtext,
  extend_data longtext,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS product_group (
  id varchar(64) NOT NULL,
  name varchar(255) DEFAULT NULL,
  permission_mode varchar(32) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_product_group_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- workspace_id holds the organization id when type = 'ORGANIZATION'
CREATE TABLE IF NOT EXISTS product_group_permission (
  id varchar(64) NOT NULL,
  product_group_id varchar(64) DEFAULT NULL,
  workspace_id varchar(64) DEFAULT NULL,
  type varchar(32) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_product_group_permission_group (product_group_id),
  KEY idx_product_group_permission_workspace (workspace_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- links a product to a product group
CREATE TABLE IF NOT EXISTS product_permission (
  id varchar(64) NOT NULL,
  product_group_id varchar(64) DEFAULT NULL,
  product_id varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_product_permission_group (product_group_id),
  KEY idx_product_permission_product (product_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS product_tag (
  id varchar(64) NOT NULL,
  tag_key varchar(64) DEFAULT NULL,
  tag_alias varchar(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_product_tag_key (tag_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS product_tag_mapping (
  id int NOT NULL AUTO_INCREMENT,
  product_id varchar(64) DEFAULT NULL,
  tag_key varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_product_tag_mapping_product (product_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS resource_pool (
  id varchar(64) NOT NULL,
  name varchar(255) DEFAULT NULL,
  description varchar(1024) DEFAULT NULL,
  account_id varchar(64) DEFAULT NULL,
  create_time bigint DEFAULT NULL,
  cpu_max_used_percentage int DEFAULT NULL,
  mem_max_used_percentage int DEFAULT NULL,
  storage_max_used_percentage int DEFAULT NULL,
  cpu_config_ratio int DEFAULT NULL,
  mem_config_ratio int DEFAULT NULL,
  storage_config_ratio int DEFAULT NULL,
  enable_capacity_check tinyint(1) DEFAULT NULL,
  launch_configuration longtext,
  PRIMARY KEY (id),
  KEY idx_resource_pool_account (account_id),
  KEY idx_resource_pool_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- network_id is cloud_network.id
CREATE TABLE IF NOT EXISTS resource_pool_cloud_network_mapping (
  id int NOT NULL AUTO_INCREMENT,
  resource_pool_id varchar(64) DEFAULT NULL,
  network_id varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_rp_network_pool (resource_pool_id),
  KEY idx_rp_network_network (network_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- source_id is a workspace id or an organization id, as type says
CREATE TABLE IF NOT EXISTS resource_pool_permission (
  id varchar(64) NOT NULL,
  resource_pool_id varchar(64) DEFAULT NULL,
  source_id varchar(64) DEFAULT NULL,
  type varchar(32) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_rp_permission_pool (resource_pool_id),
  KEY idx_rp_permission_source (source_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- parent is null for a tag group, else the id of its group
CREATE TABLE IF NOT EXISTS resource_pool_tag (
  id varchar(64) NOT NULL,
  tag_key varchar(64) DEFAULT NULL,
  tag_value varchar(255) DEFAULT NULL,
  parent varchar(64) DEFAULT NULL,
  _index int DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_rp_tag_parent (parent)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- tag_key holds resource_pool_tag.id
CREATE TABLE IF NOT EXISTS resource_pool_tag_mapping (
  id int NOT NULL AUTO_INCREMENT,
  resource_pool_id varchar(64) DEFAULT NULL,
  tag_key varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_rp_tag_mapping_pool (resource_pool_id),
  KEY idx_rp_tag_mapping_tag (tag_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- expired_time NULL: never expires
CREATE TABLE IF NOT EXISTS vm_cloud_server (
  cloud_server_id varchar(64) NOT NULL,
  product_id varchar(64) DEFAULT NULL,
  apply_user varchar(64) DEFAULT NULL,
  expired_time bigint DEFAULT NULL,
  app_cluster varchar(64) DEFAULT NULL,
  app_role varchar(64) DEFAULT NULL,
  PRIMARY KEY (cloud_server_id),
  KEY idx_vm_cloud_server_cluster (app_cluster)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- workspace_id holds the organization id for the org_* keys and is null for the default keys
CREATE TABLE IF NOT EXISTS vm_configuration (
  id int NOT NULL AUTO_INCREMENT,
  `key` varchar(64) DEFAULT NULL,
  workspace_id varchar(64) DEFAULT NULL,
  last_update_by varchar(64) DEFAULT NULL,
  last_update_time bigint DEFAULT NULL,
  value longtext,
  PRIMARY KEY (id),
  KEY idx_vm_configuration_key (`key`, workspace_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_order_check (
  id varchar(64) NOT NULL,
  order_id varchar(128) DEFAULT NULL,
  order_item_id varchar(64) DEFAULT NULL,
  vm_name varchar(255) DEFAULT NULL,
  account_id varchar(64) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_vm_order_check_name (vm_name),
  KEY idx_vm_order_check_item (order_item_id),
  KEY idx_vm_order_check_order (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS vm_price_policy (
  id varchar(64) NOT NULL,
  platform varchar(64) DEFAULT NULL,
  region varchar(128) DEFAULT NULL,
  instance_type varchar(128) DEFAULT NULL,
  instance_type_price decimal(20,6) DEFAULT NULL,
  cpu decimal(20,6) DEFAULT NULL,
  memory decimal(20,6) DEFAULT NULL,
  disk decimal(20,6) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_vm_price_policy_platform (platform)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- host holds the host id; credential_id the cloud account id
CREATE TABLE IF NOT EXISTS vm_resource_allocate (
  id varchar(64) NOT NULL,
  order_id varchar(128) DEFAULT NULL,
  order_item_id varchar(64) DEFAULT NULL,
  credential_id varchar(64) DEFAULT NULL,
  host varchar(128) DEFAULT NULL,
  datastore varchar(255) DEFAULT NULL,
  cpu int DEFAULT NULL,
  memory bigint DEFAULT NULL,
  disk bigint DEFAULT NULL,
  deleted tinyint(1) NOT NULL DEFAULT 0,
  update_time datetime DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY idx_vm_resource_allocate_item (order_item_id),
  KEY idx_vm_resource_allocate_order (order_id),
  KEY idx_vm_resource_allocate_host (host),
  KEY idx_vm_resource_allocate_datastore (datastore)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- storage_type is 'datastore' or 'StoragePod'; parent is the name of the pod a datastore is in
CREATE TABLE IF NOT EXISTS vsphere_datastore (
  id varchar(64) NOT NULL,
  account_id varchar(64) DEFAULT NULL,
  datastore_id varchar(128) DEFAULT NULL,
  datastore_name varchar(255) DEFAULT NULL,
  region varchar(128) DEFAULT NULL,
  storage_type varchar(32) DEFAULT NULL,
  type varchar(64) DEFAULT NULL,
  parent varchar(255) DEFAULT NULL,
  capacity bigint DEFAULT NULL,
  free_space bigint DEFAULT NULL,
  provisioned bigint DEFAULT NULL,
  datastore_limit bigint DEFAULT NULL,
  multiple_host_access tinyint(1) DEFAULT NULL,
  last_sync_timestamp bigint DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_vsphere_datastore_account (account_id, datastore_id),
  KEY idx_vsphere_datastore_name (account_id, region, datastore_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
