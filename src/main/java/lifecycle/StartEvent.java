/*
 * Empty marker event: it has no fields, only its class.
 */
package lifecycle;

public class StartEvent {
}
