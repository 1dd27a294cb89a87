/*
 * Batch clone input: a list of servers to clone and a list of tags, held as two separate lists
 * with no link between their entries and no check for null or empty.
 */
package com.bralelor.vm.dto.request;

import com.bralelor.commons.server.model.TagDTO;
import com.bralelor.vm.dto.CloudServerCloneDTO;

import java.util.List;

public class CloudServerCloneRequest {

    private List<CloudServerCloneDTO> servers;
    private List<TagDTO> tagItems;

    public List<CloudServerCloneDTO> getServers() {
        return servers;
    }

    public void setServers(List<CloudServerCloneDTO> servers) {
        this.servers = servers;
    }

    public List<TagDTO> getTagItems() {
        return tagItems;
    }

    public void setTagItems(List<TagDTO> tagItems) {
        this.tagItems = tagItems;
    }
}
