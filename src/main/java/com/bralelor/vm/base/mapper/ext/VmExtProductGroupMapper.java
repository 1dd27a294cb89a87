/*
 * MyBatis mapper for product groups: the products in one group, and the groups that are related or
 * not related to a workspace or organization.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.Product;
import com.bralelor.vm.dto.ProductGroupDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmExtProductGroupMapper {

    /**
     * Returns full Product rows for a single productGroupId.
     */
    List<Product> getProductGroupProducts(@Param("productGroupId") String productGroupId);

    /*
     * 获取空间或组织已关联的product_group
     */
    List<ProductGroupDTO> getRelateProductGroups(@Param("workspaceId") String workspaceId, @Param("organizationId") String organizationId);

    /*
    * 获取空间或组织未关联的product_group
    * */
    List<ProductGroupDTO> getUnRelateProductGroups(@Param("workspaceId") String workspaceId, @Param("organizationId") String organizationId);
}
