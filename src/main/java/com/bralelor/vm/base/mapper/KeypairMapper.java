/*
 * Declares MyBatis persistence for keypairs in two types. Inserts, the selective and WithBLOBs
 * updates, and selectByPrimaryKey use KeypairWithBLOBs. selectByExample, updateByExample and
 * updateByPrimaryKey use the plain Keypair.
 */
package com.bralelor.vm.base.mapper;

import com.bralelor.vm.base.domain.Keypair;
import com.bralelor.vm.base.domain.KeypairExample;
import com.bralelor.vm.base.domain.KeypairWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface KeypairMapper {
    long countByExample(KeypairExample example);

    int deleteByExample(KeypairExample example);

    int deleteByPrimaryKey(String id);

    int insert(KeypairWithBLOBs record);

    int insertSelective(KeypairWithBLOBs record);

    List<KeypairWithBLOBs> selectByExampleWithBLOBs(KeypairExample example);

    /**
     * Returns plain Keypair objects; selectByExampleWithBLOBs returns KeypairWithBLOBs for the
     * same criteria.
     */
    List<Keypair> selectByExample(KeypairExample example);

    KeypairWithBLOBs selectByPrimaryKey(String id);

    int updateByExampleSelective(@Param("record") KeypairWithBLOBs record, @Param("example") KeypairExample example);

    int updateByExampleWithBLOBs(@Param("record") KeypairWithBLOBs record, @Param("example") KeypairExample example);

    /**
     * Takes a Keypair, whereas updateByExampleWithBLOBs takes a KeypairWithBLOBs; pick the method
     * that matches the type of the record being written.
     */
    int updateByExample(@Param("record") Keypair record, @Param("example") KeypairExample example);

    int updateByPrimaryKeySelective(KeypairWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(KeypairWithBLOBs record);

    int updateByPrimaryKey(Keypair record);
}
