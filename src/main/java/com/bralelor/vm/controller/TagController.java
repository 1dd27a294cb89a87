/*
 * Serves tag lists to the cloud server pages and stores or removes mappings between tags and
 * resources. Tag reads come from VmTagService, product tags from ProductService, and mapping reads
 * and writes from TagMappingService. The two save endpoints split one submitted list into
 * deletions and saves by a resourceType marker, then always save before they delete. They differ
 * only in whether saving goes through saveTagMappings or saveTagMappingsBatch.
 */
package com.bralelor.vm.controller;

import com.bralelor.commons.server.base.domain.Tag;
import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.server.model.TagDTO;
import com.bralelor.commons.server.service.TagMappingService;
import com.bralelor.vm.service.ProductService;
import com.bralelor.vm.service.VmTagService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("tag")
@Api(tags = {"标签"})
public class TagController {

    @Resource
    private VmTagService vmTagService;
    @Resource
    private TagMappingService tagMappingService;
    @Resource
    private ProductService productService;

    @ApiOperation("查看所有标签(包含标签值)")
    @GetMapping("listAll")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<TagDTO> selectAllTags() {
        return vmTagService.selectAllTags();
    }

    // Unlike listAll, this returns Tag entities from listAllEnabledTags rather than TagDTOs.
    @GetMapping("listAllTags")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<Tag> listAllTags() {
        return vmTagService.listAllEnabledTags();
    }

    @ApiOperation("查看所有可编辑标签")
    @GetMapping("listAll/editable")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<TagDTO> selectEditableTags() {
        // Keeps every tag whose tagType is not exactly "SYSTEM". The check is case-sensitive, and
        // a tag with a null tagType is kept.
        return vmTagService.selectAllTags().stream().filter(tag -> !"SYSTEM".equals(tag.getTagType())).collect(Collectors.toList());
    }

    @PostMapping("mapping/save")
    @RequiresPermissions("CLOUD_SERVER:READ+TAG_SAVE")
    public void saveTagMapping(@RequestBody List<TagMapping> tagMappings) throws Exception {
        List<TagMapping> deleteTagMapping = null;
        List<TagMapping> saveTagMapping = null;
        // For null or empty input both lists stay null and are still passed on. Otherwise each
        // mapping lands in exactly one list: a resourceType of "DELETE" in any letter case goes to
        // the deletions, and anything else, including null, goes to the saves. For example,
        // [{resourceType:"delete"},{resourceType:"VM"}] gives one deletion and one save.
        if (CollectionUtils.isNotEmpty(tagMappings)){
            deleteTagMapping = tagMappings.stream().filter(tagMapping -> "DELETE".equalsIgnoreCase(tagMapping.getResourceType())).collect(Collectors.toList());
            saveTagMapping = tagMappings.stream().filter(tagMapping -> !"DELETE".equalsIgnoreCase(tagMapping.getResourceType())).collect(Collectors.toList());
        }
        // Saves run before deletes, so if saving throws, no deletions happen.
        tagMappingService.saveTagMappings(saveTagMapping);
        tagMappingService.deleteTagMappings(deleteTagMapping);
    }

    @PostMapping("mapping/saveTags")
    @RequiresPermissions("CLOUD_SERVER:READ+TAG_SAVE")
    public void saveBatchTagsMapping(@RequestBody List<TagMapping> tagMappings) throws Exception {
        List<TagMapping> deleteTagMapping = null;
        List<TagMapping> saveTagMapping = null;
        if (CollectionUtils.isNotEmpty(tagMappings)){
            deleteTagMapping = tagMappings.stream().filter(tagMapping -> "DELETE".equalsIgnoreCase(tagMapping.getResourceType())).collect(Collectors.toList());
            saveTagMapping = tagMappings.stream().filter(tagMapping -> !"DELETE".equalsIgnoreCase(tagMapping.getResourceType())).collect(Collectors.toList());
        }
        // Partitioning is the same as in mapping/save; only the save call differs.
        tagMappingService.saveTagMappingsBatch(saveTagMapping);
        tagMappingService.deleteTagMappings(deleteTagMapping);
    }


    @GetMapping("product/list")
    @RequiresPermissions("PRODUCT_TAG:READ")
    @ApiOperation("查看产品标签")
    public Object listProductTags(){
        return productService.getProductTags();
    }

    @PostMapping("mapping/list")
    @RequiresPermissions("CLOUD_SERVER:READ")
    public List<TagMapping> listTagMapping(@RequestBody Map<String, String> params) {
        return tagMappingService.selectTagMappings(params);
    }

}
