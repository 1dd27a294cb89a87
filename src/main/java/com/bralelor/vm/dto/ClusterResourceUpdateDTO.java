/*
 * Extends OrchestratorTaskModel with a serverId and two strings, currentText and updatedText. They
 * are stored and returned as given, with no checks or conversion, and every field starts null.
 */
package com.bralelor.vm.dto;

import com.bralelor.vm.base.domain.OrchestratorTaskModel;

public class ClusterResourceUpdateDTO extends OrchestratorTaskModel {

  private String serverId;
  private String currentText;
  private String updatedText;

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public String getCurrentText() {
    return currentText;
  }

  public void setCurrentText(String currentText) {
    this.currentText = currentText;
  }

  public String getUpdatedText() {
    return updatedText;
  }

  public void setUpdatedText(String updatedText) {
    this.updatedText = updatedText;
  }

}
