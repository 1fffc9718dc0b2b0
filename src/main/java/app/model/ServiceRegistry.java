/*
 * Non-final BaseModel subclass with no members; ConfigModel and JsonMap extend it.
 */
package app.model;

public class ServiceRegistry extends BaseModel {
}
