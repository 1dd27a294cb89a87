/*
 * Serializable record holding only an id, which CronJobRecordExample can query.
 */
package com.bralelor.vm.base.domain;

import java.io.Serializable;

public class CronJobRecord implements Serializable {
    private String id;

    private static final long serialVersionUID = 1L;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
