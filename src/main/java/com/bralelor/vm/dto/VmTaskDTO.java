/*
 * Extends the orchestrator task model with the virtual machine details of a task: product ID and
 * product record, OS and OS version, a count, upper and lower numbers, and a role name. Every
 * value comes in through a setter with no checks, and toString appends them to the parent's text.
 */
package com.bralelor.vm.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.bralelor.vm.base.domain.OrchestratorTaskModel;
import com.bralelor.vm.base.domain.ProductWithBLOBs;

public class VmTaskDTO extends OrchestratorTaskModel {
    private String productId;
    /**
     * fastjson maps this field to the JSON key vm_os rather than vmOs; vmOsVersion below likewise
     * uses vm_os_version.
     */
    @JSONField(name = "vm_os")
    private String vmOs;
    @JSONField(name = "vm_os_version")
    private String vmOsVersion;
    /**
     * The three counts are Integer, so null means not set; unboxing a null one into int throws
     * NullPointerException.
     */
    private Integer count;
    private Integer maxNum;
    private Integer minNum;
    private String roleName;
    /**
     * Held apart from productId; this class does not keep the two in step.
     */
    private ProductWithBLOBs currentProduct;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getVmOs() {
        return vmOs;
    }

    public void setVmOs(String vmOs) {
        this.vmOs = vmOs;
    }

    public String getVmOsVersion() {
        return vmOsVersion;
    }

    public void setVmOsVersion(String vmOsVersion) {
        this.vmOsVersion = vmOsVersion;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(Integer maxNum) {
        this.maxNum = maxNum;
    }

    public Integer getMinNum() {
        return minNum;
    }

    public void setMinNum(Integer minNum) {
        this.minNum = minNum;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public ProductWithBLOBs getCurrentProduct() {
        return currentProduct;
    }

    public void setCurrentProduct(ProductWithBLOBs currentProduct) {
        this.currentProduct = currentProduct;
    }

    @Override
    public String toString() {
        // Joins super.toString() and this class's fields with no separator, giving text like
        // ...}VmTaskDTO{productId='p1', vmOs='null', ...}; a null String prints as 'null' inside
        // the quotes.
        return super.toString() +
                "VmTaskDTO{" +
                "productId='" + productId + '\'' +
                ", vmOs='" + vmOs + '\'' +
                ", vmOsVersion='" + vmOsVersion + '\'' +
                ", count=" + count +
                ", maxNum=" + maxNum +
                ", minNum=" + minNum +
                ", roleName='" + roleName + '\'' +
                ", currentProduct=" + currentProduct +
                '}';
    }
}
