/*
 * Generic BaseModel subclass with no members of its own.
 */
package app.model;

public final class ParamsHolder<T> extends BaseModel {
}
