/*
 * Empty marker event; its class alone is what receivers see.
 */
package lifecycle;

public class NewIntentEvent {
}
