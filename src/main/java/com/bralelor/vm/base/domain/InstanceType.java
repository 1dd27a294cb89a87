/*
 * Holds one instance type's id, name, cpu and memory values and a service string as a serializable
 * bean whose getters and setters store and return each value with no checks or conversion.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class InstanceType implements Serializable {
    private Integer id;
    private String name;
    private Integer cpu;
    private Integer memory;
    private String service;

    /**
     * Fixed at 1L, so Java serialization accepts a stream written by any build of this class that
     * keeps the same value.
     */
    private static final long serialVersionUID = 1L;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCpu() {
        return cpu;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public Integer getMemory() {
        return memory;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
