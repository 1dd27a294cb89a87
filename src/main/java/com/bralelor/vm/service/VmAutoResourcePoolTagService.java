/*
 * Keeps the links between an automatic resource-pool rule and tag keys, and turns a rule's linked
 * tags into a two-level parent/child tree for display. saveTagMapping and deleteMapping write link
 * rows through VmAutoResourcePoolRuleTagMappingMapper. getResourcePoolTagList reads a rule's
 * links, loads the full tag table through list(), and groups the linked child tags under their
 * parent tags. For a non-blank id, saving replaces the rule's existing links rather than merging
 * with them.
 */
package com.bralelor.vm.service;

import com.bralelor.vm.base.domain.ResourcePoolTag;
import com.bralelor.vm.base.domain.ResourcePoolTagExample;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleTagMapping;
import com.bralelor.vm.base.domain.VmAutoResourcePoolRuleTagMappingExample;
import com.bralelor.vm.base.mapper.ResourcePoolTagMapper;
import com.bralelor.vm.base.mapper.VmAutoResourcePoolRuleTagMappingMapper;
import com.bralelor.vm.dto.ResourcePoolTagDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class VmAutoResourcePoolTagService {
    @Resource
    private VmAutoResourcePoolRuleTagMappingMapper autoResourcePoolRuleTagMappingMapper;
    @Resource
    private ResourcePoolTagMapper resourcePoolTagMapper;

    /**
     * Deletes first so that the stored set matches tagKeys afterwards, and a null or empty list
     * leaves the rule with no links. Each key becomes its own row, so a repeated key is stored
     * twice. With a blank id nothing is deleted, but rows are still inserted.
     */
    public void saveTagMapping(String resourcePoolId, List<String> tagKeys) {
        deleteMapping(resourcePoolId);
        if (tagKeys == null || tagKeys.size() == 0) {
            return;
        }
        for (String tagKey : tagKeys) {
            VmAutoResourcePoolRuleTagMapping resourcePoolRuleTagMapping = new VmAutoResourcePoolRuleTagMapping();
            resourcePoolRuleTagMapping.setAutoResourcePoolRuleId(resourcePoolId);
            resourcePoolRuleTagMapping.setTagKey(tagKey);
            autoResourcePoolRuleTagMappingMapper.insert(resourcePoolRuleTagMapping);
        }
    }

    public void deleteMapping(String resourcePoolId) {
        // A blank id is not used as a criterion, so no rows are removed in that case.
        if (StringUtils.isNotBlank(resourcePoolId)) {
            VmAutoResourcePoolRuleTagMappingExample example = new VmAutoResourcePoolRuleTagMappingExample();
            example.createCriteria().andAutoResourcePoolRuleIdEqualTo(resourcePoolId);
            autoResourcePoolRuleTagMappingMapper.deleteByExample(example);
        }
    }

    private List<VmAutoResourcePoolRuleTagMapping> listTagMapping(List<String> resourcePoolIds) {
        VmAutoResourcePoolRuleTagMappingExample example = new VmAutoResourcePoolRuleTagMappingExample();
        example.createCriteria().andAutoResourcePoolRuleIdIn(resourcePoolIds);
        return autoResourcePoolRuleTagMappingMapper.selectByExample(example);
    }
    private List<VmAutoResourcePoolRuleTagMapping> listTagMapping(String resourcePoolId) {
        VmAutoResourcePoolRuleTagMappingExample example = new VmAutoResourcePoolRuleTagMappingExample();
        example.createCriteria().andAutoResourcePoolRuleIdEqualTo(resourcePoolId);
        return autoResourcePoolRuleTagMappingMapper.selectByExample(example);
    }
    public List<ResourcePoolTag> list() {
        ResourcePoolTagExample example = new ResourcePoolTagExample();
        // Returns every tag with the highest _index first; the tree builder below uses this list
        // only for lookup by id, so the order does not affect its output.
        example.setOrderByClause("_index desc");
        return resourcePoolTagMapper.selectByExample(example);
    }
    /**
     * Collects the rule's tag keys in the order the mapper returns the rows and passes them to the
     * tree builder.
     */
    public List<ResourcePoolTagDTO> getResourcePoolTagList(String resourcePoolId) {
        List<VmAutoResourcePoolRuleTagMapping> tagMappings = listTagMapping(resourcePoolId);
        List<String> tagKeys = new ArrayList<>();
        for (VmAutoResourcePoolRuleTagMapping tagMapping : tagMappings) {
            tagKeys.add(tagMapping.getTagKey());
        }
        return getResourcePoolTagList(tagKeys);
    }
    /**
     * Creates parents in the order their first child key appears and adds children in key order.
     * Example: keys [b1, a1, b2], where b1 and b2 have parent B and a1 has parent A, give [B{b1,
     * b2}, A{a1}]. Every node is marked checked.
     */
    private List<ResourcePoolTagDTO> getResourcePoolTagList(List<String> tagKeys) {
        List<ResourcePoolTagDTO> result = new ArrayList<>();
        List<ResourcePoolTag> tags = list();
        Map<String, ResourcePoolTag> tagMap = new HashMap<>();
        for (ResourcePoolTag tag : tags) {
            tagMap.put(tag.getId(), tag);
        }
        Map<String, ResourcePoolTagDTO> resourcePoolTagMap = new HashMap<>();
        for (String tagKey : tagKeys) {
            ResourcePoolTag tag = tagMap.get(tagKey);
            // Keys with no matching tag, and tags without a parent, are skipped, so a linked
            // top-level tag never appears on its own.
            if (tag != null && tag.getParent() != null) {
                if (!resourcePoolTagMap.containsKey(tag.getParent())) {
                    ResourcePoolTag parentTag = tagMap.get(tag.getParent());
                    // A child whose parent id is not in the tag table is dropped; later children
                    // of the same missing parent repeat this lookup and are dropped too.
                    if (parentTag == null) {
                        continue;
                    }
                    ResourcePoolTagDTO parent = new ResourcePoolTagDTO();
                    parent.setId(tag.getParent());
                    parent.setTagValue(parentTag.getTagValue());
                    parent.setChildren(new ArrayList<>());
                    parent.setIndex(parentTag.getIndex());
                    resourcePoolTagMap.put(tag.getParent(), parent);
                    parent.setChecked(true);
                    result.add(parent);
                }
                ResourcePoolTagDTO child = new ResourcePoolTagDTO();
                child.setId(tag.getId());
                child.setTagValue(tag.getTagValue());
                child.setChecked(true);
                child.setIndex(tag.getIndex());
                // Never null here, because the parent was either already in the map or was just
                // added above.
                ResourcePoolTagDTO parent = resourcePoolTagMap.get(tag.getParent());
                parent.getChildren().add(child);
            }
        }
        return result;
    }

}
