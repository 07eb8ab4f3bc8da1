/*
 * Empty marker event with no data; receivers go only by its class.
 */
package lifecycle;

public class CreateEvent {
}
