/*
 * MyBatis mapper that returns the tags of one product, and every product together with its tags as
 * DTOs.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.base.domain.ProductTag;
import com.bralelor.vm.dto.ProductDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VmExtProductMapper {

    List<ProductTag> getTagsOfProduct(@Param("productId") String productId);

    List<ProductDTO> listAllWithTag();
}
