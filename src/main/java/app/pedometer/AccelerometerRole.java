package app.pedometer;

/** The QB accelerometer role: a QbRole that opens with the parameter sync (QbClientService.createRoles). */
public final class AccelerometerRole extends QbRole<QbDevice> {
    public AccelerometerRole(QbClientService owner) {
        super(RoleType.ACCELEROMETER, owner);
    }
}
