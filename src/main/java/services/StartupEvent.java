package services;

/** Posted once the game activity has its view in place. */
public class StartupEvent {
}
