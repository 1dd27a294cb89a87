package com.bralelor.commons.server.service;

import com.bralelor.commons.server.base.domain.Tag;
import com.bralelor.commons.server.base.domain.TagValue;
import com.bralelor.commons.utils.UUIDUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Stand-in for the platform's shared library (com.bralelor.commons): tags (table tag) and their values (tag_value). */
@Service
public class TagService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    public void saveTag(Tag tag) {
        jdbcTemplate.update("INSERT INTO tag (tag_key, tag_alias, tag_type, enable) VALUES (?, ?, ?, ?)",
                tag.getTagKey(), tag.getTagAlias(), tag.getTagType(), tag.getEnable());
    }

    /** Inserts the value under a new id, which is set on it. */
    public void saveTagValue(TagValue tagValue) {
        tagValue.setId(UUIDUtil.newUUID());
        jdbcTemplate.update("INSERT INTO tag_value (id, tag_key, tag_value, tag_value_alias) VALUES (?, ?, ?, ?)",
                tagValue.getId(), tagValue.getTagKey(), tagValue.getTagValue(), tagValue.getTagValueAlias());
    }

    /** All tags, or the one of key "tagKey" when that key is given. */
    public List<Tag> selectTags(Map<String, Object> params) {
        Object tagKey = params.get("tagKey");
        return jdbcTemplate.query("SELECT tag_key, tag_alias, tag_type, enable FROM tag WHERE ? IS NULL OR tag_key = ?",
                new BeanPropertyRowMapper<>(Tag.class), tagKey, tagKey);
    }
}
