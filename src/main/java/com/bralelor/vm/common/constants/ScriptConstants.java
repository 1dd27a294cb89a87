/*
 * Names of built-in provisioning scripts, each paired with a Chinese display label.
 */
package com.bralelor.vm.common.constants;

public class ScriptConstants {
   public enum Name {
        ALLOCATE_IP("分配 IP 地址"),
        SET_PASSWORD("设置密码"),
        ADD_DOMAIN("加域"),
        INIT_OS_AFTER("初始化操作系统"),
        SET_HOSTNAME("设置主机名"),
        MOUNT_NEW_DISK("挂载新磁盘"),
        SAVE_DISK_INFO("存储磁盘信息");
       private String description;
       Name(String description) {
           this.description = description ;
       }

       /**
        * Returns the label passed to the constructor, while name() still gives the constant name.
        */
       public String getDescription() {
           return description;
       }
    }
}
