/*
 * Serves dictionary lookups under dictionary as plain GET endpoints with no permission annotation,
 * each returning one DictionaryService result unchanged. Operating systems and middleware are
 * offered in the same three forms: a category list, a version list, and a combined DTO list.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Dictionary;
import com.bralelor.vm.dto.DictionaryOsDTO;
import com.bralelor.vm.service.DictionaryService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("dictionary")
public class DictionaryController {
    @Resource
    private DictionaryService dictionaryService;

    @GetMapping("list/vm_os")
    public List<Dictionary> osCategoryList() {
        return dictionaryService.getOsCategoryList();
    }

    @GetMapping("list/vm_os_version")
    public List<Dictionary> osVersionCategoryList() {
        return dictionaryService.getOsVersionCategoryList();
    }

    /**
     * Returns DictionaryOsDTO objects rather than Dictionary rows. middlewareList below uses the
     * same DTO type for middleware.
     */
    @GetMapping("os/list")
    public List<DictionaryOsDTO> osList() {
        return dictionaryService.getOsCategory();
    }

    @GetMapping("list/vm_middleware")
    public List<Dictionary> middlewareCategoryList() {
        return dictionaryService.getMiddlewareCategoryList();
    }

    @GetMapping("list/vm_middleware_version")
    public List<Dictionary> middlewareVersionCategoryList() {
        return dictionaryService.getMiddlewareVersionCategoryList();
    }

    @GetMapping("middleware/list")
    public List<DictionaryOsDTO> middlewareList() {
        return dictionaryService.getMiddlewareCategory();
    }

}
