package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.TagMapping;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): the tags put on resources (table
 * tag_mapping). A resource holds one value per tag key, so saving a mapping replaces the resource's mapping of
 * that key. The list forms accept null (nothing to do).
 */
@Service
public class TagMappingService {
    private static final Map<String, String> COLUMNS = new LinkedHashMap<>();

    static {
        COLUMNS.put("resourceId", "resource_id");
        COLUMNS.put("resourceType", "resource_type");
        COLUMNS.put("tagKey", "tag_key");
        COLUMNS.put("tagValueId", "tag_value_id");
    }

    @Resource
    private JdbcTemplate jdbcTemplate;

    /** Filters by the keys given among resourceId, resourceType, tagKey and tagValueId; other keys are ignored. */
    public List<TagMapping> selectTagMappings(Map<String, String> params) {
        StringBuilder sql = new StringBuilder("SELECT id, resource_id, resource_type, tag_key, tag_value_id FROM tag_mapping WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        COLUMNS.forEach((property, column) -> {
            if (params.get(property) != null) {
                sql.append(" AND ").append(column).append(" = ?");
                args.add(params.get(property));
            }
        });
        return jdbcTemplate.query(sql.toString(), new BeanPropertyRowMapper<>(TagMapping.class), args.toArray());
    }

    public void saveTagMappingBatch(TagMapping tagMapping) {
        save(tagMapping);
    }

    public void saveTagMappings(List<TagMapping> tagMappings) {
        if (tagMappings != null) {
            tagMappings.forEach(this::save);
        }
    }

    public void saveTagMappingsBatch(List<TagMapping> tagMappings) {
        saveTagMappings(tagMappings);
    }

    /** Deletes each mapping by id, or, without id, the resource's mapping of the tag key (and value, if given). */
    public void deleteTagMappings(List<TagMapping> tagMappings) {
        if (tagMappings == null) {
            return;
        }
        for (TagMapping mapping : tagMappings) {
            if (mapping.getId() != null) {
                jdbcTemplate.update("DELETE FROM tag_mapping WHERE id = ?", mapping.getId());
            } else {
                jdbcTemplate.update("DELETE FROM tag_mapping WHERE resource_id = ? AND tag_key = ? AND (? IS NULL OR tag_value_id = ?)",
                        mapping.getResourceId(), mapping.getTagKey(), mapping.getTagValueId(), mapping.getTagValueId());
            }
        }
    }

    private void save(TagMapping mapping) {
        jdbcTemplate.update("DELETE FROM tag_mapping WHERE resource_id = ? AND tag_key = ?", mapping.getResourceId(), mapping.getTagKey());
        mapping.setId(UUIDUtil.newUUID());
        jdbcTemplate.update("INSERT INTO tag_mapping (id, resource_id, resource_type, tag_key, tag_value_id) VALUES (?, ?, ?, ?, ?)",
                mapping.getId(), mapping.getResourceId(), mapping.getResourceType(), mapping.getTagKey(), mapping.getTagValueId());
    }
}
