/*
 * Empty BaseEvent subtype; fromJsonString can build it from a JSON string.
 */
package vallatix;

public final class ActionEvent extends BaseEvent {

}
