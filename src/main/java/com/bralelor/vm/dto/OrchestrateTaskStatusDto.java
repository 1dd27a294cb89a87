/*
 * Counts start, end, exception and fail events through the increment calls and folds the counts
 * into one workflow status name.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.common.constants.ActivitiNode;

public class OrchestrateTaskStatusDto {
  private int startCount;
  private int endCount;
  private int exceptionCount;
  private int failCount;

  public void incrementStart() {
    this.startCount++;
  }

  public void incrementEnd() {
    this.endCount++;
  }

  public void incrementException() {
    this.exceptionCount++;
  }

  public void incrementFailCount() {
    this.failCount++;
  }

  /**
   * Checks in a fixed order. Any exception gives ERROR. Otherwise at least one end decides between
   * WARNING and SUCCESS by failCount, and endCount is not compared with startCount. No end gives
   * RUNNING, even with zero starts. Example: start 2, end 1, fail 1 gives WARNING.
   */
  public String getStatus() {
    if (this.exceptionCount > 0) {
      // 任务执行异常
      return ActivitiNode.WorkflowStatus.ERROR.name();
    } else if (this.endCount > 0 && this.startCount == 0) {
      // Reached only when ends were counted while the start count is zero.
      throw new IllegalStateException("日志状态异常，只有开始节点，没有结束节点！");
    } else if (this.endCount > 0) {
      // 所有任务都结束
      if (this.failCount > 0) {
        // 部分任务执行失败
        return ActivitiNode.WorkflowStatus.WARNING.name();
      } else {
        // 所有任务成功
        return ActivitiNode.WorkflowStatus.SUCCESS.name();
      }

    } else {
      // 仍然有任务在执行
      return ActivitiNode.WorkflowStatus.RUNNING.name();
    }
  }
}
