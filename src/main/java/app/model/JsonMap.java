/*
 * ServiceRegistry subclass that declares nothing of its own.
 */
package app.model;

public final class JsonMap extends ServiceRegistry {
}
