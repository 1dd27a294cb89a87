/*
 * Adds a nested list of version entries to a dictionary entry, which gives a category-to-version
 * tree.
 */
package com.bralelor.vm.dto;

import com.bralelor.commons.server.base.domain.Dictionary;

import java.util.List;

/**
 * An OS (or middleware) category entry with the version entries that belong to it.
 */
public class DictionaryOsDTO extends Dictionary {

    /**
     * The entries are plain Dictionary, not DictionaryOsDTO, so the tree stops at two levels.
     */
    private List<Dictionary> versionList;

    public List<Dictionary> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<Dictionary> versionList) {
        this.versionList = versionList;
    }
}
