/*
 * Builds a flat query string out of simple comparisons. The static factories make one comparison
 * from a field, the operator's string and a value. and() and or() mutate the receiver and return
 * it for chaining. getQuery() joins the receiver's own comparison with every AND entry and then
 * every OR entry, with no grouping.
 */
package com.zalteria.sdk.android.internal.main.dao.query;

import com.zalteria.sdk.android.ZKQueryOperator;

import java.util.ArrayList;

public class ZKCriteria {
    private String field;
    private Object value;
    private String operation;
    private ArrayList<ZKCriteria> andCriteria = new ArrayList<ZKCriteria>();
    private ArrayList<ZKCriteria> orCriteria = new ArrayList<ZKCriteria>();

    /**
     * Private, so instances come only from the static factories; the AND and OR lists start empty.
     */
    private ZKCriteria(String field, String operation, Object value) {
        this.operation = operation;
        this.field = field;
        this.value = value;
    }

    /**
     * Also copies the added criterion's own AND entries into this list. Each copy goes through
     * and(), so their AND entries are pulled in too, all the way down.
     */
    private void checkAndAddAnd(ZKCriteria criteria) {
        if(criteria.andCriteria.size()>0){
            for(int i=0;i<criteria.andCriteria.size();i++){
                this.and(criteria.andCriteria.get(i));
            }
        }
    }

    /**
     * Same flattening for OR entries, done through or().
     */
    private void checkAndAddOr(ZKCriteria criteria) {
        if(criteria.orCriteria.size()>0){
            for(int i=0;i<criteria.orCriteria.size();i++){
                this.or(criteria.orCriteria.get(i));
            }
        }
    }

    public static ZKCriteria equal(String field, Object value){
        return get(field,ZKQueryOperator.EQUAL,value);
    }

    /**
     * The operator is stored as the string from getValue(), so a null operator throws here.
     */
    public static ZKCriteria get(String field, ZKQueryOperator operator, Object value) {
        return new ZKCriteria(field,operator.getValue(),value);
    }

    /**
     * Plain concatenation with no spaces or quoting; a null value prints as "null".
     */
    private String getCriteriaToString(ZKCriteria criteria){
        return criteria.field+criteria.operation+criteria.value;
    }

    public static ZKCriteria greaterThan(String field, Object value){
        return get(field,ZKQueryOperator.GREATER_THAN,value);
    }

    public static ZKCriteria greaterThanEqual(String field, Object value){
        return get(field,ZKQueryOperator.GREATER_THAN_EQUAL,value);
    }

    public static ZKCriteria lessThan(String field, Object value){
        return get(field,ZKQueryOperator.LESS_THAN,value);
    }

    public static ZKCriteria lessThanEqual(String field, Object value){
        return get(field,ZKQueryOperator.LESS_THAN_EQUAL,value);
    }

    public static ZKCriteria notEqual(String field, Object value){
        return get(field,ZKQueryOperator.NOT_EQUAL,value);
    }


    /**
     * Only the added criterion's AND list is merged here; its OR entries are not copied.
     */
    public ZKCriteria and(ZKCriteria criteria){
        this.andCriteria.add(criteria);
        checkAndAddAnd(criteria);
        return this;
    }

    /**
     * Output is this comparison, then " AND x" for each AND entry, then " OR y" for each OR entry,
     * in insertion order. ANDs always come before ORs, whatever order the calls were made in.
     */
    public String getQuery(){
        StringBuilder builder = new StringBuilder();
        builder.append(getCriteriaToString(this));
        for(int i=0;i<andCriteria.size();i++){
            builder.append(" AND ");
            builder.append(getCriteriaToString(andCriteria.get(i)));
        }
        for(int i=0;i<orCriteria.size();i++){
            builder.append(" OR ");
            builder.append(getCriteriaToString(orCriteria.get(i)));
        }
        return builder.toString();
    }



    /**
     * Only the added criterion's OR list is merged; its AND entries are not copied.
     */
    public ZKCriteria or(ZKCriteria criteria){
        this.orCriteria.add(criteria);
        checkAndAddOr(criteria);
        return this;
    }
}
