// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// The state of the YouTube app on the device.
package youtubeapi;

public enum PlayServicesStatus {
	SUCCESS,
	SERVICE_MISSING,
	SERVICE_DISABLED
}
