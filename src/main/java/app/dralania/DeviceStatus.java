package app.dralania;

public final class DeviceStatus {
    /**
     * Status snapshot. centralState is shown as its number.
     */
    public String centralTarget;

    public int dlRecordCount;
    public boolean isUnlocked;

    public int centralState;

    public DeviceStatus() {
        // -1 means the record count has not been read yet.
        this.dlRecordCount = -1;
    }

    @Override
    public String toString() {
        StringBuilder hexStringBuilder = new StringBuilder();
        hexStringBuilder.append("{isUnlocked=");
        hexStringBuilder.append(this.isUnlocked);
        hexStringBuilder.append(", dlRecordCount=");
        hexStringBuilder.append(this.dlRecordCount);

        hexStringBuilder.append(", centralTarget=");
        hexStringBuilder.append(this.centralTarget);

        hexStringBuilder.append(", centralState=");
        hexStringBuilder.append(this.centralState);
        hexStringBuilder.append('}');
        return hexStringBuilder.toString();
    }
}
