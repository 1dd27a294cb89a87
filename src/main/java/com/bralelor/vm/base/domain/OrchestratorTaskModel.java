/*
 * Models a task graph node read from JSON rather than a stored row, so unlike the entity classes
 * it is not Serializable and its setters do no trimming. Links to other tasks are held only as
 * lists of id strings that other code must resolve against the rest of the template.
 */
package com.bralelor.vm.base.domain;

import java.util.List;

/**
 * One task of an orchestration template, as read from an order's JSON: its id and name, the
 * task ids it depends on and the ones that follow it, and whether it is the start or end node.
 */
public class OrchestratorTaskModel {
    private String id;
    private String taskName;
    private String description;
    /**
     * Ids of the tasks that must come before this one; it stays null until set, so callers must
     * check before iterating.
     */
    private List<String> dependencies;
    /**
     * Ids of the tasks that follow this one; like dependencies it is null until set rather than
     * empty.
     */
    private List<String> nextTask;
    /**
     * Primitive booleans, so start and end read as false when the JSON leaves them out; one node
     * can have both set.
     */
    private boolean start;
    private boolean end;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<String> dependencies) {
        this.dependencies = dependencies;
    }

    public List<String> getNextTask() {
        return nextTask;
    }

    public void setNextTask(List<String> nextTask) {
        this.nextTask = nextTask;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "OrchestratorTaskModel{" +
                "id='" + id + '\'' +
                ", taskName='" + taskName + '\'' +
                ", description='" + description + '\'' +
                ", dependencies=" + dependencies +
                ", nextTask=" + nextTask +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
