/*
 * The two kinds of subject a Profile can describe.
 */
package zml.lib.ueba.profiles;

public enum ProfileType {
	USER,
	ENTITY
}
