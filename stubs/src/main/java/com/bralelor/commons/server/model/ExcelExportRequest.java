package com.bralelor.commons.server.model;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): an export request: the columns to write (key
 * names the field, value is the column title) and the list's search parameters.
 */
public class ExcelExportRequest {
    private List<Column> columns;
    private Map<String, Object> params;

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public static class Column {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
