/*
 * Reads and writes the platform's tags for virtual machine resources. Tag values are read straight
 * through TagValueMapper, while tags, new values and mappings go through the shared TagService and
 * TagMappingService. saveCloudServerTag and saveResourceTags both end in tagMapping, which stamps
 * every mapping with the VIRTUALMACHINE resource type, so anything tagged here is recorded as a
 * virtual machine. saveTagIfNotExists looks the tag up by key before saving, so a tag built by
 * generateTag is stored only when its key is new.
 */
package com.bralelor.vm.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bralelor.commons.server.base.domain.Tag;
import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.server.base.domain.TagValueExample;
import com.bralelor.commons.server.base.mapper.TagValueMapper;
import com.bralelor.commons.server.constants.ResourceTypeConstants;
import com.bralelor.commons.server.model.TagDTO;
import com.bralelor.commons.server.service.TagMappingService;
import com.bralelor.commons.server.service.TagService;
import com.bralelor.commons.utils.BeanUtils;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * VM-side use of the platform's tags: tag values and the tag mappings of cloud servers.
 */
@Service
public class VmTagService {
    @Resource
    private TagService tagService;
    @Resource
    private TagMappingService tagMappingService;
    @Resource
    private TagValueMapper tagValueMapper;

    public TagValue getTagValueById(String tagValueId) {
        return tagValueMapper.selectByPrimaryKey(tagValueId);
    }

    /**
     * Filters on the "tagKey" and "tagValue" entries of params when present.
     */
    public List<TagValue> selectTagValues(Map<String, Object> params) {
        // An empty criteria, with neither key given, matches every tag value; entries that are not
        // strings are matched by their toString, so a number 5 filters on "5".
        TagValueExample example = new TagValueExample();
        TagValueExample.Criteria criteria = example.createCriteria();
        if (params.get("tagKey") != null) {
            criteria.andTagKeyEqualTo(params.get("tagKey").toString());
        }
        if (params.get("tagValue") != null) {
            criteria.andTagValueEqualTo(params.get("tagValue").toString());
        }
        return tagValueMapper.selectByExample(example);
    }

    public List<TagDTO> selectAllTags() {
        // All tag values are loaded once and grouped by key, so the tags are filled in memory
        // instead of with one query per tag; a value whose key has no tag is never returned.
        Map<String, List<TagValue>> values = tagValueMapper.selectByExample(new TagValueExample()).stream().collect(Collectors.groupingBy(TagValue::getTagKey));
        return tagService.selectTags(new HashMap<>()).stream().map(tag -> {
            TagDTO tagDTO = BeanUtils.copyBean(new TagDTO(), tag);
            // A tag with no values gets an empty list, not null.
            tagDTO.setTagValues(values.getOrDefault(tag.getTagKey(), Collections.emptyList()));
            return tagDTO;
        }).collect(Collectors.toList());
    }

    public List<Tag> listAllEnabledTags() {
        // A tag whose enable flag is null counts as disabled, because only Boolean.TRUE passes the
        // equals check.
        return tagService.selectTags(new HashMap<>()).stream().filter(tag -> Boolean.TRUE.equals(tag.getEnable())).collect(Collectors.toList());
    }

    /**
     * A new enabled custom tag; a blank key gets a generated one.
     */
    public Tag generateTag(String tagKey, String tagAlias) {
        Tag tag = new Tag();
        // Blank covers null, empty and whitespace-only keys; a given key is kept as it is, not
        // trimmed.
        tag.setTagKey(StringUtils.isBlank(tagKey) ? UUIDUtil.newUUID() : tagKey);
        tag.setTagAlias(tagAlias);
        tag.setTagType("CUSTOM");
        tag.setEnable(true);
        return tag;
    }

    public void saveTagIfNotExists(Tag tag) {
        Map<String, Object> params = new HashMap<>();
        params.put("tagKey", tag.getTagKey());
        // The existence check is by tag key only, so an existing tag keeps its alias and type and
        // the new one is dropped.
        if (tagService.selectTags(params).isEmpty()) {
            tagService.saveTag(tag);
        }
    }

    /**
     * Tags the server with tagKey = tagValue, creating the value when it does not exist yet (the
     * platform replaces an earlier value of the key on the server).
     */
    public void saveCloudServerTag(String cloudServerId, String tagKey, String tagValue, String tagValueAlias) {
        Map<String, Object> params = new HashMap<>();
        params.put("tagKey", tagKey);
        params.put("tagValue", tagValue);
        // The value is matched by key and value text only; the alias plays no part, so an existing
        // value keeps its own alias.
        List<TagValue> values = selectTagValues(params);
        TagValue value;
        if (values.isEmpty()) {
            value = new TagValue();
            value.setTagKey(tagKey);
            value.setTagValue(tagValue);
            value.setTagValueAlias(tagValueAlias);
            tagService.saveTagValue(value);
        } else {
            // With several matching rows, the first one the mapper returns is reused.
            value = values.get(0);
        }
        // The id is read from the same object after saveTagValue, so for a new value it is
        // whatever that save left on it.
        tagMappingService.saveTagMappingBatch(tagMapping(cloudServerId, tagKey, value.getId()));
    }

    /**
     * tagsJson is a JSON array of objects carrying tagKey and tagValueId (order tag mappings or
     * server tags); entries without both are skipped.
     */
    public void saveResourceTags(String resourceId, String tagsJson) {
        // A blank string stands for no tags; JSON that is not an array makes parseArray throw.
        JSONArray tags = StringUtils.isBlank(tagsJson) ? null : JSONArray.parseArray(tagsJson);
        if (tags == null) {
            return;
        }
        List<TagMapping> mappings = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            // Both tagKey and tagValueId must be non-blank; the value id is used as given, without
            // checking that such a tag value exists.
            if (StringUtils.isNoneBlank(tag.getString("tagKey"), tag.getString("tagValueId"))) {
                mappings.add(tagMapping(resourceId, tag.getString("tagKey"), tag.getString("tagValueId")));
            }
        }
        // The service call is skipped when nothing valid was sent, e.g. "[]" or entries that all
        // lack a key.
        if (!mappings.isEmpty()) {
            tagMappingService.saveTagMappings(mappings);
        }
    }

    private TagMapping tagMapping(String resourceId, String tagKey, String tagValueId) {
        TagMapping tagMapping = new TagMapping();
        tagMapping.setResourceId(resourceId);
        // Every mapping made here is typed VIRTUALMACHINE, whatever resource resourceId names.
        tagMapping.setResourceType(ResourceTypeConstants.VIRTUALMACHINE.name());
        tagMapping.setTagKey(tagKey);
        tagMapping.setTagValueId(tagValueId);
        return tagMapping;
    }
}
