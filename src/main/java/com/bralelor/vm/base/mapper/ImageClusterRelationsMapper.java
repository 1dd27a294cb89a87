/*
 * Provides MyBatis create, read, update, delete and count operations on ImageClusterRelations
 * records, by String id or by ImageClusterRelationsExample criteria. Writes return affected-row
 * counts, and countByExample returns a long.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.ImageClusterRelations;
import com.bralelor.vm.base.domain.ImageClusterRelationsExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ImageClusterRelationsMapper {
    long countByExample(ImageClusterRelationsExample example);

    int deleteByExample(ImageClusterRelationsExample example);

    int deleteByPrimaryKey(String id);

    int insert(ImageClusterRelations record);

    int insertSelective(ImageClusterRelations record);

    List<ImageClusterRelations> selectByExample(ImageClusterRelationsExample example);

    ImageClusterRelations selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") ImageClusterRelations record, @Param("example") ImageClusterRelationsExample example);

    int updateByExample(@Param("record") ImageClusterRelations record, @Param("example") ImageClusterRelationsExample example);

    int updateByPrimaryKeySelective(ImageClusterRelations record);

    int updateByPrimaryKey(ImageClusterRelations record);
}
