/*
 * Pairs one OrchestrateWorkJob with a list of OrchestrateTaskLog entries. It is filled either
 * through the two-argument constructor or through the setters after the empty one.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;

import java.util.List;

public class OrchestrateTaskLogDTO {
    /**
     * The fields have package access, so code in this package can read or replace them without
     * going through the setters.
     */
    OrchestrateWorkJob job;
    List<OrchestrateTaskLog> logs;

    public OrchestrateTaskLogDTO() {
    }

    public OrchestrateTaskLogDTO(OrchestrateWorkJob job, List<OrchestrateTaskLog> logs) {
        this.job = job;
        this.logs = logs;
    }

    public OrchestrateWorkJob getJob() {
        return job;
    }

    public void setJob(OrchestrateWorkJob job) {
        this.job = job;
    }

    public List<OrchestrateTaskLog> getLogs() {
        return logs;
    }

    public void setLogs(List<OrchestrateTaskLog> logs) {
        this.logs = logs;
    }
}
