/*
 * Three options for whether to difference data: always, only when needed, or never.
 */
package zml.lib.utils.common;

public enum DifferencingFlag {

	FORCE_DIFFERENCING, DIFFERENCE_IF_NECESSARY, NO_DIFFERENCING

}
