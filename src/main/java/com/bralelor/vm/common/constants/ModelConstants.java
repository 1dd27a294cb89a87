package com.bralelor.vm.common.constants;

public class ModelConstants {
    /**
     * The constants are lower-case, so name() returns ids such as "vm_create" exactly as written.
     */
    public enum  MODEL_ID  {
        vm_config_update, // 修改配置
        vm_recycle,// 回收
        vm_disk_update, //磁盘升级
        vm_create,//创建
        vm_renew,//续费
        vm_cluster,//集群
        vm_clone, //克隆
        vm_deploy_middleware
    }
}
