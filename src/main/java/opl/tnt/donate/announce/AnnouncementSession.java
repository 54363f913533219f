package opl.tnt.donate.announce;

/**
 * Process-wide marker that at most one promotional announcement is shown per app
 * session.
 */
final class AnnouncementSession {

    /**
     * Static state lives only as long as the process, so a process restart allows another
     * announcement.
     */
    private static boolean announcementShown;

    private AnnouncementSession() {}

    /** True when no promotional announcement has been shown yet this session. */
    static boolean isClear() {
        return !announcementShown;
    }

    /** Claim the session's announcement slot. Call immediately before launching. */
    static void markShown() {
        announcementShown = true;
    }
}
