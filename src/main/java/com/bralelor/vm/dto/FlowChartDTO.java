/*
 * Holds the pieces of a flow chart in one mutable object: the job list, their relations, JSON
 * nodes, logs grouped by a string key and nodes grouped by integer level. It has no logic. Each
 * getter returns the stored reference, so a caller that changes a returned list or map changes
 * this object's state.
 */
package com.bralelor.vm.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.vm.base.domain.OrchestrateTaskLog;
import com.bralelor.vm.base.domain.OrchestrateWorkJob;
import com.bralelor.vm.base.domain.OrchestrateWorkJobRelation;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

public class FlowChartDTO {
    private List<OrchestrateWorkJob> tasks;
    private JSONArray nodes;
    private List<OrchestrateWorkJobRelation> relations;
    private Map<String, List<OrchestrateTaskLog>> logMap;
    /**
     * Spring's MultiValueMap lets one level key hold several JSONObject entries, where a plain Map
     * would keep only the last one put.
     */
    private MultiValueMap<Integer, JSONObject> levelMap;
    private Map<Integer, Integer> levelIndexMap;
    /**
     * Primitive int, so it reads 0 until setLevels is called, while the map and list fields read
     * null.
     */
    private int levels;

    public List<OrchestrateWorkJob> getTasks() {
        return tasks;
    }

    public void setTasks(List<OrchestrateWorkJob> tasks) {
        this.tasks = tasks;
    }

    public JSONArray getNodes() {
        return nodes;
    }

    public void setNodes(JSONArray nodes) {
        this.nodes = nodes;
    }

    public List<OrchestrateWorkJobRelation> getRelations() {
        return relations;
    }

    public void setRelations(List<OrchestrateWorkJobRelation> relations) {
        this.relations = relations;
    }

    public Map<String, List<OrchestrateTaskLog>> getLogMap() {
        return logMap;
    }

    public void setLogMap(Map<String, List<OrchestrateTaskLog>> logMap) {
        this.logMap = logMap;
    }

    public MultiValueMap<Integer, JSONObject> getLevelMap() {
        return levelMap;
    }

    public void setLevelMap(MultiValueMap<Integer, JSONObject> levelMap) {
        this.levelMap = levelMap;
    }

    public Map<Integer, Integer> getLevelIndexMap() {
        return levelIndexMap;
    }

    public void setLevelIndexMap(Map<Integer, Integer> levelIndexMap) {
        this.levelIndexMap = levelIndexMap;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

}
