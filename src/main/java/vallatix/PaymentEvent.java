/*
 * Empty BaseEvent subtype with no members, relying wholly on inherited code.
 */
package vallatix;

public final class PaymentEvent extends BaseEvent {

}
