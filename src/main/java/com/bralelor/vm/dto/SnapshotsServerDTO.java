/*
 * Pairs one CloudServer with a list of F2CSnapshot entries so both can be returned together. The
 * class only stores the two references, and either may be null until it is set.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.sdk.model.F2CSnapshot;

import java.util.List;

public class SnapshotsServerDTO {
    private CloudServer server;
    private List<F2CSnapshot> snapshots;

    public CloudServer getServer() {
        return server;
    }

    public void setServer(CloudServer server) {
        this.server = server;
    }

    public List<F2CSnapshot> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<F2CSnapshot> snapshots) {
        this.snapshots = snapshots;
    }
}
