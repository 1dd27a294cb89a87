/*
 * Criteria lists are or-ed. createCriteria adds its criteria only while the list is empty, so a
 * second call returns one that is queried only if passed to or(C). A null value throws
 * RuntimeException.
 */
package com.bralelor.commons.server.base.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's shared library (com.bralelor.commons): what every XExample of this package shares, the
 * or-ed criteria and the order clause that the mapper XML reads, and the conditions a criteria collects.
 */
public abstract class BaseExample<C extends BaseExample.BaseCriteria> {
    protected String orderByClause;

    protected List<C> oredCriteria = new ArrayList<>();

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    public void or(C criteria) {
        oredCriteria.add(criteria);
    }

    public C or() {
        C criteria = newCriteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    public C createCriteria() {
        C criteria = newCriteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    public void clear() {
        oredCriteria.clear();
        orderByClause = null;
    }

    protected abstract C newCriteria();

    public abstract static class BaseCriteria {
        protected List<Criterion> criteria = new ArrayList<>();

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        protected void addCriterion(String condition) {
            criteria.add(new Criterion(condition));
        }

        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        protected void addCriterion(String condition, Object value1, Object value2, String property) {
            if (value1 == null || value2 == null) {
                throw new RuntimeException("Between values for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value1, value2));
        }
    }
}
