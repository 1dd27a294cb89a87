/*
 * Labels each kind of sync job with a display name and builds its start, done and error log texts
 * by appending fixed suffixes to that name.
 */
package com.bralelor.vm.service.sync;

public enum SyncJobType {
    SERVER("虚拟机"),
    HOST("宿主机"),
    DATASTORE("存储器"),
    DATASTORE_METRIC("存储器监控"),
    HOST_SERVER_METRIC("宿主机/虚拟机监控"),
    DISK("云磁盘"),
    DISK_METRIC("云磁盘监控"),
    IMAGE("镜像"),
    EVENT("事件"),
    ALARM("告警");

    private String type;

    SyncJobType(String type){
        this.type = type;
    }

    public String syncStart(){
        return this.type + "同步开始";
    }

    public String syncDone(){
        return this.type + "同步完成";
    }

    public String syncError(){
        return this.type + "同步出错";
    }

}
