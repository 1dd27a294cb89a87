/*
 * MyBatis mapper for image lookups: a list filtered by an ImageRequest, single lookups by internal
 * image id or by cloud image id, and getReaptImages, which also takes an ImageRequest.
 */
package com.bralelor.vm.base.mapper.ext;

import com.bralelor.vm.dto.ImageDTO;
import com.bralelor.vm.dto.request.ImageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExtCloudImageMapper {
    List<ImageDTO> listImage(ImageRequest request);

    /**
     * Returns a single row, so with MyBatis a query that matches no row gives null here.
     */
    ImageDTO getImageDTO(@Param("imageId") String imageId);

    ImageDTO getImageDTOByCloudImageId(@Param("cloudImageId") String cloudImageId);

    List<ImageDTO> getReaptImages(ImageRequest request);
}
