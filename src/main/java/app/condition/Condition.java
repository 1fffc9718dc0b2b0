/*
 * One boolean test; CompositeCondition combines several into an any-of check.
 */
package app.condition;

public interface Condition {
    boolean isSatisfied();
}
