package app.pedometer;

/** The QB downloader role: a QbRole that opens with the parameter sync (QbClientService.createRoles). */
public final class DownloaderRole extends QbRole<QbDevice> {
    public DownloaderRole(QbClientService owner) {
        super(RoleType.DOWNLOADER, owner);
    }
}
