/*
 * Holds a currentText and updatedText pair with a description, an autoMount flag and a startTime,
 * all stored as given. Unlike ClusterResourceUpdateDTO, it has no base class and no server id.
 */
package com.bralelor.vm.dto;

public class ResourceUpdateDTO {
  /**
   * autoMount and startTime are boxed, so each reads null until set and must be null-checked
   * before unboxing.
   */
  private Boolean autoMount;
  private String currentText;
  private String updatedText;
  private String description;
  private Long startTime;

  public Boolean getAutoMount() {
    return autoMount;
  }

  public void setAutoMount(Boolean autoMount) {
    this.autoMount = autoMount;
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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }
}
