// Stand-in for Play Games' GamesStatusCodes (play-services-games v1, Google Maven only, an AAR).
// The codes the project and the Play Games stand-in use.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
