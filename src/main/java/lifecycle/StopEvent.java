/*
 * Empty marker event that carries nothing beyond its class.
 */
package lifecycle;

public class StopEvent {
}
