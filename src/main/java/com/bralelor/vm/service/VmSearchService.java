/*
 * Passes region and OS lookups straight through to ExtSearchMapper, returning rows as string maps
 * inside transactions that are rolled back on any exception.
 */
package com.bralelor.vm.service;

import com.bralelor.vm.base.mapper.ext.ExtSearchMapper;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class VmSearchService {

    @Resource
    private ExtSearchMapper extSearchMapper;

    public List<Map<String, String>> getAllRegion() {
        return extSearchMapper.getAllRegion();
    }

    public List<Map<String, String>> getAllOs() {
        return extSearchMapper.getAllOs();
    }
}
