/*
 * Reads dictionary rows by category through DictionaryMapper and shapes them for callers: flat
 * lists per category, a single lookup by key, a nested category-by-key map, and OS or middleware
 * entries each joined with its versions. Every public method runs its own query and nothing is
 * cached, so each call sees the current rows. withVersions links a base category to its version
 * category by equal dictionary keys.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.commons.server.base.domain.DictionaryExample;
import com.bralelor.commons.server.base.mapper.DictionaryMapper;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.vm.dto.DictionaryOsDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * OS and middleware dictionaries. A version entry carries the key of the OS (or middleware) it
 * belongs to as its own dictionary key, e.g. vm_os {centos, CentOS} and vm_os_version {centos, 7}.
 */
@Service
public class DictionaryService {
    /**
     * Category names as stored in the dictionary rows; each base category pairs with the version
     * category below it.
     */
    private static final String VM_OS = "vm_os";
    private static final String VM_OS_VERSION = "vm_os_version";
    private static final String VM_MIDDLEWARE = "vm_middleware";
    private static final String VM_MIDDLEWARE_VERSION = "vm_middleware_version";

    @Resource
    private DictionaryMapper dictionaryMapper;

    public List<Dictionary> getOsCategoryList() {
        return listByCategory(VM_OS);
    }

    public List<Dictionary> getOsVersionCategoryList() {
        return listByCategory(VM_OS_VERSION);
    }

    public List<Dictionary> getMiddlewareCategoryList() {
        return listByCategory(VM_MIDDLEWARE);
    }

    public List<Dictionary> getMiddlewareVersionCategoryList() {
        return listByCategory(VM_MIDDLEWARE_VERSION);
    }

    public List<DictionaryOsDTO> getOsCategory() {
        return withVersions(VM_OS, VM_OS_VERSION);
    }

    public List<DictionaryOsDTO> getMiddlewareCategory() {
        return withVersions(VM_MIDDLEWARE, VM_MIDDLEWARE_VERSION);
    }

    /**
     * Null when the category has no entry with this key.
     */
    public Dictionary getDictionary(String category, String key) {
        // Loads the whole category and filters in memory; a null key matches nothing, and when
        // keys repeat the first row in query order wins.
        return listByCategory(category).stream().filter(dictionary -> key != null && key.equals(dictionary.getDictionaryKey())).findFirst().orElse(null);
    }

    /**
     * category -> dictionary key -> entries, for the given categories only.
     */
    public Map<String, Map<String, List<Dictionary>>> getDictionaryMap(String... categories) {
        DictionaryExample example = new DictionaryExample();
        example.createCriteria().andCategoryIn(Arrays.asList(categories));
        // Two-level grouping; for example rows vm_os/centos once and vm_os_version/centos twice
        // give {vm_os: {centos: 1 row}, vm_os_version: {centos: 2 rows}}. groupingBy throws on a
        // null category or dictionary key.
        return dictionaryMapper.selectByExample(example).stream()
                .collect(Collectors.groupingBy(Dictionary::getCategory, Collectors.groupingBy(Dictionary::getDictionaryKey)));
    }

    private List<Dictionary> listByCategory(String category) {
        DictionaryExample example = new DictionaryExample();
        example.createCriteria().andCategoryEqualTo(category);
        return dictionaryMapper.selectByExample(example);
    }

    private List<DictionaryOsDTO> withVersions(String category, String versionCategory) {
        // Versions are grouped once by key, so each base entry finds its list by lookup instead of
        // a further query; a null version key makes groupingBy throw.
        Map<String, List<Dictionary>> versions = listByCategory(versionCategory).stream().collect(Collectors.groupingBy(Dictionary::getDictionaryKey));
        return listByCategory(category).stream().map(dictionary -> {
            // Copies the row's matching properties into the DTO before its versions are attached.
            DictionaryOsDTO dto = BeanUtils.copyBean(new DictionaryOsDTO(), dictionary);
            // An entry without versions gets the shared immutable empty list, never null; for
            // example centos with rows 7 and 8 gets both, and an entry with no version rows gets
            // an empty list.
            dto.setVersionList(versions.getOrDefault(dictionary.getDictionaryKey(), Collections.emptyList()));
            return dto;
        }).collect(Collectors.toList());
    }
}
