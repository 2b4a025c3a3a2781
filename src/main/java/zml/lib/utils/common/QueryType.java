package zml.lib.utils.common;

/**
 * Whether a query also updates the model with the queried data, and in which order.
 */
public enum QueryType {
    UPDATE_THEN_QUERY, QUERY_THEN_UPDATE, QUERY_WITHOUT_UPDATE
}
